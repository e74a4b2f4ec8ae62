/*
 * A chart view that draws in two layers. OnParamsChange renders the background, grid, axis
 * numbers, captions and axes into the BottomLayer bitmap, and computes GraphRect, the plotting
 * area inside the axes. Draw copies that bitmap to the canvas, then draws each WaveImage as a
 * polyline with optional T1–T2 markers, then the stress histogram from StressImage, then
 * GraphObjects. onSizeChanged must set W and H and call OnParamsChange before the first Draw,
 * because BottomLayer stays null until then. Drawing can enlarge MaxX or MaxY and rebuild the
 * bottom layer. The same object lock guards StressImage and the per-wave drawing.
 */
package com.zenmevan.angiocode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MemoryDC;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.vectors.PByteBuffer;

public class PGraphArea extends View
{
	/**
	 * Allocated again only when the view size changes; otherwise each OnParamsChange repaints it
	 * in place.
	 */
	public	MemoryDC					BottomLayer; // нижний слой: сетка, оцифровка шкалы, текст
	public	Rect						BottomRect = new Rect();
	/**
	 * Grid and data coordinates are mapped into this rectangle. OnParamsChange may later trim it
	 * to the last grid node.
	 */
	public	Rect						GraphRect = new Rect(); // рассчитываемый прямоуг., ограничен осями координат 

	public	Paint						    LiveLayerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public	Path						    WavePath = new Path();
	public	GradientDrawable            	StressBarGD = new GradientDrawable();
	
	public	int	W, H, Indent, AxisTextHeight, GraphPenWidth, AxisPenWidth, NotchLength;
	public	int GridPenWidth;
	
	public	String	XAxisText;
	public	boolean DrawXAxis = true;
	public	boolean DrawYAxis = true;
	public	boolean DrawXAxisNumbers = true; // выводить ли значения на оси X
	public	boolean DrawYAxisNumbers = true; // ... ось Y

	// содержат текущие значения границ графика
	public	float	MinX, MinY, MaxX = 100, MaxY = 100, StepX = 20, StepY = 20,
			GridTextSize = GUI.spToPx(9);

	// 0 - Авто, 1 - Опред. быстро, 2 - Не использ., 3 - Опред. для 1 разм. деления,  
	public	int		XGridMode = 0, YGridMode = 0;

	// массивы со значениями в узлах сетки, при наличии делений
	public	float[]	XGridValues, YGridValues;

	public	int		TextColor = GUI.GetDefaultTextColor(),			
					AxisColor = MainUti.GetColor(R.color.CID_AXIS),
					GridColor = MainUti.GetColor(R.color.CID_GRID),
					BkColor = MainUti.GetColor(R.color.CID_DEFAULT_BACKGROUND),
					WaveGraphColor = MainUti.GetColor(R.color.CID_WAVE),
					PrevWaveGraphColor = MainUti.GetColor(R.color.CID_PREV_WAVE),
					StressBarColor1 = MainUti.GetColor(R.color.CID_STRESS_BAR_DARK),
					StressBarColor2 = MainUti.GetColor(R.color.CID_STRESS_BAR_LIGHT),
					StressBarShadowColor = MainUti.GetColor(R.color.CID_STRESS_BAR_SHADOW),
					T1T2LineColor = MainUti.GetColor(R.color.CID_T1_T2_LINE),
					T1T2CircleColor = MainUti.GetColor(R.color.CID_T1_T2_CIRCLE),
					TypeCRectColor = MainUti.GetColor(R.color.CID_TYPEC_RECT),
					TypeARectColor = MainUti.GetColor(R.color.CID_TYPEA_RECT),
					StressPenWidth;

	// форматы для отображения координат в тексте
	public	String	XAxisFormat = "%.0f", YAxisFormat = "%.1f";

	// картинки сигналов для вывода поверх нижнего слоя
	public	PSContainer<WaveImage> WaveImages = new PSContainer<WaveImage>();

	/**
	 * Packed 16-bit little-endian counters, one histogram bar per counter; Size is in bytes.
	 */
	public	PByteBuffer StressImage = new PByteBuffer();
	
	public	GraphObjContainer GraphObjects = new GraphObjContainer();
	
	public	PointF LastClickPoint = new PointF();
	
