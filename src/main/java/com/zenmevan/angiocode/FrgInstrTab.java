/*
 * Base class for instruction pages shown in a pager that is owned by a parent fragment. The parent
 * must assign Pager before any button is tapped, because every button handler reads it. The middle
 * toolbar button moves forward a page. The right toolbar button (Back) and the Skip button are
 * wired only when the matching constructor flags are true. Results go to the parent through
 * OnResult: 10 for finishing or skipping, 2 for leaving from the first page.
 */
package com.zenmevan.angiocode;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;

@SuppressLint("ValidFragment")
public class FrgInstrTab extends ACFragment {
    public boolean HasBack;
    public ViewPager Pager;
    public boolean HasSkip;

    @SuppressWarnings("SameParameterValue")
    public @SuppressLint("ValidFragment") FrgInstrTab(int LayoutId, boolean hasBack, boolean hasSkip) {
        super(LayoutId, 16);
        HasBack = hasBack;
        HasSkip = hasSkip;
    }

    /**
     * Also reached from the parent's back-key handling. On page index 2 it moves to index 1; on
     * index 0 it cancels and reports 2.
     */
    public void CmBack() {
        int Cur = Pager.getCurrentItem();
        if (Cur != 0)
            Pager.setCurrentItem(Cur - 1);
        else {
            CmCancel();
            // back from the first page leaves the instructions
            ((ACFragment) getParentFragment()).OnResult(2);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SetOnClick(R.id.BTN_TB_MIDDLE, new GUI.SimpleOnClickListener() {
            @Override
            public void OnClick() {
                // With four pages, index 2 gives 3 < 4 and moves to index 3; index 3 gives 4 < 4,
                // which is false, so 10 is reported.
                int Cur = Pager.getCurrentItem();
                // Advances while a next page exists. Otherwise it reports 10 to the parent, the
                // same result as Skip.
                if (Cur + 1 < Pager.getAdapter().getCount())
                    Pager.setCurrentItem(Cur + 1);
                else
                    ((ACFragment) getParentFragment()).OnResult(10);
            }
        });
        // Back is bound to the right toolbar button only for pages built with hasBack set.
        if (HasBack)
            SetOnClick(R.id.BTN_TB_RIGHT, new GUI.SimpleOnClickListener() {
                @Override
                public void OnClick() {
                    CmBack();
                }
            });
        if (HasSkip)
            SetOnClick(R.id.BTN_SKIP, new GUI.SimpleOnClickListener() {
                @Override
                public void OnClick() {
                    ((ACFragment) getParentFragment()).OnResult(10);
                }
            });
    }

}
