/*
 * Callback taking any number of untyped arguments, usable as a lambda.
 */
package ru.zenmevan.vk.mainuti;

@FunctionalInterface
public interface PAbstractHandler {
    void Execute(Object... params);
}
