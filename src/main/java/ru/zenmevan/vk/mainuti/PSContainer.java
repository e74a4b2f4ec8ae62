package ru.zenmevan.vk.mainuti;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Обертка над {@link ArrayList} с дополнительными методами
 */
public class PSContainer <E>
	extends ArrayList <E>
	implements Iterable <E> {

	public PSContainer() {
		super(0);
	}//PSContainer

	public PSContainer(int capacity) {
		super(0);
	}//PSContainer

	public PSContainer(E... elms) {
		addAll(Arrays.asList(elms));
	}//PSContainer

	public String Assemble(String delim) {
		StringBuilder builder = MainUti.StringBuilderStore.GetObject();

		for (int i = 0; IsValidIndex(i); i++) {
			if (i != 0) builder.append(delim);
			builder.append(get(i).toString());
		}//for i

		return builder.toString();
	}//Assemble

	/**
	 * Определиение позиции элемента <b>o</b> в массиве с помощью
	 * сравнения оператором <b>==<b/>
	 *
	 * @param o -искомый элемент
	 * @return - позиция элемента, либо <b>-1</b>
	 */
	public int DFind(E o) {
		for (int i = 0; IsValidIndex(i); i++) {
			if (get(i) == o)
				return i;
		}//for i

		return -1;
	}//DFind

	/**
	 * Поиск в массиве объекта, равного <b>o</b>
	 *
	 * @param o - искомый объект E
	 * @return Возвращает объект E найденный или null
	 */
	public E Find(E o) {
		int index = indexOf(o);

		return (index < 0 ? null : get(index));
	}//Find

	/**
	 * Проверка валидности индекса
	 *
	 * @param index - позиция проверяемого элемента
	 */
	public boolean IsValidIndex(int index) {
		return (index >= 0 && index < size());
	}//IsValidIndex

	public void Sort() {
		if (isEmpty()) return;

		E obj = null;

		try {
			obj = get(0);
		}
		catch (Exception e) {
			MainUti.LogError(e, "PSContainer.Get() failed");
		}//catch

		if (obj instanceof Comparable) {
			Object[] arr = toArray();
			Arrays.sort(arr);
			clear();
			addAll(Arrays.asList((E[]) arr));
		}//if
	}//Sort

	public E Top() {
		return isEmpty() ? null : get(size() - 1);
	}//Top

}//class PSContainer [N]
