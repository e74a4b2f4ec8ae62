/*
 * Instruction page with the frg_hands layout and both Back and Skip enabled.
 */
package com.zenmevan.angiocode;

public class FrgHands extends FrgInstrTab {
    public FrgHands() {
        super(R.layout.frg_hands, true, true);
    }
}
