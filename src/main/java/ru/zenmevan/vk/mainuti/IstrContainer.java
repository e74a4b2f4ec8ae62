/*
 * A PSContainer of strings whose constructor passes 32 to the base constructor.
 */
package ru.zenmevan.vk.mainuti;

public class IstrContainer extends PSContainer<String>
{
	public IstrContainer(){
		super(32);
	}
}
