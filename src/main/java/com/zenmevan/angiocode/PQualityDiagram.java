/*
 * Draws a row of filled rounded bars, one for each ScanResult in TResult flagged DisplayInTrends,
 * each filled with that result's colour value. The view width minus the layout margins is split
 * into equal slots, with every bar half a slot wide and aligned to its slot's left edge. All bars
 * share the view's vertical extent.
 */
package com.zenmevan.angiocode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.TDC;

public class PQualityDiagram extends AppCompatImageView {

    //------------------ fields ---------------------------------------------------------------------------------------------------

    public TestResult TResult;
    public TDC PaintDC = new TDC();

    //------------------ events ---------------------------------------------------------------------------------------------------

    public PQualityDiagram(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without a result or when no item is flagged for display.
        if (TResult == null) return;

        int n_end = 0;
        for (ScanResult SRvalue : TResult) if (SRvalue.DisplayInTrends) n_end++;
        if (n_end == 0) return;

        Rect WRect = GUI._GetChildRect(this);
        ViewGroup.MarginLayoutParams mlParams = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        Rect margins = new Rect();
        if (mlParams != null) {
            margins.left = mlParams.leftMargin;
            margins.top = mlParams.topMargin;
            margins.right = mlParams.rightMargin;
            margins.bottom = mlParams.bottomMargin;
        }
        // Example: width 300 with margins 10 and 10 and 4 shown items gives 70 px slots, 35 px
        // bars and corner radius 17 (integer division).
        int deltaX = (WRect.width() - margins.left - margins.right) / n_end;
        int Width = deltaX / 2;
        PaintDC.SetCanvas(canvas);
        int fc = WRect.left;
        float rx =  Width / 2;
        for (ScanResult SRvalue : TResult) {
            if (!SRvalue.DisplayInTrends) continue;
            // Only the horizontal edges move per bar; top and bottom stay those of the view
            // rectangle.
            WRect.left = fc;
            WRect.right = fc + Width;
            int color = SRvalue.GetColorValue();
            // закрашенный прямоугольник со скруглёнными углами
            boolean noCanvas = PaintDC._Canvas == null;
            MainUti._assert_if_true(noCanvas);
            if (!noCanvas) {
                PaintDC._Paint.setColor(color);
                PaintDC._Paint.setStrokeWidth(0.0F);
                PaintDC._Paint.setStyle(Paint.Style.FILL);
                PaintDC._Canvas.drawRoundRect(WRect.left, WRect.top, WRect.right, WRect.bottom, rx, rx, PaintDC._Paint);
            }
            fc += deltaX;
        }
    }
}
