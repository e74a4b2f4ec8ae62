/*
 * Draws a titled frame for a host view. The constructor reads text size, title and text color from
 * the standard attributes, and frame color and width from the GroupBox styleable. Draw, called
 * with the host and its canvas, strokes a rounded frame and then paints the title over a
 * background-colored strip that breaks the frame's top edge.
 */
package ru.zenmevan.vk.mainuti;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zenmevan.angiocode.R;

//-----------------------------------------------------------------------------
@SuppressWarnings("WeakerAccess, SameParameterValue, unused")
public class GroupBox {

  // Читаемые стандартные атрибуты
  public static final int[] avalues = {
          android.R.attr.textSize,
          android.R.attr.text,
          android.R.attr.textColor
  }; // attrs

  public final String Title;
  public float TextSize;        // Размер текста (-1, если не задан)
  public float CornerRadius;

  public int TextColor;
  public int FrameColor;        // Это мы читаем из XML
  public int TitleWidth;        // Ширина подложки заголовка в рамке
  public float FrameWidth;      // Это мы читаем из XML
  public int IntTextSize = 0;
  public int IntFrameWidth = 0;

  public final Rect rect;
  public final TDC dc;


  //--------------------------------------------------------------------------
  @SuppressWarnings("ResourceType")
  public GroupBox(Context AContext, AttributeSet attrs) {
    dc = new TDC();
    rect = new Rect();
    CornerRadius = GUI.dpToPx(3);
    TypedArray a = AContext.obtainStyledAttributes(attrs, avalues);
    // Indexes 0, 1 and 2 follow the order of the entries in avalues.
    TextSize = a.getDimension(0, -1);
    Title = a.getString(1);
    TextColor = a.getColor(2, 0);
    a.recycle();

    a = AContext.obtainStyledAttributes(attrs, R.styleable.GroupBox);
    FrameColor = a.getColor(0, -1);
    // The XML width is taken in dp and converted to pixels here.
    FrameWidth = GUI.dpToPx(a.getFloat(1, -1));
    a.recycle();
    IntTextSize = Math.round(TextSize);
    IntFrameWidth = Math.round(FrameWidth);
  } // GroupBox


  //--------------------------------------------------------------------------
  public void Draw(View Parent, Canvas DC) {
    // Рамка
    rect.left = IntFrameWidth;
    // The frame top sits at half the text size so that the title strip, drawn from y 0 to
    // IntTextSize, straddles the top edge; for TextSize 20 the frame starts at y 10.
    rect.top = Math.round(TextSize / 2);
    rect.right = Parent.getWidth() - IntFrameWidth;
    rect.bottom = Parent.getHeight() - IntFrameWidth;
    dc.SetCanvas(DC);
    GUI.DrawRect(Paint.Style.STROKE, dc._Paint, dc._Canvas, rect.left, rect.top, rect.right, rect.bottom,
            FrameColor, Math.round(FrameWidth), CornerRadius);
    if (Title == null) {
      return;
    }
    // The title width is measured once, on the first draw that has a title, and then cached; it
    // includes IntTextSize of padding.
    if (TitleWidth == 0) {
      dc.SetTextSize(TextSize, true);
      dc._Paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
      TitleWidth = dc.GetTextExtent(Title).x + IntTextSize;
    }
    // With IntTextSize 20 and a text extent of 80, TitleWidth is 100, so the strip runs from x 10
    // to 110 and the text starts at x 20.
    rect.left = IntTextSize / 2;
    rect.top = 0;
    rect.right = rect.left + TitleWidth;
    rect.bottom = rect.top + IntTextSize;
    dc.FillRect(rect, MainUti.GetColor(R.color.CID_DEFAULT_BACKGROUND));
    // The baseline is TextSize minus the descent, so descenders end at the bottom of the strip.
    dc.DrawText(Title, rect.left + IntTextSize / 2, (int)(TextSize - dc._Paint.descent()), TextColor, 0.0f);
  } // Draw


} // GroupBox
