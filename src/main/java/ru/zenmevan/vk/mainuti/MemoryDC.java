/*
 * Draws off screen: a TDC backed by a new ARGB_8888 bitmap that a Canvas wraps, with MyRect set to
 * the bitmap's bounds.
 */
package ru.zenmevan.vk.mainuti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class MemoryDC extends TDC
{
	public MemoryDC(int width, int height){
		_Bitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		_Canvas=new Canvas(_Bitmap);
		MyRect.right=width;
		MyRect.bottom=height;
	}
	public Bitmap _Bitmap;
	public final Rect MyRect=new Rect();
	/**
	 * Only shows an error toast; the canvas bound to the bitmap stays in place.
	 */
	@Override public void SetCanvas(Canvas dc){
		MainUti.ErrorToast(true, "MemoryDC::SetCanvas() called");
	}
	@Override public String toString(){
		return MainUti.fsstr("%dx%d, %s", _Bitmap.getWidth(), _Bitmap.getHeight(), super.toString());
	}
};
