/*
 * Tab fragment with the frg_conditions_acs layout; passes two true flags to FrgInstrTab.
 */
package com.zenmevan.angiocode;

public class FrgConditionsACS extends FrgInstrTab {
 public FrgConditionsACS() {
  super(R.layout.frg_conditions_acs, true , true);
 }
}
