package com.zenmevan.angiocode;

import android.graphics.Canvas;

public abstract class GraphObject implements Comparable {
    public int Type; //1:Line, 2:Text
    public PGraphArea Area;
    public int Priority;
    public boolean BottomLayer; //If true it is drawn only on the static layer

    public GraphObject(int iType, PGraphArea iArea, int iPriority, boolean iBottom) {
        Type = iType;
        Area = iArea;
        Priority = iPriority;
        BottomLayer = iBottom;
    }

    public abstract void Draw(Canvas cnv);//Must be defined in inherited classes.

    /**
     * Higher Priority sorts first. a.compareTo(b) returns b.Priority - a.Priority, so 5 against 2
     * gives -3. A null argument gives 1.
     */
    public int compareTo(Object obj) {
        GraphObject gobj = (GraphObject) obj;
        return gobj != null ? gobj.Priority - Priority : 1;
    }

    @Override
    public String toString() {
        switch (Type) {
            case 1:
                return "Line";
            case 2:
                return "Text";
        }
        // Any type other than 1 or 2 prints as "?".
        return "?";
    }
}
