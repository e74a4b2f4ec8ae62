/*
 * Tab fragment with the frg_conditions_sbs layout; passes true, then false, to FrgInstrTab.
 */
package com.zenmevan.angiocode;

public class FrgConditionsSBS extends FrgInstrTab {
 public FrgConditionsSBS() {
  super(R.layout.frg_conditions_sbs, true, false);
 }
}
