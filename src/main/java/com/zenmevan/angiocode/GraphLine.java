/*
 * Draws a line segment on a canvas with its layer's paint, optionally flanked by two parallel
 * stroke lines, capped with filled circles and labelled near one end. A line whose Y ends are
 * equal is treated as horizontal, and every other line is treated as vertical; this decides the
 * direction of stroke offsets, cap insets and label placement. SetText measures the label with the
 * same shared layer paint and stores TextSize, which Draw uses to place the text, so the label
 * should be changed through SetText.
 */
package com.zenmevan.angiocode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;

public class GraphLine extends GraphObject {
    public int X1, Y1, X2, Y2;
    public int LineColor;
    public int LineWidth;
    public int StrokeColor;
    public int StrokeWidth;
    public int CapShape = 0; //0:None, 1:circle
    public int CapShapeSize = 0;
    public String Text;
    public int TextFontSize;
    public int TextPosition;//1-start, 2-end
    public int TextAlign; //1-center, 2-Top, 3-Bottom
    /**
     * Label width in x and height in y, measured by SetText; it is not set when the text is null
     * or empty.
     */
    public Point TextSize;

    public GraphLine(PGraphArea iArea, int iPriority, boolean iBottom, int _X1, int _Y1, int _X2, int _Y2, int color, int width, String iText, int iFontSize, int iTextPosition, int iTextAlign) {
        super(1, iArea, iPriority, iBottom);
        X1 = _X1;
        Y1 = _Y1;
        X2 = _X2;
        Y2 = _Y2;
        LineColor = color;
        LineWidth = width;
        TextFontSize = iFontSize;
        TextPosition = iTextPosition;
        TextAlign = iTextAlign;
        // Called last because measuring needs TextFontSize and the layer picked from BottomLayer;
        // StrokeWidth and CapShape start at 0, so there are no strokes or caps until they are set.
        SetText(iText);
    }

    public void Draw(Canvas cnv) {
        Paint p;
        if (BottomLayer)
            p = Area.BottomLayer._Paint;
        else
            p = Area.LiveLayerPaint;
        PGraphArea.SwitchToLines(p, LineColor, LineWidth);
        cnv.drawLine(X1, Y1, X2, Y2, p);
        boolean IsHorizontalLine = (Y2 == Y1);
        if (StrokeWidth != 0) {
            PGraphArea.SwitchToLines(p, StrokeColor, StrokeWidth);
            if (IsHorizontalLine) {
                // Stroke lines sit StrokeWidth to either side: StrokeWidth 2 on a horizontal line
                // at Y 50 draws them at 48 and 52.
                cnv.drawLine(X1, Y1 - StrokeWidth, X2, Y2 - StrokeWidth, p);
                cnv.drawLine(X1, Y1 + StrokeWidth, X2, Y2 + StrokeWidth, p);
            } else {
                cnv.drawLine(X1 - StrokeWidth, Y1, X2 - StrokeWidth, Y2, p);
                cnv.drawLine(X1 + StrokeWidth, Y1, X2 + StrokeWidth, Y2, p);
            }
        }
        if (CapShape == 1) {
            p.setColor(LineColor);
            p.setStyle(Paint.Style.FILL);
            // Circles of radius CapShapeSize are moved inward by half that size: CapShapeSize 6 on
            // a line from X 10 to 50 centers them at 13 and 47.
            int l = CapShapeSize / 2;
            if (IsHorizontalLine) {
                cnv.drawCircle(X1 + l, Y1, (float) CapShapeSize, p);
                cnv.drawCircle(X2 - l, Y2, (float) CapShapeSize, p);
            } else {
                cnv.drawCircle(X1, Y1 + l, (float) CapShapeSize, p);
                cnv.drawCircle(X2, Y2 - l, (float) CapShapeSize, p);
            }
        }
        if (Text != null && !Text.isEmpty()) {
            int x, y;
            int w = TextSize.x;
            int h = TextSize.y;
            int hw = Area.Indent / 2;
            // MAX_VALUE means no position, so an unknown TextPosition or TextAlign skips the
            // label.
            x = Integer.MAX_VALUE;
            y = Integer.MAX_VALUE;
            if (TextPosition == 1) { //Start
                switch (TextAlign) {
                    case 1: //center
                        // x and y are the label box's top-left corner, kept hw clear of the end:
                        // with w 40, h 10, hw 4 and a horizontal start at (100,50), x is 56 and y
                        // is 45.
                        x = IsHorizontalLine ? X1 - w - hw : X1 - w / 2;
                        y = IsHorizontalLine ? Y1 - h / 2 : Y1 - h - hw;
                        break;
                    case 2: //top
                        x = IsHorizontalLine ? X1 + hw : X1 - w - hw;
                        y = Y1;
                        if (IsHorizontalLine)
                            y -= (h + hw);
                        break;
                    case 3: //bottom
                        x = IsHorizontalLine ? X1 + hw : X1 - w - hw;
                        y = Y1 + hw;
                        break;
                }
            } else //End
            if (TextPosition == 2) {
                switch (TextAlign) {
                    case 1: //center
                        x = IsHorizontalLine ? X2 + hw : X2 - w / 2;
                        y = IsHorizontalLine ? Y2 - h / 2 : Y2 + hw;
                        break;
                    case 2: //top
                        x = X2 - w - hw;
                        y = Y2 - h - hw;
                        break;
                    case 3: //bottom
                        x = IsHorizontalLine ? X2 - w - hw : X2 + hw;
                        y = Y2;
                        if (!IsHorizontalLine)
                            y -= (h + hw);
                        else
                            y += hw;
                        break;
                }
            }
            if (IsHorizontalLine)
                y -= LineWidth / 2;
            if (x != Integer.MAX_VALUE && y != Integer.MAX_VALUE) {
                PGraphArea.SwitchToLines(p, StrokeColor, StrokeWidth * 2);
                // The layer's paint is shared: another object's SetText may have changed its size.
                p.setTextSize(TextFontSize);
                // drawText takes a baseline, hence y + h; the stroke-colored pass at twice
                // StrokeWidth goes under a fill pass in Area.TextColor.
                cnv.drawText(Text, (float) x, (float) (y + h), p);
                p.setColor(Area.TextColor);
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(TextFontSize);
                cnv.drawText(Text, (float) x, (float) (y + h), p);
            }
        }
    }

    //--------------------------------------------------------------------------------
    public void SetText(String iText) {
        Text = iText;
        if (Text != null && !Text.isEmpty()) {
            Paint p;
            if (BottomLayer)
                p = Area.BottomLayer._Paint;
            else
                p = Area.LiveLayerPaint;
            // The extent is measured at the same size Draw sets before drawing.
            p.setTextSize(TextFontSize);
            TextSize = GUI.GetTextExtent(p, Text);
        }
    }

    public String toString() {
        return MainUti.fsstr("%s: (%d,%d %d,%d), \"%s\"", super.toString(), X1, Y1, X2, Y2, Text);
    }
}
