/*
 * A trend graph view that plots a series of measured values as a polyline of gradient segments on
 * a bottom-layer bitmap, with grid lines and a value marker line. OnParamsChange maps Values into
 * pixel positions in DrawPoints, using the MinX, MaxX, MinY and MaxY ranges, and redraws the
 * bottom layer. Draw then widens the view to fit the point count and blits that bitmap, with live
 * objects drawn on top. DrawPoints must have at least as many entries as Values before
 * OnParamsChange runs. Areas sort and compare equal by Position.
 */
package com.zenmevan.angiocode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;

public class TrendGraphArea extends PGraphArea implements Comparable
{
	public int TitleViewId; // Id of the title view
	public int ValueTextSize = Math.round(GUI.spToPx(14.0F));

	public String ResultName; // Study name

	public float[] Values; // Measured result values
	public float MinValueX; // Lowest independent variable (time)
	public float MaxValueX; // Highest independent variable (time)
	public float MaxValue; // Max value in the sample
	public float MinValue; // Min value in the sample
	public float YRange; // Multiplier used to convert Y values

	public PointParam DrawPoints[]; // Sampled data to display

	public FrgTrends FrgT;
	public ConstraintLayout ParentCL;
	public int Position; // Position of this area in the list
	public ConstraintSet SizeCS = new ConstraintSet();

	public boolean DisableDecimation = true;

	public TrendGraphArea(Context ctx)
	{
		super(ctx);
		MinValue = Float.MAX_VALUE;
		MaxValue = Float.MIN_VALUE;
		YRange = 1;
	}

	@Override
	public void Draw(Canvas canvas)
	{
		MainUti._assert_if_true(BottomLayer == null);
		if(BottomLayer == null)
			return;

		// Each point gets 1/128 of the display width, so 256 points on a 1080 px display give 2160
		// px; the width is then raised to at least the scroll view's width.
		int NewWidth = DrawPoints.length*MainUti.GetDisplaySize().x/128;

		Point PWidth = MainUti.PointStore.GetObject();
		View ScrollView = FrgT.findViewById(R.id.IDC_SCROLLVIEW);
		PWidth.x = ScrollView.getWidth();
		PWidth.y = ScrollView.getHeight();

		if(NewWidth < PWidth.x)
			NewWidth = PWidth.x;


		if(BottomRect.width() != NewWidth)
		{
			/* Do not change existing constraints, just set the absolute
			 * width, requestLayout() applies the change */
			ViewGroup.LayoutParams LP = getLayoutParams();
			((LinearLayout.LayoutParams)LP).width = NewWidth;
			requestLayout();
		}

		// The bitmap is still drawn after a width change; the new width only takes effect on the
		// next layout pass.
		canvas.drawBitmap(BottomLayer._Bitmap, 0, 0, BottomLayer._Paint);
		GraphObjects.DrawLive(canvas);
	}

	/**
	 * Finds the pair of adjacent points whose X span contains x and returns the index of the
	 * nearer one. With points at 10 and 20, x=15 gives i and x=16 gives i+1. Returns -1 when x
	 * lies outside every span or there are fewer than two points.
	 */
	public int GetTestIndexByX(float x)
	{
		for(int i = 0; i < DrawPoints.length-1; i++)
		{
			PointParam p1 = DrawPoints[i];
			PointParam p2 = DrawPoints[i+1];
			if((x >= p1.X) && (x <= p2.X))
			{
				float HalfDist = (p2.X - p1.X)/ 2;
				if (x > p1.X + HalfDist)
					return i + 1;
				return i;
			}
		}

		return -1;
	}

