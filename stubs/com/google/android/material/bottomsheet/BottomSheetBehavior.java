// Stand-in for the fields of Material's BottomSheetBehavior that the sheet insets listener reads
// and writes (Material can't be used here). Flags: o pads the bottom, p/q pad left/right, s/t/u
// set the left/right/top margins. v is the bottom inset, w the top inset, m the gesture inset.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public boolean o;
    public boolean p;
    public boolean q;
    public boolean s;
    public boolean t;
    public boolean u;
    public int m;
    public int v;
    public int w;

    /** Would recompute the peek height after the insets changed; this stand-in has none. */
    public void I() {
    }
}
