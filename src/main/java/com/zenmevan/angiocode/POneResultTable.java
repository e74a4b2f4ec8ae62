/*
 * Renders a test result as a two-column table, with item titles on the left and each bold,
 * coloured value followed by its units on the right. CalcTablePars measures every row's texts with
 * two inflated template cells to size the columns and row height. When that size changes, it
 * requests a layout and rebuilds the grid-line coordinates. onMeasure reports the computed size
 * and runs CalcTablePars itself only when the height is unspecified. onDraw does nothing of its
 * own until CellHeight is nonzero. TResult must be set before either method reads rows from it,
 * since neither checks it for null.
 */
package com.zenmevan.angiocode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.TDC;

public class POneResultTable extends AppCompatTextView {

    //------------------ fields ---------------------------------------------------------------------------------------------------

    public TDC dc = new TDC();
    public TestResult TResult;
    public Rect rect = new Rect();
    /**
     * Pixel widths of the title column [0] and the value-plus-units column [1]. Across calls they
     * only grow: both maxima only increase, and the fill step sets [1] to a larger value.
     */
    public int[] TableColumnWidths = new int[2];
    /**
     * Segments as x1,y1,x2,y2 quadruples: one horizontal line per row boundary, followed by three
     * vertical column lines.
     */
    public float[] GridDrawPoints;
    public int CellHeight; // высота ячейки строки
    public int MaxDesiredWidth;
    public int TableHeight;
    /**
     * LastTableWidth and LastTableHeight hold the size used for the last grid build, so unchanged
     * sizes skip both requestLayout and the rebuild.
     */
    public int LastTableWidth;
    public int LastTableHeight;
    /**
     * Inflated with no parent and never attached; used only for their paddings and text sizes and
     * as measuring templates.
     */
    public @SuppressLint("InflateParams") View TitleCellView, ValueCellView;
    public float TitleTextSize, ValueTextSize; // размеры текста для надписей и значений
    public int PaddingLeft, Padding; // для отображения имени измерения
    //------------------ events ---------------------------------------------------------------------------------------------------