	@Override
	public void OnParamsChange()
	{
		super.OnParamsChange();

		int ValuesQ = Values.length;
		// Points are remapped only when there are values and the data and view ranges are ordered
		// and overlap; otherwise the previous DrawPoints coordinates are drawn again below.
		if( (ValuesQ != 0) && !(MinValueX > MaxValueX) && !(MinX > MaxX) && !(MinY > MaxY)
			&& !(MinValueX > MaxX) && !(MaxValueX < MinX) )
		{
			// ValuesQ becomes the last index, so the values spread over ValuesQ intervals; 5
			// values over 0..8 give an ItemDistance of 2.
			ValuesQ--;

			float YC = (GraphRectHeight() - GraphPenWidth)/ (MaxY - MinY); // NB: DivisionByZero
			float XC = (GraphRectWidth() - GraphPenWidth)/(MaxX - MinX);

			// The drawn span is clipped to the visible X range.
			float DrawMinValueX = (MinValueX < MinX) ? MinX : MinValueX;
			float DrawMaxValueX = (MaxValueX > MaxX) ? MaxX : MaxValueX;
			float DrawWidth = GetXPointF(DrawMaxValueX) - GetXPointF(DrawMinValueX);

			if(!(DrawWidth <= 0))
			{
				float Items = MaxValueX - MinValueX;
				float ItemDistance = Items / ValuesQ;
				float Shift = MinValueX - MinX;
				// The sign of StartIndexF shows whether the data starts left of MinX; only then are
				// the points left of MinX skipped.
				int StartIndexF = (int)(Shift / ItemDistance);
				// Data starting two items left of MinX gives a StartIndexF of -2, so drawing
				// begins at index 2.
				int StartIndex = (StartIndexF < 0) ? -StartIndexF : 0;

				// Try to decimate points if possible
				int Step = 1;
				// PerPoint is values per pixel of drawn width. With decimation enabled and more
				// than two values per pixel, only every Step-th value gets a point, and Y, summed
				// since the last point, is divided by Step to average it.
				float PerPoint = (float)((StartIndexF < 0) ? ValuesQ + StartIndexF : ValuesQ)/DrawWidth;
				if((PerPoint > 2) && !DisableDecimation)
					Step = (int)PerPoint;

				float Y = 0;
				float HalfPen = (float)GraphPenWidth/2.0f;
				for(int i = StartIndex; i <= ValuesQ; i++)
				{
					float RealValue = Values[i]*YRange;
					float GraphValue = (RealValue - MinY);

					Y += (GraphValue*YC);
					if((i % Step) == 0)
					{
						PointParam PP = DrawPoints[i];

						// X is the pen-inset left edge plus the value's offset from MinX in
						// pixels.
						float XValue = GraphRect.left + HalfPen + ((i * ItemDistance)+Shift)* XC;
						PP.X = XValue;
						if(i != 0) Y = Y/ Step;
						// Y is written only for a non-negative X, but it is reset either way so
						// the next group starts from zero.
						if(!(XValue < 0))
							PP.Y = GraphRect.bottom - Y - HalfPen;
						Y = 0;
					}
				}
			}
		}

		BottomLayer._Paint.setStrokeWidth(GraphPenWidth);
		BottomLayer._Paint.setColor(WaveGraphColor);
		BottomLayer._Paint.setStyle(Paint.Style.STROKE);

		// Each segment is stroked with a gradient running from its start point's color to its end
		// point's color.
		for(int i = 1; i < Values.length; i++)
		{
			PointParam p1 = DrawPoints[i-1];
			PointParam p2 = DrawPoints[i];

			BottomLayer._Paint.setShader(new LinearGradient(p1.X, p1.Y, p2.X, p2.Y, p1.Color, p2.Color, Shader.TileMode.CLAMP));
			BottomLayer._Canvas.drawLine(p1.X, p1.Y, p2.X, p2.Y, BottomLayer._Paint);
		}

		// Clearing the shader stops the last gradient from applying to later uses of this paint.
		BottomLayer._Paint.setShader(null);

		GraphObjects.clear();

		// Draw vertical Grid
		if(DrawPoints.length <= 64)
		{
			for(PointParam PP : DrawPoints)
			{
				GraphObjects.add(new GraphLine(this, 32768, true,
					(int)PP.X, GraphRect.top, (int)PP.X, GraphRect.bottom,
					GridColor, GridPenWidth, null, 0, 0, 0));
			}
		}

		// Draw value line
		int OnePx = GUI.__1ipx;
		// The marker line starts at x 0 and spans the graph height, inset one pixel at the top and
		// two at the bottom.
		GraphLine VLine = new GraphLine(this, 16384, false,
			0, GraphRect.top + OnePx, 0, GraphRect.bottom - OnePx*2,
			MainUti.GetColor(R.color.CID_MARKER_LINE), GUI.__2ipx,
			"Value", ValueTextSize, 2, 3);
		GraphObjects.add(VLine);

		// In the night theme the marker is drawn with a one-pixel stroke and a separate stroke
		// color.
		if(MainUti.IsAppNightTheme())
		{
			VLine.StrokeWidth = OnePx;
			VLine.StrokeColor = MainUti.GetColor(R.color.CID_TREND_STROKE);
		}

		VLine.CapShape = 1;
		VLine.CapShapeSize = OnePx*2;

		// After sorting, only objects flagged BottomLayer are painted into the cached bitmap here.
		GraphObjects.Sort();
		Canvas TC = BottomLayer._Canvas;
		for(GraphObject GO : GraphObjects)
		{
			if(GO.BottomLayer)
				GO.Draw(TC);
		}

	}

	@Override
	public int compareTo(Object o)
	{
		TrendGraphArea TGA = (TrendGraphArea)o;
		// Orders areas by Position; a null argument yields -1.
		return (TGA != null) ? (Position - TGA.Position) : -1;
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof TrendGraphArea) && (Position == ((TrendGraphArea)obj).Position);
	}

	@Override public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Zero-size callbacks are skipped, so the title is placed only once the view has a real
		// size.
		if((w == 0) || (h == 0))
			return;

		// Copies the parent's current constraints, pins the title's start to this area's graph
		// left edge plus Indent and its top to this view's top, then applies them back.
		SizeCS.clone(ParentCL);

		/* Set the position of the title */
		SizeCS.connect(TitleViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, GraphRect.left + Indent);
		SizeCS.connect(TitleViewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getTop());
		SizeCS.applyTo(ParentCL);
		ParentCL.setConstraintSet(null);

		// Broadcasts a custom event once the title has been repositioned.
		EvHandler.Send_OnCustomEvent(10008, 0, 0, false, false);
	}

	@Override
	public String toString()
	{
		return MainUti.fsstr("\"%s\" %s", ResultName, super.toString());
	}
}
