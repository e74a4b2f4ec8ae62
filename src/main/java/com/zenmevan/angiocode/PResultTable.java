/*
 * Draws the current test result as a grid of text cells and works out the grid layout while the
 * view is measured. onMeasure sets the width from the spec. When the height is unspecified it
 * rebuilds the main activity's shared ResultTextTableOD, picks how many columns fit, widens the
 * columns to fill the width and stores the row and column lines in GridDrawPoints. onDraw reads
 * that same shared table, draws the lines, then writes the items row by row, with item x in column
 * x % NumColumns. So measurement must have filled the table before any text appears.
 */
package com.zenmevan.angiocode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.TDC;

public class PResultTable extends View {
    public PResultTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Result whose items fill the cells; both onDraw and onMeasure read it, and onMeasure lays out
     * no table while it is null.
     */
    public TestResult TResult;

//====================  Overrides  ====================

    public TDC dc = new TDC();

    //=== Draw ===========================
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The layout lives in the activity's shared table, not in this view, so the values set by
        // onMeasure are what gets drawn here.
        ResultTextTableOD RTextTable = MainActivity.ActMain.RTextTable;
        // Nothing is drawn until text metrics exist and onMeasure has built the grid lines; until
        // then the view keeps what the superclass drew.
        if (RTextTable.TextHeight == 0) return;
        if (RTextTable.GridDrawPoints == null) return;

        // The drawing helper is pointed at this frame's canvas on each draw; rect keeps left and
        // top at 0, so the fill covers the whole view.
        dc.SetCanvas(canvas);
        rect.right = getWidth();
        rect.bottom = getHeight();
        dc.FillRect(rect, MainUti.GetColor(R.color.CID_RESULT_BACKGROUND));

