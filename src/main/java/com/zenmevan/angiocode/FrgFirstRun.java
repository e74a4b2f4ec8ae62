/*
 * Runs a two-step first-start wizard whose progress is kept in MainActivity.FirstRunStep.
 * onViewCreated wires both step buttons, turns off the navigation menu, puts a help button on the
 * left of the toolbar and then calls OnCustomEvent(10001) so the buttons match the stored step.
 * Step 1 opens settings; when that returns 1, the step is set to 1 and event 10001 is sent to
 * refresh this screen. Step 2 opens the user editor, and a result of 1 there closes this fragment
 * through CmOk.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.FragmentResult;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;

public class FrgFirstRun extends ACFragment
{
    @SuppressWarnings("unused")
    public FrgFirstRun()
    {
        super(R.layout.frg_first_run, 1);
    }

    @Override
    public void OnCustomEvent(int EventId, int p1, int p2)
    {
        // Only event 10001 is handled; any other id is ignored.
        switch(EventId) {
            case 10001:     // update state
                SetMainTitle(R.string.MSG_FIRST_RUN);
                // Step 0 leaves only step 1 usable. Step 1 disables step 1, labels it done and
                // enables step 2. Any other value leaves the buttons unchanged.
                switch (MainActivity.FirstRunStep.get_int())
                {
                    case 0:
                        DisableChild(R.id.IDC_STEP2);
                        break;
                    case 1:
                        DisableChild(R.id.IDC_STEP1);
                        SetChildText(R.id.IDC_STEP1, R.string.MSG_DONE);
                        GUI._EnableChild(FrgFirstRun.this, R.id.IDC_STEP2, true);
                        break;
                }
                break;
        }
    }

    @Override
    public void LeftButtonClicked() {
        // The left toolbar button is set up as a help button in onViewCreated, so this opens the
        // quickstart help page.
        MainActivity.ActMain.ShowHelp("quickstart.htm");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GUI.Set3DButton(findViewById(R.id.IDC_STEP1), R.drawable.bk_green_button_enabled, R.drawable.bk_green_button_pressed);
        GUI.Set3DButton(findViewById(R.id.IDC_STEP2), R.drawable.bk_green_button_enabled, R.drawable.bk_green_button_pressed);
        SetOnClick(R.id.IDC_STEP1,new GUI.SimpleOnClickListener() {
            @Override
            public void OnClick() {
                MainActivity.IsMemoryCardValid(true);
                MainActivity.ActMain.UnselectAllResults();
                MainActivity.ActMain.SetFragment(new FrgSettings(), false, R.id.IDC_SETTINGS, new FragmentResult() {
                    @Override
                    public void OnResult(int Result) {
                        // Confirmed settings complete step 1; EVT_FIRST_RUN enables step 2.
                        if (Result == 1) {
                            MainActivity.FirstRunStep.set(1);
                            EvHandler.Send_OnCustomEvent(10001, 0, 0);
                        }
                    }
                });
            }
        });
        SetOnClick(R.id.IDC_STEP2, new GUI.SimpleOnClickListener() {
            @Override
            public void OnClick() {
                MainActivity.ActMain.CmEditUser(null,new FragmentResult() {
                    @Override
                    public void OnResult(int Result) {
                        if (Result == 1)
                            FrgFirstRun.this.CmOk();
                    }
                });
            }
        });
        // Runs the welcome text from the layout through MainUti.Rstring and puts the result back
        // into the same view.
        SetChildText(R.id.MSG_WELCOME, MainUti.Rstring(GetChildText(R.id.MSG_WELCOME)));
        MainActivity.ActMain.EnableNavigationMenu(false);
        SetMainSubtitle(null);
        MainActivity.ActMain.SetToolbarButton(R.id.BTN_TB_LEFT,true,R.drawable.ic_help,0,R.string.MSG_HELP);
        // Called directly rather than through EvHandler so that the buttons are correct as soon as
        // the view exists. For example, a stored step of 1 brings the screen up with step 2
        // already enabled.
        OnCustomEvent(10001,0,0);
    }

}
