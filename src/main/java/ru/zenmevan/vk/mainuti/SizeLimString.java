/*
 * Bounded text buffer that drops whole leading lines before appending, so the text stays within
 * Limit.
 */
package ru.zenmevan.vk.mainuti;

/**
 * Строка с ограничением на длину
 */

public class SizeLimString {
	public int Limit;
	public String S;

	/**
	 * With Limit 10, S "ab\ncdef\n" and str "xyz", 8+3 > 10 drops "ab\n", giving "cdef\nxyz". A
	 * str over Limit, or no newline left to drop, replaces S.
	 */
	public void append(String str){
		int _size = str.length();
		if (_size > Limit){
			S = str; //Заменяем буфер
			return;
		}
		if (S == null)
			S = "";
		int head_size = S.length();
		while (head_size + _size > Limit){
			int line_end = S.indexOf('\n');
			if (line_end == -1){
				S = str;
				return;
			}
			S = S.substring(line_end + 1, head_size);
			head_size = S.length();
		}
		S += str;
	}

	@Override
	public String toString(){
		return S;
	}

	public SizeLimString(int Limit_) {
		Limit = Limit_;
	}
}