        // GridDrawPoints holds four floats per line (x0, y0, x1, y1), so passing its full length
        // draws every row and column line, 1 pixel wide.
        dc.DrawLines(RTextTable.GridDrawPoints, 0, RTextTable.GridDrawPoints.length,
                MainUti.GetColor(R.color.CID_RESULT_TAB_GRID), 1);
        dc.SetTextSize(((TextView) RTextTable.CellView).getTextSize(), true);
        int ResultItemCount = TResult.GetResultItemCount();
        int DrawColIdx = 0;
        int DrawRowIdx = 0;
        int DrawX = RTextTable.PaddingLeft;
        // This is the text baseline inside a box TextHeight tall; the y below adds half of the
        // leftover cell height to centre it. For example, TextHeight 20, descent 4 and CellHeight
        // 30 give DrawY 16 and baselines 16 + 7 = 23 for row 0 and 53 for row 1.
        float DrawY = RTextTable.TextHeight - dc._Paint.descent();
        for (int x = 0; x < ResultItemCount; ++x) {
            MainUti._assert_if_true(x >= TResult.GetResultItemCount());
            // Item 0 is replaced by the pressure reading when UsePressure is set.
            String str = (x >= TResult.GetResultItemCount()) ? "" :
                    ((x == 0) && AngioCodeApplication.UsePressure) ? TResult.GetPressureString()
                            : TResult.ResultAtIndex(x).toString();

            //text color: default when no color id, day theme uses the "white" variant of the color
            int TextColor;
            MainUti._assert_if_true(x > TResult.GetResultItemCount());
            if (x > TResult.GetResultItemCount())
                TextColor = 0;
            else if ((x == 0) && AngioCodeApplication.UsePressure)
                TextColor = ((TResult.SysP == 0) || (TResult.DiaP == 0)) ?
                        MainUti.GetColor(R.color.CID_R_NC)
                        :
                        GUI.GetDefaultTextColor();
            else {
                // A result item returns 0 here when it has no color of its own, and then takes the
                // default text color.
                int ColorId = TResult.ResultAtIndex(x).GetColorId();
                if (ColorId == 0)
                    TextColor = GUI.GetDefaultTextColor();
                else {
                    if (!MainUti.IsAppNightTheme())
                        ColorId = ScanResult.GetColorId2White(ColorId);
                    TextColor = MainUti.GetColor(ColorId);
                }
            }

            dc.DrawText(str, DrawX, Math.round(DrawY + (RTextTable.CellHeight - DrawY) / 2 + DrawRowIdx * RTextTable.CellHeight),
                    TextColor,
                    0);
            // X moves on by the width of the column just filled. After the last column the index
            // becomes -1 and the increment below brings it to 0, while the row moves down, so
            // cells fill left to right, then top to bottom.
            DrawX += RTextTable.TableColumnWidths[DrawColIdx];
            if (DrawColIdx == RTextTable.NumColumns - 1) {
                DrawRowIdx++;
                DrawColIdx = -1;
                DrawX = RTextTable.PaddingLeft;
            }
            DrawColIdx++;
        }
    }

    //=== Measure ===========================
    public Rect rect = new Rect();

    @SuppressLint("SwitchIntDef")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired width is the widest layout the table reports, and the desired height is a
        // single text line; only the unspecified height branch computes the full table height.
        ResultTextTableOD RTextTable = MainActivity.ActMain.RTextTable;
        int desiredWidth = RTextTable.MaxDesiredWidth;
        int desiredHeight = RTextTable.TextHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;

        //Measure Width
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                width = widthSize; break;
            case MeasureSpec.AT_MOST:
                width = Math.min(desiredWidth, widthSize); break;
            // UNSPECIFIED takes the desired width, so the width is already final when the table
            // layout below compares against it and uses it.
            default: //MeasureSpec.UNSPECIFIED:
                width = desiredWidth; break;
        }

        //Measure Height
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = heightSize; break;
            // AT_MOST caps the height at one text line, and no table layout is done in that case.
            case MeasureSpec.AT_MOST:
                height = Math.min(desiredHeight, heightSize); break;
            default: //MeasureSpec.UNSPECIFIED:
                // Rebuild runs first. The column layout is then redone only when width differs
                // from LastTableWidth, so a repeat measure at the same width keeps the existing
                // columns and grid.
                MainActivity.ActMain.RTextTable.Rebuild(MainActivity.CurUser);
                if (TResult != null) {

                    ResultTextTableOD RTextTable1 = MainActivity.ActMain.RTextTable;
                    if (RTextTable1.LastTableWidth != width) {

                        //=== Create Table ===========================
                        RTextTable1.LastTableWidth = width;
                        int ResultItemCount = TResult.GetResultItemCount();
                        //Find number of columns to fit width
                        int Filled = 0;
                        // Finds the largest column count for which the table, each column as
                        // wide as its widest item (item x in column x % cols), is narrower than
                        // the width. At least one column is kept even if a single item is too
                        // wide. For example, widths {40,60,50} in 120 give 2 columns, because 2
                        // columns need 50 + 60 = 110 and 3 need 150.
                        for (int cols = 1; cols <= ResultItemCount; ++cols) {
                            //sum of the widths of the columns
                            int MaxColWidth = 0;
                            for (int start = 0; start < cols; ++start) {

                                // ColWidth is the widest item that would land in column start,
                                // visiting items start, start + cols, start + 2 * cols and so on.
                                int ColWidth = 0;
                                for (int i = start; i < ResultItemCount; i += cols)
                                    ColWidth = Math.max(ColWidth, RTextTable1.ResultColumnWidths[i]);
                                MaxColWidth += ColWidth;
                            }

                            if (MaxColWidth < width)
                                Filled = cols;
                            else {
                                Filled = (cols > 1) ? cols - 1 : 1;
                                break;
                            }
                        }
                        RTextTable1.NumColumns = Filled;
                        // NumColumns is 0 only when there are no items, since the fitting loop
                        // then never runs; in that case the grid and TableHeight keep their
                        // earlier values.
                        if (RTextTable1.NumColumns != 0) {
                            // Rows round up: 7 items in 3 columns give 7 / 3 = 2, plus one for the
                            // remainder, so 3 rows, the last holding one item.
                            int NumRows = ResultItemCount / RTextTable1.NumColumns;
                            if (ResultItemCount % RTextTable1.NumColumns != 0)
                                NumRows++;
                            // Each column is as wide as the widest item placed in it, which
                            // matches what the fitting loop summed for the chosen count.
                            RTextTable1.TableColumnWidths = new int[RTextTable1.NumColumns];

                            for (int x = 0; x < ResultItemCount; ++x) {
                                int ColIdx = x % RTextTable1.NumColumns;
                                if (RTextTable1.ResultColumnWidths[x] > RTextTable1.TableColumnWidths[ColIdx])
                                    RTextTable1.TableColumnWidths[ColIdx] = RTextTable1.ResultColumnWidths[x];
                            }

                            int TotalRealWidth = 0;
                            for (int colw : RTextTable1.TableColumnWidths)
                                TotalRealWidth += colw;
                            // The leftover width is shared equally, and integer division drops the
                            // remainder. With width 120 and columns 50 and 60, SpareWidth is 5,
                            // the columns become 55 and 65, and TableWidth is 120.
                            int SpareWidth = (width - TotalRealWidth) / RTextTable1.NumColumns;
                            int TableWidth = 0;
                            for (int x = 0; x < RTextTable1.TableColumnWidths.length; ++x) {
                                RTextTable1.TableColumnWidths[x] = RTextTable1.TableColumnWidths[x] + SpareWidth;
                                TableWidth += RTextTable1.TableColumnWidths[x];
                            }

                            RTextTable1.TableHeight = RTextTable1.CellHeight * NumRows;

                            // One line per row edge and one per column edge, four floats each: 3
                            // rows and 2 columns give 4 + 3 lines, which is 28 floats.
                            RTextTable1.GridDrawPoints = new float[4 * (NumRows + 1 + RTextTable1.NumColumns + 1)];
                            int GridIdx = 0;
                            int StartX = 0;
                            int StartY = 0;
                            // Horizontal lines run from x 0 to TableWidth at each multiple of
                            // CellHeight, top and bottom edges included.
                            for (int row = 0; row <= NumRows; ++row) {
                                RTextTable1.GridDrawPoints[GridIdx + 0] = StartX;
                                RTextTable1.GridDrawPoints[GridIdx + 1] = StartY + RTextTable1.CellHeight * row;
                                RTextTable1.GridDrawPoints[GridIdx + 2] = TableWidth;
                                RTextTable1.GridDrawPoints[GridIdx + 3] = StartY + RTextTable1.CellHeight * row;
                                GridIdx += 4;
                            }
                            // Vertical lines run from the top down to TableHeight. StartX adds up
                            // the column widths, and the last line sits at TableWidth without
                            // reading past the end of the width array.
                            for (int col = 0; col <= RTextTable1.NumColumns; ++col) {
                                RTextTable1.GridDrawPoints[GridIdx + 0] = StartX;
                                RTextTable1.GridDrawPoints[GridIdx + 1] = StartY;
                                RTextTable1.GridDrawPoints[GridIdx + 2] = StartX;
                                RTextTable1.GridDrawPoints[GridIdx + 3] = StartY + RTextTable1.TableHeight;
                                if (col != RTextTable1.NumColumns)
                                    StartX += RTextTable1.TableColumnWidths[col];
                                GridIdx += 4;
                            }
                        }
                    }
                }
                // The height is TableHeight whether or not the layout was redone, and also when
                // TResult is null.
                height = MainActivity.ActMain.RTextTable.TableHeight;
                break;
        }
        setMeasuredDimension(width, height);
    }
}
