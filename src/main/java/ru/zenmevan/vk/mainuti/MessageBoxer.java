/*
 * Shows an AlertDialog whose title, icon, buttons and cancelability come from a bit-flag word, and
 * reports the pressed button to overridable hooks. Build creates Builder, takes the first
 * MsgBoxButtonDescrs entry whose flag bits are all set, then creates and shows the dialog and
 * stores it in Dialog. The Set*Text methods write to Builder until Dialog exists and to the dialog
 * afterwards. Subclasses extend it through PreSetup, PostSetup, OnResult, OnPositiveResult,
 * OnDismiss and OnCheckboxClicked.
 */
package ru.zenmevan.vk.mainuti;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.zenmevan.angiocode.R;

public class MessageBoxer implements DialogInterface.OnClickListener, View.OnClickListener, DlgInterface {
    /**
     * Each entry maps one flag bit to up to three button labels and the values onClick reports;
     * the first match wins, so flags 1|16 give the single OK set, not Yes/No.
     */
    public static final ButtonDescr[] MsgBoxButtonDescrs = {
            new ButtonDescr(1, android.R.string.ok, 1, 0, 0, 0, 0),
            new ButtonDescr(2, android.R.string.ok, 1, R.string.MSG_CANCEL, 2, 0, 0),
            new ButtonDescr(16, R.string.MSG_YES, 6, R.string.MSG_NO, 7, 0, 0),
            new ButtonDescr(8192, android.R.string.ok, 1, 0, 0, R.string.MSG_HELP, 9),
            new ButtonDescr(16384, android.R.string.ok, 1, R.string.MSG_CANCEL, 2, R.string.MSG_HELP, 9),
            new ButtonDescr(32768, R.string.MSG_YES, 6, R.string.MSG_NO, 7, R.string.MSG_HELP, 9)
    };

    public int LayoutId;
    public ButtonDescr ButtonDescriptor;
    public AlertDialog Dialog;
    public CheckBox Checkbox;
    public AlertDialog.Builder Builder;
    public Bundle Arguments;

    public MessageBoxer(int layoutId) {
        LayoutId = layoutId;
    }

    public MessageBoxer() {
    }

