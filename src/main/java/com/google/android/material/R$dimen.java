package com.google.android.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.WithHint;

/**
 * Attribute id arrays. A TypedArray obtained with one of these is indexed by position in that
 * array, so entries must keep their order.
 */
public class R$dimen {
    /**
     * Prefers a Context lookup of the referenced resource. Falls back to the TypedArray's own
     * value when the attribute is absent, has resource id 0, or the lookup returns null.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray typedArray, int i) {
        ColorStateList colorStateList = null;
        if (typedArray.hasValue(i)) {
            int resourceId = typedArray.getResourceId(i, 0);
            if (resourceId != 0) {
                colorStateList = context.getColorStateList(resourceId);
            }
            if (colorStateList != null) {
                return colorStateList;
            }
        }
        return typedArray.getColorStateList(i);
    }


    /**
     * Same fallback order as getColorStateList, but the referenced drawable is loaded through
     * AppCompatResources.
     */
    public static Drawable getDrawable(Context context, TypedArray typedArray, int i) {
        Drawable drawable = null;
        if (typedArray.hasValue(i)) {
            int resourceId = typedArray.getResourceId(i, 0);
            if (resourceId != 0) {
                drawable = AppCompatResources.getDrawable(context, resourceId);
            }
            if (drawable != null) {
                return drawable;
            }
        }
        return typedArray.getDrawable(i);
    }

    /**
     * Fills a missing hint from the nearest WithHint ancestor. A null connection or an already set
     * hint is returned untouched.
     */
    public static InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo editorInfo, View view) {
        if (inputConnection == null || editorInfo.hintText != null) {
            return inputConnection;
        }
        // Stops at the first parent that is not a View, which is the top of the view hierarchy.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof WithHint) {
                editorInfo.hintText = ((WithHint) parent).getHint();
                return inputConnection;
            }
        }
        return inputConnection;
    }
}