    @SuppressLint("InflateParams")
    public POneResultTable(Context context, AttributeSet attrs) { super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) AngioCodeApplication.CTApplication.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TitleCellView = inflater.inflate(R.layout.one_result_cell, null, false);
        ValueCellView = inflater.inflate(R.layout.one_result_value_cell, null, false);
        PaddingLeft = TitleCellView.getPaddingLeft();
        // Horizontal slack added to every measured text width. Example: left padding 8 and right
        // padding 8 give 8+8+4 = 20.
        Padding = PaddingLeft + TitleCellView.getPaddingRight() + 4;
        TitleTextSize = ((TextView) TitleCellView).getTextSize();
        ValueTextSize = ((TextView) ValueCellView).getTextSize();
    }

    public void CalcTablePars() {
        // A row's title and its value-plus-units are measured separately, and each column keeps
        // its maximum over all rows.
        int c, n, TRItemCount = TResult.GetResultItemCount();
        Point ps, pv;
        String s;

        // Вычислим максимально необходимые размеры ячеек заголовков и подписей единиц измерения
        for (n = 0; n < TRItemCount; n++) {
            s = TResult.GetOneResultItemTitle(n);
            ps = GUI.GetTextExtent(TitleCellView, s);
            c = ps.x + Padding;
            if (TableColumnWidths[0] < c) TableColumnWidths[0] = c;
            boolean outOfRange = n >= TResult.GetResultItemCount();
            MainUti._assert_if_true(outOfRange);
            // Sizing uses PrintLongest while onDraw shows Print, and a null result entry falls
            // back to the pressure string in both places.
            pv = GUI.GetTextExtent(ValueCellView, outOfRange ? "" : TResult.ResultAtIndex(n) == null ? TResult.GetPressureString() : TResult.ResultAtIndex(n).PrintLongest());
            s = TResult.GetOneResultItemUnits(n, false);
            ps = GUI.GetTextExtent(TitleCellView, s);
            // Example: a value 40 px wide with units 30 px wide and Padding 20 needs 90 px in
            // column [1].
            c = pv.x + ps.x + Padding;
            if (TableColumnWidths[1] < c) TableColumnWidths[1] = c;
        }

        n = Math.round(TitleTextSize);
        c = Math.round(ValueTextSize);
        if (n > c) c = n;
        // Row height is the larger rounded text size plus 8 dp. Example: sizes 14.4 and 18.6 round
        // to 14 and 19, and with 8 dp = 16 px the row is 35 px.
        CellHeight = (int) (c + GUI.dpToPx(8.0F));

        MaxDesiredWidth = 0;
        for (c = 0; c < 2; c++) MaxDesiredWidth += TableColumnWidths[c];
        c = getWidth();
        // When the view is already wider than both columns, the value column takes the surplus.
        // Example: columns 120 and 90 in a 400 px view give MaxDesiredWidth 400 and column [1]
        // 280.
        if (MaxDesiredWidth < c) {
            MaxDesiredWidth = c;
            TableColumnWidths[1] = c - TableColumnWidths[0];
        }
        TableHeight = CellHeight * TRItemCount;

        // requestLayout lets onMeasure pick up the new size; the grid is rebuilt only inside this
        // branch.
        if ((MaxDesiredWidth != LastTableWidth) || (LastTableHeight != TableHeight)) {
            LastTableWidth = MaxDesiredWidth;
            LastTableHeight = TableHeight;
            requestLayout();

            // Вычисление линий сетки
            GridDrawPoints = new float[4 * (TRItemCount + 1 + 2 + 1)];
            n = 0;
            for (c = 0; c <= TRItemCount; c++) {
                GridDrawPoints[n + 0] = 0; GridDrawPoints[n + 1] = CellHeight * c;
                GridDrawPoints[n + 2] = MaxDesiredWidth; GridDrawPoints[n + 3] = CellHeight * c;
                n += 4;
            }
            c = 0;
            // Vertical lines sit at x = 0, then at column [0]'s width, then at the sum of both
            // widths.
            for (int i = 0; i <= 2; i++) {
                GridDrawPoints[n] = c; GridDrawPoints[n + 1] = 0; GridDrawPoints[n + 2] = c; GridDrawPoints[n + 3] = TableHeight;
                if (i != 2) c += TableColumnWidths[i];
                n += 4;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero CellHeight means CalcTablePars has not run, so the widths and grid are not ready
        // yet.
        if (CellHeight == 0) return;
        dc.SetCanvas(canvas);
        // rect's left and top are never assigned and stay 0, so the background covers the whole
        // view.
        rect.right = getWidth();
        rect.bottom = getHeight();
        dc.FillRect(rect, MainUti.GetColor(R.color.CID_RESULT_BACKGROUND));
        dc.DrawLines(GridDrawPoints, 0, GridDrawPoints.length, MainUti.GetColor(R.color.CID_RESULT_TAB_GRID), 1);
        String s;
        float CellY, FDescent1, FDescent2;
        int fc, n_end, offset, PrintColor, n_start = 0;

        n_end = TResult.GetResultItemCount();
        offset = PaddingLeft;

        dc._Paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        dc._Paint.setTextSize(ValueTextSize);
        // Each offset is the text size minus the paint's descent, taken once with the bold value
        // style and once with the normal title style.
        FDescent1 = ValueTextSize - dc._Paint.descent();
        dc._Paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        dc._Paint.setTextSize(TitleTextSize);
        FDescent2 = TitleTextSize - dc._Paint.descent();

        for (int n1 = n_start; n1 < n_end; n1++) {
            s = TResult.GetOneResultItemTitle(n1);
            CellY = CellHeight * n1 + FDescent2;
            // Baseline = row top + FDescent2 + (CellHeight - FDescent2)/2. Example: CellHeight 35
            // and FDescent2 11 put it 11 + 12 = 23 px below the row top.
            dc.DrawText(s, offset, Math.round(CellY + (CellHeight - FDescent2) / 2), GUI.GetDefaultTextColor(), TitleTextSize);
            // The value starts at the left padding plus the title column width.
            fc = offset + TableColumnWidths[0];
            //-------- Расчет значения -------------------------------------------------------
            dc._Paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            dc._Paint.setTextSize(ValueTextSize);
            boolean outOfRange = n1 >= TResult.GetResultItemCount();
            MainUti._assert_if_true(outOfRange);
            s = outOfRange ? "" : TResult.ResultAtIndex(n1) == null ? TResult.GetPressureString() : TResult.ResultAtIndex(n1).Print();
            Point ps = GUI.GetTextExtent(ValueCellView, s);
            CellY = CellHeight * n1 + FDescent1;
            outOfRange = n1 >= TResult.GetResultItemCount();
            MainUti._assert_if_true(outOfRange);
            if (outOfRange) PrintColor = 0;
            else {
                // A null entry or a zero colour id uses the default text colour. Otherwise the id
                // is mapped through GetColorId2White outside night theme, then resolved to a
                // colour.
                PrintColor = TResult.ResultAtIndex(n1) == null ? 0 : TResult.ResultAtIndex(n1).GetColorId();
                if (PrintColor == 0) PrintColor = GUI.GetDefaultTextColor();
                else {
                    if (!MainUti.IsAppNightTheme()) {
                        PrintColor = ScanResult.GetColorId2White(PrintColor);
                    }
                    PrintColor = MainUti.GetColor(PrintColor);
                }
            }
            dc.DrawText(s, fc, Math.round(CellY + (CellHeight - FDescent1) / 2), PrintColor, ValueTextSize);
            //-------- Расчет единиц измерения -----------------------------------------------
            fc = (int) (FDescent2 / 2 + ps.x + fc);
            s = TResult.GetOneResultItemUnits(n1, true);
            dc._Paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            dc._Paint.setTextSize(TitleTextSize);
            CellY = CellHeight * n1 + FDescent2;
            // The typeface and size set on the paint just above are the only title styling in
            // effect for this call.
            dc.DrawText(s, fc, Math.round(CellY + (CellHeight - FDescent2) / 2));
        }
    }

    @SuppressLint("SwitchIntDef") @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width starts from CalcTablePars' results: AT_MOST clamps it to the parent's size,
        // EXACTLY takes the parent's size, and UNSPECIFIED keeps the desired width.
        int w = MaxDesiredWidth;
        int h = TableHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                w  = Math.min(w, widthSize);
                break;
            case MeasureSpec.EXACTLY:
                w = widthSize;
                break;
            case MeasureSpec.UNSPECIFIED:
        }
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                h  = Math.min(h, heightSize);
                break;
            case MeasureSpec.EXACTLY:
                h = heightSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                // With an unspecified height, the table is measured here first, so TableHeight is
                // current before it is reported.
                CalcTablePars();
                h = TableHeight;
        }
        setMeasuredDimension(w, h);
    }
}
