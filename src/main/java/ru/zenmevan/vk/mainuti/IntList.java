/*
 * Keeps a growable list of ints in an int[] held as an Object, with UserSize slots used out of
 * AllocatedSize. When the array is full it grows by Delta slots. One constructor fills the list
 * from a string of numbers separated by ';' or ','.
 */
package ru.zenmevan.vk.mainuti;

import java.lang.reflect.Array;

public class IntList
{
	/**
	 * With a Delta of 0 the array could never grow, so the value is dropped and an error is
	 * logged.
	 */
	public void Add(int value){
		if( Delta==0 ){
			MainUti.LogError(null, "IntList: Delta == 0!");
			return;
		}
		if( UserSize == AllocatedSize){
			Realloc( AllocatedSize+Delta );
		}
		((int[])Body)[UserSize++] = value;
	}
	public int get(int index){
		return ((int[])Body)[index];
	}
	public String Print(){
		String fmt;
		// Uses six hex digits per field when all three fit, so 64, 40 and 32 give
		// "000040-000028-000020".
		if( AllocatedSize <= 0x00ffffff && UserSize <= 0x00ffffff && Delta <= 0x00ffffff ){
			fmt="%06X-%06X-%06X";
		}else{
			fmt="%08X-%08X-%08X";
		}
		return MainUti.fsstr(fmt, AllocatedSize, UserSize, Delta);
	}
	/**
	 * A size of 0 releases the array; otherwise the first min(old, new) values are copied into the
	 * new array.
	 */
	public void Realloc(int new_size){
		if( new_size==0 ){
			Body=null;
		}else if( Body==null ){
			Body=new int[new_size];
		}else{
			final Class classType=Body.getClass().getComponentType();
			int	old_size=((int[])Body).length;
			final int[] copyArray= (int[]) Array.newInstance(classType, new_size);
			System.arraycopy( Body, 0, copyArray, 0,(old_size<new_size?old_size:new_size)/*min(old_size,new_size)*/);
			Body=copyArray;
		}
		AllocatedSize= Body!=null ? ((int[])Body).length : 0;
	}
	public boolean IsValidIndex(int val){
		return val<UserSize && val>=0;
	}
	@Override public String toString(){
		switch(classId){
		case 0:
			return ToAscii();
		default:
			return super.toString();
		}
	}
	public String ToAscii(){
		StringBuilder sb=MainUti.StringBuilderStore.GetObject();
		for( int i=0; IsValidIndex(i); ++i ){
			if( i != 0 ) sb.append(",");
			sb.append(MainUti.fsstr("%d",((int[])Body)[i]));
		}
		return sb.toString();
	}
	/**
	 * Unparsable tokens are skipped silently; base 0 parses with GetValEx, any other base uses
	 * Long.parseLong in that radix. With dont_duplicate, "5,3,5" gives 5,3 through a linear scan.
	 */
	public IntList(String str_, int base, boolean dont_duplicate){
		this(32);
		if( str_==null ) return;
		if( str_.isEmpty() ) return;
		String[] list=MainUti.StringTokens(str_,";,",0);
		for( String s : list ){
			s=s.trim();
			if( s.isEmpty() ) continue;
			int val;
			try{
				if( base==0 )
					val=(int)MainUti.GetValEx(s);
				else
					val=(int)Long.parseLong(s, base);
			}catch (Exception e){
				continue;
			}
			if( dont_duplicate ){
				boolean found=false;
				int i=0;
				while( true ){
					if( !IsValidIndex(i) ){
						break;
					}
					if( ((int[])Body)[i]==val ){
						found=true;
						break;
					}
					++i;
				}
				if( found ) continue;
			}
			Add(val);
		}
	}
	/**
	 * Allocates nothing until the first Add, which reserves page_size slots.
	 */
	public IntList(int page_size){
		this(0, page_size);
	}
	public IntList(int allocate_size, int delta_size){
		classId=0;
		Delta=delta_size;
		Realloc(allocate_size);
	}
	public int classId;
	public int Delta;
	public int UserSize;
	public int AllocatedSize;
	public Object Body;
}
