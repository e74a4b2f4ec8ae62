/*
 * ConstraintLayout that replaces its own drawing with a GroupBox built from the same XML
 * attributes, passing itself and the canvas to GroupBox.Draw.
 */
package ru.zenmevan.vk.mainuti;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class PConstraintLayout extends ConstraintLayout {
    public GroupBox Box;

    public PConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Box = new GroupBox(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Box.Draw(this, canvas);
    }
}
