/*
 * Runnable that always throws KillException when run; DEFAULT is a shared instance.
 */
package ru.zenmevan.vk.ptoolbaractivity;

public class KillLooper implements Runnable {
  public static final KillLooper DEFAULT = new KillLooper();
  public static boolean InLoop;

  @Override
  public void run() {
    throw new KillException();
  }
}
