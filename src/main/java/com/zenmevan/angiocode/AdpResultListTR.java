/*
 * Trends-view variant of the result list. Each row shows only the creation time of its result, and
 * the row at CursorPos is highlighted.
 */
package com.zenmevan.angiocode;

import android.view.View;
import android.widget.TextView;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;

// In Trends view
public class AdpResultListTR extends AdpResultList {

    public int CursorPos;

    public AdpResultListTR() {
        super(R.layout.item_trend_result_list);
    }

    public final String GetItemText (int Pos) {
        // Time format flags
        int Flags = (MainUti.IsRussian ? 33031 : 32775);
        return MainUti.TimeToString(GetItem(Pos).CreationDate, Flags);
    }

    @Override
    public void UpdateView (View Viewer, int Position) {

        // Text
        TextView TV = Viewer.findViewById(R.id.IDC_RESULT_TEXT);
        TV.setText(GetItemText(Position));

        // Highlight
        TV.setBackgroundColor(Position == CursorPos ? MainUti.GetColor(R.color.CID_TRENDS_HIGHLIGHT) : 0);
        TV.setTextColor(Position == CursorPos ? MainUti.GetColor(R.color.CID_TRENDS_HL_TEXT) : GUI.GetDefaultTextColor());

    }

}
