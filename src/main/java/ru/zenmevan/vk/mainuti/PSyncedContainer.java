package ru.zenmevan.vk.mainuti;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Контейнер, позволющий ислючить ошибки Synchronization каждый раз для каждого метода
 */
public class PSyncedContainer<E>
	implements List<E>, Iterable<E> {

	/** Внутренний объект List */
	public final List<E> ThisList = Collections.synchronizedList(new ArrayList<E>(32));

	@FunctionalInterface
	public interface IteratorCallback<E> {

		/**
		 * Коллбэк. Вызывается при итерировании
		 *
		 * @param item - объект типа E, взятый из массива
		 * @param index - его индекс в массиве
		 */
		void Callback(E item, int index);
	}//interface IteratorCallback

	@SafeVarargs
	public PSyncedContainer(E... elms) {
		addAll(Arrays.asList(elms));
	}//PSyncedContainer

	/** Удаление всех объектов из массива */
	public void Flush() {
		ThisList.clear();
	}//Flush

	/**
	 * Получение элемента списка.
	 */
	public E Get(int pos) {
		E item = null;

		try {
			item = ThisList.get(pos);
		}
		catch (Exception e) {
			MainUti.LogError(e, "PSContainer.Get() failed");
		}//catch

		return item;
	}//Get

	/**
	 * Проверка валидности индекса
	 *
	 * @param index - позиция проверяемого элемента
	 */
	public boolean IsValidIndex(int index) {
		return (index >= 0 && index < size());
	}//IsValidIndex

	/**
	 * Взятие коллбэка для каждого элемента списка.
	 * Анналог foreach
	 *
	 * @param callback - вызываемый коллбэк. Передается кажддый элемент поочередно
	 */
	public void Iterate(IteratorCallback<E> callback) {
		synchronized (ThisList) {
			for (int i = 0; IsValidIndex(i); i++) {
				callback.Callback(Get(i), i);
			}//for i
		}//sync
	}//Iterate

	public int LastValidIndex() {
		return isEmpty() ? -1 : size() - 1;
	}//LastValidIndex

	/**
	 * Сортировка массива. Элементы должны быть типов, реализующих интерфейс Comparable
	 */
	public void Sort() {
		synchronized (ThisList) {
			if (isEmpty() || !(Get(0) instanceof Comparable)) return;

			Object[] arr = toArray();
			Arrays.sort(arr);
			ThisList.clear();
			addAll(Arrays.asList((E[]) arr));
		}//sync
	}//Sort

	@Override
	public boolean add(E element) {
		return ThisList.add(element);
	}//add

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		return ThisList.addAll(collection);
	}//addAll

	@Override
	public void clear() {
		ThisList.clear();
	}//clear

	@Override
	public boolean contains(Object object) {
		return ThisList.contains(object);
	}//contains

	@Override
	public boolean containsAll(Collection<?> collection) {
		return ThisList.containsAll(collection);
	}//containsAll

	@Override
	public boolean equals(Object o) {
		return ThisList.equals(o);
	}//equals

	@Override
	public E get(int index) {
		return ThisList.get(index);
	}//get

	@Override
	public int hashCode() {
		return ThisList.hashCode();
	}//hashCode

	@Override
	public int indexOf(Object object) {
		return ThisList.indexOf(object);
	}//indexOf

	@Override
	public boolean isEmpty() {
		return ThisList.isEmpty();
	}//isEmpty

	@Override
	public Iterator<E> iterator() {
		return ThisList.iterator();
	}//iterator

	@Override
	public int lastIndexOf(Object object) {
		return ThisList.lastIndexOf(object);
	}//lastIndexOf

	@Override
	public ListIterator<E> listIterator(int index) {
		return ThisList.listIterator(index);
	}//listIterator

	@Override
	public E remove(int index) {
		return ThisList.remove(index);
	}//remove

	@Override
	public boolean removeAll(Collection<?> collection) {
		return ThisList.removeAll(collection);
	}//removeAll

	@Override
	public boolean retainAll(Collection<?> collection) {
		return ThisList.retainAll(collection);
	}//retainAll

	@Override
	public E set(int index, E element) {
		return ThisList.set(index, element);
	}//set

	@Override
	public int size() {
		return ThisList.size();
	}//size

	@Override
	public List<E> subList(int start, int end) {
		return ThisList.subList(start, end);
	}//subList

	@Override
	public Object[] toArray() {
		return ThisList.toArray();
	}//toArray

	@Override
	public void add(int i, E e) {
		ThisList.add(i, e);
	}//add

	@Override
	public boolean addAll(int i, Collection<? extends E> collection) {
		return ThisList.addAll(i, collection);
	}//addAll

	@Override
	public ListIterator<E> listIterator() {
		return ThisList.listIterator();
	}//listIterator

	@Override
	public boolean remove(Object o) {
		return ThisList.remove(o);
	}//remove

	@Override
	public <T> T[] toArray(T[] ts) {
		return ThisList.toArray(ts);
	}//toArray

}//class PSyncedContainer [N]
