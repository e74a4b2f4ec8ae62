package ru.zenmevan.vk.mainuti;

/**
 * Аналог ThreadObjectStore для работы со StringBuilder
 */

public class StringBuilderObjectStore extends ThreadObjectStore<StringBuilder>{
	public StringBuilderObjectStore(){
		super(StringBuilder::new);
	}

	/**
	 * Returns the cleared builder with the formatted text already appended.
	 */
	public StringBuilder GetObject(String FormatStr, Object ...args){
		return GetObject().append(MainUti.fsstr(FormatStr, args));
	}

	/**
	 * Возвращает новый/проинициализированный StringBuilder
	 * @return StringBuilder
	 */
	@Override
	public StringBuilder GetObject(){
		StringBuilder sb = super.GetObject();
		// The builder is reused for each thread and call site, so it is emptied on every call.
		// Text from the previous call is lost.
		sb.delete(0, sb.length());
		return sb;
	}
}