	public PGraphArea(Context context) {super(context); OnCtor();}
	public PGraphArea(Context context, AttributeSet attrs) {super(context, attrs); OnCtor();}

	// применяется для установок соответственно для графика сигнала и зависимсти напр. от времени
	public	void	SetForStress()
	{
		WaveImages.clear();
		MinX = 0.35f;
		MaxX = 1.35f;
		StepX = 0.25f;
		XGridMode = 1;
		XAxisFormat = "%.2f";
		MinY = 0.0f;
		MaxY = 50.0f;
		YGridMode = 1;
		XAxisText = "t, s";
		StepY = 10.0f;
		YAxisFormat = "%.0f";
		DrawYAxisNumbers = true;
	}
	
	/**
	 * Clears the histogram so that Draw skips it. MaxY 265 leaves headroom above the largest
	 * unsigned byte sample, 255.
	 */
	public	void	SetForWave()
	{
		StressImage.SetData(null);

		YAxisFormat = "%.0f";
		XAxisFormat = "%.0f";
		MaxX = 1000.0f;
		MinY = 0.0f;
		MaxY = 265.0f;
		YGridMode = 0;
		XAxisText = "t, ms";
		DrawYAxisNumbers = false;
	}
	
	public	final	void OnCtor()
	{
		// Halving can give 0 on low-density screens, so a width of at least 1 is kept.
		GridPenWidth = GUI.__1ipx / 2;
		if (GridPenWidth == 0)
			GridPenWidth = 1;

		GraphPenWidth = GUI.__1ipx / 2 + GUI.__2ipx;
	}
	
	public	int	GraphRectWidth() {return GraphRect.width();}
	public	int	GraphRectHeight() {return GraphRect.height();}

	/**
	 * Maps a data Y to a pixel row, with larger values higher on screen. Example: MinY 0, MaxY 50,
	 * bottom 400, height 300, y 10 gives 400 - 10*300/50 = 340.
	 */
	public	final	float	GetYPointF(float y)
	{
		return (GraphRect.bottom - (y - MinY) * GraphRectHeight() / (MaxY - MinY));
	}

	public	float	GetXPointF(float x)
	{
		return (GraphRect.left + (x - MinX) * GraphRectWidth() / (MaxX - MinX));
	}

