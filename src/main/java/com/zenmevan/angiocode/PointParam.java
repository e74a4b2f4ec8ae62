package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.MainUti;

/**
 * Point with a color and float coordinates. kind records which constructor built it.
 */
public class PointParam {
    //0 for the no-argument constructor, 1 for the colored point constructor
    public final int kind;

    public PointParam() {
        this.kind = 0;
    }

    public PointParam(int Color, float X, float Y) {
        this.kind = 1;
        this.Color = Color;
        this.X = X;
        this.Y = Y;
    }

    public int Color;
    public float X;
    public float Y;

    @Override
    public String toString() {
        // Both constructors' points use the formatted "(X x Y), color" text.
        switch(kind) {
            case 0: case 1: return MainUti.fsstr("(%.1f x %.1f), %X", X, Y, Color);
            default: return super.toString();
        }
    }
}
