/*
 * RecyclerView adapter over the current user's test results. For each row it binds a quality
 * diagram, the date, an optional comment, a value table and a selection checkmark. The diagram and
 * the table are shown or hidden by main-activity settings. Items are read from the current user's
 * list at bind time.
 */
package com.zenmevan.angiocode;

import android.view.View;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.RecyclerViewAdapter;

public class AdpResultList extends RecyclerViewAdapter {

    /**
     * When true, rows whose result has CheckedInList set display the checkmark.
     */
    public boolean SelectMode;

    public AdpResultList (int LayoutId) {
        super(LayoutId);
    }

    // Returns item at position or null
    public TestResult GetItem (int Pos) {
        // Returns null when no user is current, the user has no result list, or Pos is outside
        // that list.
        return (MainActivity.CurUser != null &&
                MainActivity.CurUser.TestResults != null &&
                MainActivity.CurUser.TestResults.IsValidIndex(Pos)
                ? MainActivity.CurUser.TestResults.ThisList.get(Pos)
                : null);
    }

    @Override
    public void UpdateView (View Viewer, int Position) {
        TestResult TR = GetItem(Position);
        // A position without a result leaves the row unchanged.
        if (TR == null)
            return;
        // Diagram
        GUI._ShowChildren(Viewer, MainActivity.ShowColorDiagrams.get() ? View.VISIBLE : View.GONE, R.id.IDC_QUAL_SIGN);
        // The diagram is bound and redrawn only while it is visible.
        if (MainActivity.ShowColorDiagrams.get()) {
            PQualityDiagram PQW = Viewer.findViewById(R.id.IDC_QUAL_SIGN_IMG);
            PQW.TResult = TR;
            PQW.invalidate();
        }
        // Date
        GUI._SetChildText(Viewer, R.id.IDC_RESULT_TEXT, TR.GetResultDateString());
        // Result comment
        GUI._ShowChildren(Viewer, TR.UserComment.isEmpty() ? View.GONE : View.VISIBLE, R.id.IDC_COMMENT);
        // Newlines are replaced with spaces before the comment is tinted with the accent color.
        if (!TR.UserComment.isEmpty())
            GUI._SetChildText(Viewer, R.id.IDC_COMMENT, MainUti.ColorStringCid(R.color.colorAccent, "%s", TR.UserComment.replace('\n', ' ')));

        // Result table
        PResultTable RT = Viewer.findViewById(R.id.IDC_RESULT_TABLE);
        RT.TResult = TR;
        RT.setVisibility(MainActivity.ShowResultValues.get() ? View.VISIBLE : View.GONE);
        // The table always receives the result but is redrawn only when values are shown.
        if (MainActivity.ShowResultValues.get())
            RT.invalidate();
        // Checkmark
        Viewer.findViewById(R.id.IDC_CHECKMARK).setVisibility(SelectMode && TR.CheckedInList ? View.VISIBLE : View.GONE);

    }

    @Override
    public int getItemCount () {
        // Returns 0 when no user is current.
        return (MainActivity.CurUser != null ? MainActivity.CurUser.TestResults.size() : 0);
    }

}
