/*
 * Wraps a FragmentResult with an id taken from a static counter raised on each construction, so
 * equality and ordering follow creation order. compareTo ranks any result above null.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import ru.zenmevan.vk.mainuti.FragmentResult;

public class OpResult implements Comparable {
  public static int GlobalId;
  public int Id = ++GlobalId;
  public FragmentResult Result;

  public OpResult(FragmentResult result) {
    Result = result;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof OpResult && Id == ((OpResult) other).Id;
  }

  @Override public int compareTo(Object other) {
    return other == null ? 1 : Id - ((OpResult) other).Id;
  }
}
