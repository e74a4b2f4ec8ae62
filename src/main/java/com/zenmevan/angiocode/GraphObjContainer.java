/*
 * Holds GraphObject items; draws only those off the bottom layer, and finds the first item with a
 * given type and priority, returning null if none matches.
 */
package com.zenmevan.angiocode;

import android.graphics.Canvas;

import ru.zenmevan.vk.mainuti.PSContainer;

public class GraphObjContainer extends PSContainer<GraphObject> {
    public void DrawLive(Canvas cnv) { //Draws the objects that are not on the bottom layer.
        for (GraphObject obj : this) {
            if (!obj.BottomLayer)
                obj.Draw(cnv);
        }
    }

    public GraphObject FindObject(int iType, int iPriority) {
        for (GraphObject obj : this) {
            if (obj.Type == iType && obj.Priority == iPriority)
                return obj;
        }
        return null;
    }
}
