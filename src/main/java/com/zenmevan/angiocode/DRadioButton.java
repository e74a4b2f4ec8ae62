/*
 * Adds two public fields, IdString and a ColorString Text, to a compat radio button created
 * without attributes.
 */
package com.zenmevan.angiocode;

import android.content.Context;

import androidx.appcompat.widget.AppCompatRadioButton;

import ru.zenmevan.vk.mainuti.ColorString;

public class DRadioButton extends AppCompatRadioButton {
    public String IdString;
    public ColorString Text;
    public DRadioButton(Context context) {
            super(context, null);
    }
}
