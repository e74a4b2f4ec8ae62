/*
 * A plain pair of a name and its value string.
 */
package ru.zenmevan.vk.mainuti;

public class PIntEnvVar
{
	public String Name, MLValue;
	public PIntEnvVar(String n, String v)
	{ Name = n;	MLValue = v; }
	
}