	/**
	 * Needs W and H to be set first. Space is taken from the full view for axis pens, number
	 * labels and notches, and the rest becomes GraphRect. Grid node values are rebuilt from the
	 * mode and step, then painted in this order: background, grid lines, labels, caption, axes.
	 */
	public	void	OnParamsChange()
	{
		BottomRect.right = W;
		BottomRect.bottom = H;

		// The bitmap is replaced only when its size differs from the view.
		if (BottomLayer == null || BottomLayer._Bitmap.getWidth() != BottomRect.right
				|| BottomLayer._Bitmap.getHeight() != BottomRect.bottom)
		{
			BottomLayer = new MemoryDC(BottomRect.right, BottomRect.bottom);
			BottomLayer._Paint.setTypeface(Typeface.DEFAULT);
		}

		BottomLayer.SetTextSize(GridTextSize, true);
		AxisTextHeight = GUI.GetTextExtent(BottomLayer._Paint, "0").y;

		// Indent and notch length scale with the font height, so the layout follows GridTextSize.
		Indent = MainUti.DivideInts(AxisTextHeight, 2);

		AxisPenWidth = MainUti.DivideInts(AxisTextHeight, 8);
		if (AxisPenWidth == 0)
			AxisPenWidth++;

		NotchLength = Indent; // длина делений на оси

		GraphRect.set(BottomRect);

		if (DrawXAxis)
			GraphRect.bottom -= AxisPenWidth;

		if (DrawYAxis)
			GraphRect.left += AxisPenWidth;

		int	IndentH = Indent / 2;
		
		// далее, если оси не рисуются, рист без отступа
		if (XGridMode != 2)
		{
			GraphRect.right -= GridPenWidth;
			
			if (DrawXAxisNumbers)
				GraphRect.bottom -= (AxisTextHeight + NotchLength);
			else
				GraphRect.bottom -= BottomLayer.GetTextExtent(MainUti.fsstr(YAxisFormat, MinY)).y / 2 + IndentH;
		}

		if (YGridMode != 2) // не нарисована
		{
			GraphRect.top += GridPenWidth;

			if (DrawYAxisNumbers)
			{
				// Only the width of MaxY's label is measured, which assumes it is the widest Y
				// label.
				Point	P = BottomLayer.GetTextExtent(MainUti.fsstr(YAxisFormat, MaxY));
				GraphRect.left += (P.x + IndentH + NotchLength); 
				GraphRect.top += MainUti.DivideInts(P.y, 2);
			}
			else
				if (XGridMode != 2) // если не нарисована, для красоты не нужен сдвиг
					if (DrawXAxisNumbers)
						GraphRect.left += ((BottomLayer.GetTextExtent(MainUti.fsstr(XAxisFormat, MinX)).x)/2 + IndentH);
		}
		
		BottomLayer.FillRect(BottomRect, BkColor);

		{
			// Mode 1 keeps the caller's StepX. Mode 2 sets the step to 0, which leaves XGridValues
			// null.
			XGridValues = null;
			switch (XGridMode)
			{
			case 0: // авто
				StepX = (MaxX - MinX) / 10;
				break;
			case 2: // без сетки
				StepX = 0;
				break;
			// 1 - шаг задан снаружи
			// 3 - одно деление на всю ширину
			case 3:
				StepX = MaxX - MinX;
				break;
			}
			
			if (StepX != 0)
			{
				// N - число узлов сетки
				int	N = Uti.ToInt((MaxX - MinX) / StepX + 1);
				XGridValues = new float[N];
				
				float	CurStep = MinX;
				for (int i = 0; i < N; i++)
				{
					XGridValues[i] = CurStep;
					CurStep += StepX;
				} 
			}
		}

		{
			YGridValues = null;
			switch (YGridMode)
			{
			case 0: // авто
				StepY = (MaxY - MinY) / 10;
				break;
			case 2: // без сетки
				StepY = 0;
				break;
			case 3: // одно деление на всю высоту
				StepY = MaxY - MinY;
				break;
			}

			if (StepY != 0)
			{
				// Here the +1 is added after conversion. For 0..50 with step 10 this gives 6
				// nodes, 0 to 50.
				int	N = Uti.ToInt((MaxY - MinY) / StepY) + 1;
				YGridValues = new float[N];
				
				float	CurStep = MinY;
				for (int i = 0; i < N; i++)
				{
					YGridValues[i] = CurStep;
					CurStep += StepY;
				}
			}
		}

		SwitchToLines(BottomLayer._Paint, GridColor, GridPenWidth);

		// рисуем вертикальные линии сетки, число дел. и кол-во отсч. из графика могут отличаться 
		if (XGridValues != null)
			for (float X : XGridValues)
			{
				int	x1 = (int)GetXPointF(X);
				// Each vertical grid line runs past the bottom edge by NotchLength, which forms
				// the axis notch.
				BottomLayer.DrawLine(x1, GraphRect.top, x1, GraphRect.bottom + NotchLength);
			}

		// горизотальные линии
		if (YGridValues != null)
			for (float Y : YGridValues)
			{
				int	y2 = (int)GetYPointF(Y);
				BottomLayer.DrawLine(GraphRect.left - NotchLength, y2, GraphRect.right, y2);
			}

		SwitchToText(BottomLayer._Paint, AxisColor, GridTextSize);

		// подписи под осью X
		if (DrawXAxisNumbers)
		if (XGridValues != null)
		{
			String	S = MainUti.fsstr(XAxisFormat, MinX);
			Point	P = BottomLayer.GetTextExtent(S);
			int		Y1 = GraphRect.bottom + AxisPenWidth + P.y + NotchLength;
			
			BottomLayer.DrawText(S, GraphRect.left - MainUti.DivideInts(P.x, 2), Y1);

			S = MainUti.fsstr(XAxisFormat, MaxX);
			P = BottomLayer.GetTextExtent(S);

			BottomLayer.DrawText(S, GraphRect.right - P.x, Y1);
		}

		// подписи у оси Y
		if (DrawYAxisNumbers)
		if (YGridValues != null)
		{
			for (float Y : YGridValues)
			{
				int		y2 = (int)GetYPointF(Y);
				String	S = MainUti.fsstr(YAxisFormat, Y);
				Point	P = BottomLayer.GetTextExtent(S);
				int		X = GraphRect.left - NotchLength - P.x - Indent / 2;
				BottomLayer.DrawText(S, X, y2 + MainUti.DivideInts(P.y, 2));
			}
		}

		// доп. текст у оси X
		if (XAxisText != null)
		{
			BottomLayer.DrawText(XAxisText, GraphRect.right -
					GUI.GetTextExtent(BottomLayer._Paint, XAxisText).x,
					GraphRect.bottom - AxisPenWidth - Indent);
		}

		SwitchToLines(BottomLayer._Paint, AxisColor, AxisPenWidth);
		
		{
			int	x0 = GraphRect.left - AxisPenWidth / 2;
			int	y0 = AxisPenWidth / 2 + GraphRect.bottom;

			if (DrawXAxis)
				BottomLayer.DrawLine(x0, y0, GraphRect.right, y0);

			if (DrawYAxis)
				BottomLayer.DrawLine(x0, y0, x0, GraphRect.top);
		}

		// Trims the plot edges to the pixel of the last grid node, so the waves, bars and grid end
		// at the same place.
		if ((XGridValues != null) && (XGridValues.length != 0))
			GraphRect.right = (int)GetXPointF(XGridValues[XGridValues.length - 1]);

		if ((YGridValues != null) && (YGridValues.length != 0))
			GraphRect.top = (int)GetYPointF(YGridValues[YGridValues.length - 1]);

		// Bar width is four fifths of a twentieth of the plot width. For a width of 400: 4 * 20 /
		// 5 = 16.
		StressPenWidth = MainUti.DivideInts(4 * (GraphRectWidth() / 20), 5);
		
		StressBarGD.setColors(
				new int[] { StressBarColor1, StressBarColor2, StressBarColor1 });		
	}

