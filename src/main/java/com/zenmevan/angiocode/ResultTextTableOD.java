/*
 * Measures the result table by laying the text of every result of every test into a cell view
 * inflated from the cell layout. Rebuild takes the column count from the first test, keeps the
 * widest text per column and the tallest text overall, then derives the cell height and the sum of
 * column widths. A null or empty profile leaves these sizes at zero and the column array as it
 * was.
 */
package com.zenmevan.angiocode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Arrays;

import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.GUI;

/**
 * Measures result-table columns from each item's text (name and value), as PResultTable draws it
 * in a result cell.
 */
public class ResultTextTableOD
{
    /**
     * Left padding of the cell view, and its horizontal padding plus 4 pixels, which is added to
     * each measured extent.
     */
    public int PaddingLeft, Padding;
    public int MaxDesiredWidth, CellHeight, TextHeight, LastTableWidth;
    public int[] TableColumnWidths, ResultColumnWidths;
    public int NumColumns;
    public float[] GridDrawPoints;
    /**
     * Inflated without a parent and used only as the measuring template for GUI.GetTextExtent.
     */
    @SuppressLint("InflateParams")
    public View CellView=((LayoutInflater) BaseApplication.ThisApplication.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.result_list_cell, null, false);
    public Point ExtentPoint;
    public int TableHeight;

    public ResultTextTableOD()
    {
        PaddingLeft=CellView.getPaddingLeft();
        Padding=PaddingLeft+CellView.getPaddingRight()+4;
        ExtentPoint=new Point(0, 0);
    }

    public void Rebuild(UserProfile up)
    {
        MaxDesiredWidth=0;
        CellHeight=TextHeight=0;
        LastTableWidth=-1;
        if ((up==null) || (up.TestResults.isEmpty())) return;
        int tc=up.TestResults.get(0).GetResultItemCount();
        // The array is reused and zeroed when its length already matches; otherwise a fresh one is
        // made.
        if (ResultColumnWidths==null || ResultColumnWidths.length!=tc) ResultColumnWidths=new int[tc];
        else Arrays.fill(ResultColumnWidths, 0, ResultColumnWidths.length, 0);
        up.TestResults.Iterate((p, index) ->
        {
            for (int i=0; i<tc; i++)
            {
                // A null result at an index is measured by the test's pressure string instead;
                // results hidden from details are skipped and leave ExtentPoint null.
                ExtentPoint=(p.ResultAtIndex(i)==null || p.ResultAtIndex(i).DisplayInDetails)?
                    GUI.GetTextExtent(CellView, p.ResultAtIndex(i)==null ? p.GetPressureString() : p.ResultAtIndex(i).toString()) : null;
                if (ExtentPoint!=null)
                {
                    int w=ExtentPoint.x+Padding;
                    // Height adds the same horizontal padding sum.
                    int h=ExtentPoint.y+Padding;
                    if (TextHeight<h) TextHeight=h;
                    if (ResultColumnWidths[i]<w) ResultColumnWidths[i]=w;
                }
            }
        });
        // Adds 8 dp of spacing; the columns are then summed, e.g. widths of 40 and 55 pixels give
        // MaxDesiredWidth 95.
        CellHeight=TextHeight+Math.round(GUI.dpToPx(8));
        for (int w : ResultColumnWidths) MaxDesiredWidth+=w;
    }


}
