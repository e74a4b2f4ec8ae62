/*
 * Single-method callback receiving an int result code, usable as a lambda.
 */
package ru.zenmevan.vk.mainuti;

@FunctionalInterface public interface FragmentResult
{
	void OnResult(int ResultCode);
}
