/*
 * Draws a horizontal range bar for one ScanResult. Each value descriptor becomes a left-to-right
 * gradient band between its two colours, with rounded outer ends on the first and last bands.
 * Inside each band it lays a white strip and then a faded copy of the band. In the band holding
 * the current value, it adds a solid marker running from the bar's left edge to the value's
 * position, coloured by interpolating that band's colours. onSizeChanged must run first to set
 * BarRect, BarMargin and the corner radii. A single GradientDrawable is reused throughout, so
 * radii, alpha and stroke are reset after each use.
 */
package com.zenmevan.angiocode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import ru.zenmevan.vk.mainuti.MainUti;

public class PRangeBar extends AppCompatImageView {

    //------------------ fields ---------------------------------------------------------------------------------------------------

    public ScanResult SResult;

    public GradientDrawable GD = new GradientDrawable();
    public Rect BarRect = new Rect(0, 0, 0, 0);
    public Rect rect = new Rect();
    public int BarMargin;

    //------------------ events ---------------------------------------------------------------------------------------------------

    public PRangeBar(Context context, AttributeSet attrs) { super(context, attrs);
        GD.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        // mutate gives this drawable its own state, so changes made while drawing do not reach
        // other drawables from the same source.
        GD.mutate();
    }

    /**
     * Maps a value linearly from [MinValue, MaxValue] onto R's width. QuadScale maps square roots
     * instead, after shifting a negative minimum to 0. Example: range 0..100, value 25, width 200
     * gives 50 linear or sqrt 5/10 → 100 quadratic.
     */
    public int GetX(double Value, Rect R) {
        double RMinValue = SResult.MinValue;
        double RMaxValue = SResult.MaxValue;

        if (SResult.QuadScale) {
            if (RMinValue < 0) {
                Value -= RMinValue;
                RMaxValue -= RMinValue;
                RMinValue = 0;
            }
            Value = Math.sqrt(Value);
            RMinValue = Math.sqrt(RMinValue);
            RMaxValue = Math.sqrt(RMaxValue);
        }
        return (int) Math.round(R.left + R.width() * (Value - RMinValue) / (RMaxValue - RMinValue));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // RockRect aliases rect; each draw copies only top and bottom from BarRect.
        Rect RockRect = rect;

        rect.top = BarRect.top;
        rect.bottom = BarRect.bottom;

        SResult.UpdateValueDescriptors();

        for (int n = 0; n < SResult.ValueDescriptors.length; n++) {
            TestValueDescriptor Descriptor = SResult.ValueDescriptors[n];
            int StartC = MainUti.GetColor(Descriptor.LeftColorId);
            int EndC = MainUti.GetColor(Descriptor.RightColorId);
            colors[0] = StartC;
            colors[1] = EndC;
            GD.setColors(colors);
            GD.setAlpha(255);
            RockRect.left = GetX(Descriptor.MinValue, BarRect);
            RockRect.right = GetX(Descriptor.MaxValue, BarRect);
            GD.setBounds(RockRect.left, RockRect.top, RockRect.right, RockRect.bottom);
            // Left radii occupy indices 0,1,6,7 (top-left and bottom-left) and right radii occupy
            // 2..5. With a single band, the right set overwrites the left one.
            if (n == 0) GD.setCornerRadii(CornerRadiiLeft);
            if (n == SResult.ValueDescriptors.length - 1) GD.setCornerRadii(CornerRadiiRight);
            GD.draw(canvas);

            GD.setCornerRadii(null);
            // A white strip inset by BarMargin top and bottom, drawn without corner radii.
            int InnerTop = RockRect.top + BarMargin;
            int InnerBottom = RockRect.bottom - BarMargin;
            GD.setBounds(RockRect.left, InnerTop, RockRect.right, InnerBottom);
            GD.setColors(WhiteColors);
            GD.draw(canvas);

            // A further BarMargin/8 inset draws the band colours at alpha 64 over the white.
            InnerTop += BarMargin / 8;
            InnerBottom -= BarMargin / 8;
            GD.setBounds(RockRect.left, InnerTop, RockRect.right, InnerBottom);
            GD.setAlpha(64);
            GD.setColors(colors);
            GD.draw(canvas);

            // The marker spans from the bar's left edge to the value's x at the inner height. It
            // is drawn only when the value lies in this band's [MinValue, MaxValue).
            GD.setBounds(BarRect.left, InnerTop, GetX(SResult.GetFloatValue(), BarRect), InnerBottom);

            double Value = SResult.GetFloatValue();
            if ((Value < Descriptor.MinValue) || (Value >= Descriptor.MaxValue)) continue;
            // Per-channel interpolation truncated to int. Example: red 200 to 100 at Prop 0.5
            // gives 150.
            double Prop = (Value - Descriptor.MinValue) / (Descriptor.MaxValue - Descriptor.MinValue);
            int StartR = Color.red(StartC); int EndR = Color.red(EndC);
            int SColor2 = (int) (StartR + (EndR - StartR) * Prop);
            int StartG = Color.green(StartC); int EndG = Color.green(EndC);
            int SColor3 = (int) (StartG + (EndG - StartG) * Prop);
            int StartB = Color.blue(StartC); int EndB = Color.blue(EndC);
            int SColor4 = (int) (StartB + (EndB - StartB) * Prop);
            colors[0] = colors[1] = Color.rgb(SColor2, SColor3, SColor4);
            GD.setAlpha(255);
            GD.setColors(colors);
            GD.setCornerRadii(CornerRadiiRight);
            GD.setStroke(1, MainUti.GetColor(R.color.CID_RESULT_BAR_S));
            GD.draw(canvas);
            // Stroke and radii are cleared so the next band starts without them.
            GD.setStroke(0, 0);
            GD.setCornerRadii(null);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        BarRect.right = w;
        BarRect.bottom = h;
        // Example: height 48 gives margin 8 and corner radius 2; the white strip spans 8..40 and
        // the faded band 9..39.
        BarMargin = BarRect.height() / 6;
        float csA = BarMargin / 4f;
        CornerRadiiLeft[7] = CornerRadiiLeft[6] = csA;
        CornerRadiiLeft[1] = CornerRadiiLeft[0] = csA;
        CornerRadiiRight[5] = CornerRadiiRight[4] = csA;
        CornerRadiiRight[3] = CornerRadiiRight[2] = csA;
    }

    public final int[] colors = new int[2];
    public final int[] WhiteColors = new int[] {0xFFFFFFFF, 0xFFFFFFFF};
    public final float[] CornerRadiiRight = new float[8];
    public final float[] CornerRadiiLeft = new float[8];
}