	/**
	 * Sets stroke mode on a shared Paint. Later users must switch it back, for example with
	 * SwitchToText.
	 */
	public static void SwitchToLines(Paint paint, int color, int width)
	{
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(width);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
	}

	public static void SwitchToText(Paint paint, int color, float textSize)
	{
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);
	}

	@Override	public	void	onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Draw(canvas);
	}

	/**
	 * Size is reset first, so passing null clears the histogram. The lock keeps this from running
	 * while a histogram is being drawn.
	 */
	public	synchronized	void	SetStressImage(PByteBuffer SI)
	{
		StressImage.Size = 0;

		if (SI != null)
			StressImage.SetData(SI.Data, SI.Size);

		invalidate();
	}

	// 16-битное значение счетчика (младший байт первым)
	public	final	int	GetStressCounter(int Index)
	{
		int	N = Index * 2;
		return (short)StressImage.Data[N] & 0xFF | (short)StressImage.Data[N+1] << 8 & 0xFF00;
	}

	/**
	 * Returns true when it changed MaxY or StepY and rebuilt the layer instead of drawing. The
	 * caller then draws again with the settled scale.
	 */
	public	synchronized	boolean	DrawStressImage(Canvas canvas)
	{
		int	MaxC = 0; // макс. значение счетчика
		
		for (int i = 0; i < StressImage.Size / 2; i++)
		{
			int	C = GetStressCounter(i);
			
			if (C > MaxC)
				MaxC = C;
		}
		
		// Rounds up to the next multiple of 50 above the maximum: 120 becomes 150, 150 becomes
		// 200, 0 becomes 50. MaxY only grows here.
		float	NewMaxY = MaxC - MaxC % 50 + 50, iMinDY = 10;
		boolean	Redraw = false;

		if (NewMaxY > MaxY) // изменить границы
		{
			MaxY = NewMaxY;
			OnParamsChange();
			Redraw = true;
		}

		// попробуем разделить максимальное значение на элем. часть, целочисл. какая-то
		{
			// масимально число делений, в зависимости от размера текста
			int	m = GraphRectHeight() / AxisTextHeight;

			if (m < 2)
				m = 2;

			while (m > 2)
			{
				if ((int)MaxY % m == 0)
					break;

				m--;
			}

			iMinDY = (int)MaxY / m;

			if (iMinDY < 10)
				iMinDY = 10;
		}

		if (StepY != iMinDY)
		{
			StepY = iMinDY;
			Redraw = true;
		}

		if (Redraw)
		{
			OnParamsChange();
			invalidate();
			return true; // точно не нужно рисовать
		}

		SwitchToText(LiveLayerPaint, 0, GridTextSize);

		// коэф. для шагов по гистограмме, т.к. индивид. X не имеют, равномерное распр.по X
		float	K1 = GraphRectWidth() / (MaxX - MinX);
		float	K2 = GraphRectHeight() / (MaxY - MinY);

		// Bars are placed at equal spacing, one eighteenth of the X range apart, because the
		// counters carry no X values of their own.
		float	DX = (MaxX - MinX) / (float)18;

		LiveLayerPaint.setStyle(Paint.Style.FILL);
		StressBarGD.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

		for (int i = 0; i < StressImage.Size / 2; i++)
		{
			int	H4K = Math.round((GetStressCounter(i) - MinY) * K2); // m.b. < 0!?
			
			// Zero-height bars are skipped, including empty counters when MinY is 0.
			if (H4K != 0)
			{
				int	X = GraphRect.left + Math.round(i * DX * K1);
				int	X1 = X - StressPenWidth / 2;
				int	Y1 = GraphRect.bottom - H4K;
				int	X2 = X + StressPenWidth / 2, Y2 = GraphRect.bottom;
				
				// A width of 1 would give X1 == X2, so the bar is forced to be one pixel wide.
				if (StressPenWidth / 2 == 0) // иначе не видно при StressPenWidth == 1 
					X2 = X1 + 1;
				
				LiveLayerPaint.setColor(StressBarShadowColor);
				// The shadow is offset right and down, but its bottom stays on the axis.
				canvas.drawRect(X1 + GUI.__2px, Y1 + GUI.__2px, X2 + GUI.__2px, Y2, LiveLayerPaint);			
				
				StressBarGD.setBounds(X1, Y1, X2, Y2);
				StressBarGD.draw(canvas);
			}
		}
		
		return false;
	}

	public	void	Draw(Canvas canvas)
	{
		// здесь просто вывод BottomLayer, прежде нужно формировать
		canvas.drawBitmap(BottomLayer._Bitmap, 0, 0, BottomLayer._Paint);

		for (WaveImage GPBI : WaveImages)
		{
			synchronized (this)
			{
				// Each sample spans 8 X units, and the range is rounded up to the next multiple of
				// 100. Example: Size 120 gives 960, TD 40, MaxX 1000. For 800, TD is 100 and MaxX
				// becomes 900.
				final int	IntX = GPBI.Size * 8, TD = 100 - IntX % 100;
				
				float	NewMaxX = MinX + (IntX + TD);
				
				// The range is rebuilt when the wave grows past it or leaves more than 100 units
				// unused, so the scale also shrinks for shorter waves.
				if (NewMaxX > MaxX || MaxX - NewMaxX > 100)
				{
					MaxX = NewMaxX;
					OnParamsChange();
				}
	
				// Pixels per sample: the pixels per X unit times 8. The pen width is subtracted so
				// the stroke stays inside the plot.
				final float	kx = 1 * (GraphRectWidth() - GraphPenWidth) / (MaxX - MinX) / (1 / 8.0f);
				final float	ky = (float) (GraphRectHeight() - GraphPenWidth) / ((float) MaxY - MinY);
				
				final float	dP = GraphPenWidth / 2.0f;
				float	x0 = GraphRect.left + dP;
				// Samples are unsigned bytes. dP offsets by half a pen so the line does not cross
				// the axis.
				float	y0 = GraphRect.bottom - (((int) GPBI.Data[0] & 0xFF)) * ky - dP;
	
				float	PrevX = -1, PrevY = -1;
				WavePath.reset();
				
				SwitchToLines(LiveLayerPaint, GPBI.Color, GraphPenWidth);
				WavePath.moveTo(x0, y0);
	
				for (int i = 0; i < GPBI.Size; i++, x0 += kx)
				{
					float	y = GraphRect.bottom - ((int) GPBI.Data[i] & 0xFF) * ky - dP;
	
					// точка добавляется, только если смещена по обеим осям
					if ((Math.round(x0) != Math.round(PrevX)) && (Math.round(y) != Math.round(PrevY)))
					{
						WavePath.lineTo(x0, y);
						
						PrevX = x0;
						PrevY = y;
					}
				}
	
				canvas.drawPath(WavePath, LiveLayerPaint);
				
				// T1-T2
				if (Color.alpha(GPBI.Color) != 255) // не маркируем прошлые
					continue;
				
				if (GPBI.T1 == 0) // Only Valid Data
					continue;
				
				// T1 and T2 are in X units; dividing by 8 turns them into sample indexes. The
				// check below also rejects out-of-range indexes.
				final int	PrevT1 = GPBI.T1 / 8, PrevT2 = GPBI.T2 / 8;

				if (PrevT1 < 0 || PrevT2 < 0 || PrevT2 <= PrevT1 || PrevT1 >= GPBI.Data.length ||
						PrevT2 >= GPBI.Data.length)
					continue;

				SwitchToLines(LiveLayerPaint, T1T2LineColor, GUI.__1ipx);

				x0 = GraphRect.left + dP;

				final float	X1 = x0 + PrevT1 * kx, X2 = x0 + PrevT2 * kx;
				float	Y1 = GraphRect.bottom - (((int) GPBI.Data[PrevT1] & 0xFF)) * ky - dP, 
						Y2 = GraphRect.bottom - (((int) GPBI.Data[PrevT2] & 0xFF)) * ky - dP;

				// вертикальные линии от точек T1, T2 до оси X
				canvas.drawLine(X1, Y1, X1, GraphRect.bottom, LiveLayerPaint);
				canvas.drawLine(X2, Y2, X2, GraphRect.bottom, LiveLayerPaint);

				// фон кругов (границы, радиус)
				final float	CircleRadius = GUI.__4px;
				LiveLayerPaint.setColor(T1T2CircleColor);
				LiveLayerPaint.setStyle(Paint.Style.FILL);

				canvas.drawOval(X1 - CircleRadius, Y1 - CircleRadius, X1 + CircleRadius, Y1 + CircleRadius,
						LiveLayerPaint);

				canvas.drawOval(X2 - CircleRadius, Y2 - CircleRadius, X2 + CircleRadius, Y2 + CircleRadius,
						LiveLayerPaint);

				LiveLayerPaint.setColor(T1T2LineColor);
				LiveLayerPaint.setStyle(Paint.Style.STROKE);

				canvas.drawOval(X1 - CircleRadius, Y1 - CircleRadius, X1 + CircleRadius, Y1 + CircleRadius,
						LiveLayerPaint);

				canvas.drawOval(X2 - CircleRadius, Y2 - CircleRadius, X2 + CircleRadius, Y2 + CircleRadius,
						LiveLayerPaint);

				// прямоугольник между T1 и T2, цвет зависит от направления перепада
				int	ColorId;
				float	S = Y2;

				// Y1 < Y2 means the value at T1 is higher than at T2. Otherwise the two are
				// swapped so that Y1 is always the top edge passed to FillRect.
				if (Y1 < Y2)
					ColorId = TypeCRectColor;
				else
				{
					ColorId = TypeARectColor;
					Y2 = Y1;
					Y1 = S;
				}
				
				GUI.FillRect(LiveLayerPaint, canvas, Math.round(X1), Math.round(Y1), Math.round(X2), Math
						.round(Y2), ColorId, 0.0f);
			}
		}

		// A second call is made after a rescale; by then MaxY and StepY are stable, so it draws.
		if (StressImage.Size != 0)
			if (DrawStressImage(canvas)) 
				DrawStressImage(canvas);
		
		GraphObjects.DrawLive(canvas);
	}

	@Override	public	void	onSizeChanged(int w, int h, int oldW, int oldH)
	{
		super.onSizeChanged(w, h, oldW, oldH);

		// Zero sizes are ignored, because a layer with no size could not be built.
		if ((w != 0) && (h != 0))
		{
			W = w;
			H = h;
			GUI.SetWH(this, w, h);
			OnParamsChange();
		}
	}
	
	@Override
	public	String	toString()
	{
		return MainUti.fsstr("(%dx%d), X:%.0f,%.0f, Y:%.0f,%.0f",
				GraphRectWidth(), GraphRectHeight(), MinX, MaxX, MinY, MaxY);
	}
}
