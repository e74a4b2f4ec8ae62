/*
 * Unchecked exception with no message or state, thrown by KillLooper.run.
 */
package ru.zenmevan.vk.ptoolbaractivity;

public final class KillException extends RuntimeException {}
