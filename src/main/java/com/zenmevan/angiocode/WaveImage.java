/*
 * A byte buffer of wave data tagged with a color and two T values; it takes the given buffer's
 * data and size when one is passed.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.vectors.PByteBuffer;

public class WaveImage extends PByteBuffer
{
	public int Color;
	public int T1, T2;

	public WaveImage(int _Color, PByteBuffer IPBB, int _T1, int _T2)
	{
		Color = _Color;
		T1 = _T1;
		T2 = _T2;
		Size = 0;
		if(IPBB != null)
			SetData(IPBB.Data, IPBB.Size);
	}

}