    /**
     * Presses other than neutral cancel the dialog; then the keyboard is hidden, OnResult gets the
     * value, OnPositiveResult runs only for the positive button, and OnDismiss runs last.
     */
    @Override
    public void onClick(DialogInterface d, int which) {
        // Values come from ButtonDescriptor: positive gives Btn1RetVal, negative Btn2RetVal. The
        // neutral button gives 9, also when only the Help flag added it and no entry matched.
        int result;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                result = ButtonDescriptor.Btn1RetVal;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                result = ButtonDescriptor.Btn2RetVal;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                result = 9;
                break;
            default:
                result = 2;
                break;
        }
        if (which == DialogInterface.BUTTON_NEUTRAL) result = 9;
        else d.cancel();
        GUI.ShowKeyboard(false);
        OnResult(result);
        if (which == DialogInterface.BUTTON_POSITIVE) OnPositiveResult();
        OnDismiss();
    }

    public void OnResult(int result) {
    }

    public void OnPositiveResult() {
    }

    public void OnCheckboxClicked(boolean isChecked) {
    }

    /**
     * Casts the view to CheckBox, so this listener must only be attached to CheckBox views.
     */
    @Override
    public void onClick(View v) {
        OnCheckboxClicked(((CheckBox) v).isChecked());
    }

    public void OnDismiss() {
    }

    /**
     * Builder is only assigned in Build, so these setters need Build to have started, for example
     * from PreSetup.
     */
    public void SetNegativeButtonText(int resid) {
        if (Dialog != null) {
            Dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MainUti.Rstring(resid), this);
        } else {
            Builder.setNegativeButton(resid, this);
        }
    }

    public void SetNeutralButtonText(int resid) {
        if (Dialog != null) {
            Dialog.setButton(DialogInterface.BUTTON_NEUTRAL, MainUti.Rstring(resid), this);
        } else {
            Builder.setNeutralButton(resid, this);
        }
    }

    public void SetPositiveButtonText(int resid) {
        if (Dialog != null) {
            Dialog.setButton(DialogInterface.BUTTON_POSITIVE, MainUti.Rstring(resid), this);
        } else {
            Builder.setPositiveButton(resid, this);
        }
    }

    public void SetText(CharSequence s) {
        if (Dialog != null) {
            Dialog.setMessage(s);
        } else {
            Builder.setMessage(s);
        }
    }

    public void PreSetup() {
    }

    public void PostSetup() {
    }

    /**
     * 0x800 drops the "[app name] " prefix; 0x40, 0x100, 0x200 and 0x80 pick the error, warning,
     * information and question icon and title color; 0x400 makes the dialog not cancelable; 0x1000
     * adds Help; the bits in MsgBoxButtonDescrs pick the button set.
     */
    public void Build(Context context, int flags, String title, String fmt, Object... args) {
        Builder = new AlertDialog.Builder(context);
        ColorString content = new ColorString();
        if ((flags & 0x800) == 0)
            content.Append(R.color.CID_MB_APP_NAME, "[%s] ", MainUti.ShortAppName);
        int cidTitle = R.color.CID_DEFAULT_TEXT;
        if (fmt != null) SetText(MainUti.fsstr(fmt, args));
        int iconResId = 0;
        // The checks run in this order and each overwrites the last, so with 0x40 and 0x80 both
        // set the question icon and color win.
        if ((flags & 0x40) != 0) {
            iconResId = R.drawable.ic_error;
            cidTitle = R.color.CID_MB_ERROR;
        }
        if ((flags & 0x100) != 0) {
            iconResId = R.drawable.ic_warning;
            cidTitle = R.color.CID_MB_WARNING;
        }
        if ((flags & 0x200) != 0) {
            iconResId = R.drawable.ic_information;
            cidTitle = R.color.CID_MB_INFO;
        }
        if ((flags & 0x80) != 0) {
            iconResId = R.drawable.ic_help;
            cidTitle = R.color.CID_MB_QUESTION;
        }
        Builder.setTitle(content.Append(cidTitle, title));
        if (iconResId != 0) Builder.setIcon(iconResId);
        int notCancelable = (flags & 0x400);
        if (notCancelable != 0) Builder.setCancelable(false);
        // первый набор кнопок, все флаги которого заданы
        for (ButtonDescr bd : MsgBoxButtonDescrs) {
            if ((flags & bd.Flags) != bd.Flags) continue;
            if (bd.Btn1ResId != 0) SetPositiveButtonText(bd.Btn1ResId);
            if (bd.Btn2ResId != 0) SetNegativeButtonText(bd.Btn2ResId);
            if (bd.Btn3ResId != 0) SetNeutralButtonText(bd.Btn3ResId);
            ButtonDescriptor = bd;
            break;
        }
        // Help is added after the table scan, so flags 2|0x1000 show OK, Cancel and Help.
        if ((flags & 0x1000) != 0) SetNeutralButtonText(R.string.MSG_HELP);
        if (ButtonDescriptor != null && notCancelable == 0)
            Builder.setOnCancelListener(dialog -> GUI.ShowKeyboard(false));
        // Inflated from MainUti.AppContext, not from context, and without a parent.
        if (LayoutId != 0)
            Builder.setView(LayoutInflater.from(MainUti.AppContext).inflate(LayoutId, null, false));
        // PreSetup sees a configured Builder and no Dialog; PostSetup runs after show, when Set*
        // calls update the visible dialog.
        PreSetup();
        AlertDialog dialog = Builder.create();
        dialog.show();
        Dialog = dialog;
        PostSetup();
    }

    @Override
    public Activity GetActivity() {
        return MainUti.TopActivity;
    }

    @Override
    public Bundle GetArguments() {
        if (Arguments == null) Arguments = new Bundle();
        return Arguments;
    }

    @Override
    public View GetRootView() {
        return null;
    }

    @Override
    public SIFragment GetSIObject() {
        return null;
    }

    @Override
    public Object GetIObject() {
        // Null until Build has shown the dialog.
        return Dialog;
    }

    /**
     * A ResId of 0 leaves that button out.
     */
    public static class ButtonDescr {
        public final int Flags;
        public final int Btn1ResId;
        public final int Btn2ResId;
        public final int Btn3ResId;
        public final int Btn1RetVal;
        public final int Btn2RetVal;
        public final int Btn3RetVal;

        public ButtonDescr(int flags, int btn1ResId, int btn1RetVal, int btn2ResId, int btn2RetVal, int btn3ResId, int btn3RetVal) {
            Flags = flags;
            Btn1ResId = btn1ResId;
            Btn2ResId = btn2ResId;
            Btn3ResId = btn3ResId;
            Btn1RetVal = btn1RetVal;
            Btn2RetVal = btn2RetVal;
            Btn3RetVal = btn3RetVal;
        }
    }
}
