/*
 * Wraps a Canvas and one anti-aliased Paint to draw lines, rectangles and possibly multi-line
 * text. SetCanvas must be called before drawing. DrawLine, DrawLines and both DrawText methods
 * check for a null canvas, report it through _assert_if_true and return without drawing. Colour,
 * stroke width, style and text size stay on the shared Paint after each call, so later calls
 * inherit them, and toString describes that state.
 */
package ru.zenmevan.vk.mainuti;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import static ru.zenmevan.vk.mainuti.MainUti.ASmartHex;
import static ru.zenmevan.vk.mainuti.MainUti._assert_if_true;
import static ru.zenmevan.vk.mainuti.MainUti.fsstr;

public class TDC{
    public Canvas _Canvas;
    public Paint _Paint;

	public TDC(){
		_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_Paint.setTypeface(Typeface.DEFAULT);
	}

    /**
     * Text with line breaks is drawn from the last line upward, with y as the bottom line's
     * baseline. For "a\nb" at y 100, b is drawn at 100 and a higher by b's measured height plus
     * GUI.LineSpacing. split drops trailing empty lines, so "a\n" draws one line at y.
     */
    public final void DoDrawText(String Text, int x, int y){
		if (Text.indexOf('\n') == -1)
			_Canvas.drawText(Text, 0, Text.length(), x, y, _Paint);
		else {
			String[] Lines = Text.split("\n");
			for (int i = Lines.length; i != 0; ) {
				String Tmp = Lines[--i];
				_Canvas.drawText(Tmp, 0, Tmp.length(), x, y, _Paint);
				y -= (int) GUI.GetTextExtent(_Paint, Tmp).y + GUI.LineSpacing;
			}
		}
    }

	public void DrawLine(int x1, int y1, int x2, int y2){
		boolean OpFailed = _Canvas == null; _assert_if_true(OpFailed);
		if (OpFailed) return;
		_Canvas.drawLine(x1, y1, x2, y2, _Paint);
	}

    /**
     * Width, colour and STROKE style remain set on the shared Paint for later calls.
     */
    public void DrawLines(float[] pts, int offset, int count, int color, int StrokeWidth){
        boolean OpFailed = _Canvas == null; _assert_if_true(OpFailed);
        if (OpFailed) return;
        _Paint.setStrokeWidth(StrokeWidth);
        _Paint.setColor(color);
        _Paint.setStyle(Paint.Style.STROKE);
        _Canvas.drawLines(pts, offset, count, _Paint);
    }

    /**
     * Size is used as-is when InPixels is true. Otherwise it is converted from sp through
     * GUI.spToPx.
     */
    public void SetTextSize(float Size, boolean InPixels){
    	_Paint.setTextSize(InPixels ? Size : GUI.spToPx(Size));
	}

    /**
	 * Рисует текст заданным цветом и размером шрифта (0 - оставить текущие)
	 */
    public void DrawText(String Text, int x, int y, int color, float FontSize){
        boolean OpFailed = _Canvas == null; _assert_if_true(OpFailed);
        if (OpFailed) return;
        	// FILL is set explicitly because DrawLines leaves STROKE on the shared Paint.
        	_Paint.setStyle(Paint.Style.FILL);

            // Zero keeps the current colour, so fully transparent black cannot be chosen here. A
            // nonzero FontSize is always taken in pixels.
            if (color != 0)
                _Paint.setColor(color);
            if (FontSize != 0)
                SetTextSize(FontSize, true);

            DoDrawText(Text, x, y);
    }

    /**
	 * Рисует текст, пользуясь тем, что параметры рисования уже заданы. (canvas, colorset, font)
	 */
    public void DrawText(String Text, int x, int y){
        boolean OpFailed = _Canvas == null; _assert_if_true(OpFailed);
        if (OpFailed) return;
        DoDrawText(Text, x, y);
    }

	public void FillRect(Rect r, int color){
    	GUI.FillRect(_Paint, _Canvas, r.left, r.top, r.right, r.bottom, color, 0.f);
	}
	/**
	 * Обновляет хранимый обьект Canvas
	 */
    public void SetCanvas(Canvas OtherCanvas) {
        _Canvas = OtherCanvas;
    }

	@Override public String toString(){
		String StyleStr;
		switch (_Paint.getStyle()){
			case FILL_AND_STROKE: StyleStr = "FILL_AND_STROKE"; break;
			case FILL: StyleStr = "FILL"; break;
			case STROKE: StyleStr = "STROKE"; break;
			default: StyleStr = "?"; break;
		}
    	// The colour is masked to an unsigned 32-bit long, so colours whose top alpha bit is set
    	// do not reach ASmartHex as negative values.
    	return fsstr("Col: %s, Style: %s, StrokeW: %.1f", ASmartHex(_Paint.getColor() & 0xffffffffL), StyleStr, _Paint.getStrokeWidth());
	}
	public Point GetTextExtent(String utf16){
    	return GUI.GetTextExtent(_Paint, utf16);
	}
}
