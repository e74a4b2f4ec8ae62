/*
 * Holds one snapshot of a test reply: status words, wave count, progress, result text and two
 * images. Read parses a reply from the device input in a fixed order and returns a bitmask of what
 * arrived or changed. Copy moves the snapshot into another instance without replacing that
 * instance's image buffers.
 */
package ru.zenmevan.vk.devices.protangiocode;

import ru.zenmevan.vk.devices.ACDevice;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.vectors.PByteBuffer;

public class ACTestState {
	public int ReplyFlags, TestStatus, DeviceStatus, WaveCount, PercentComplete;
	public String ResultString;
	public PByteBuffer WaveImage, StressImage;

	public ACTestState(int rflags, int tstatus, int dstatus, int wcnt, int p, String s, byte[] wave, byte[] stress) {
		WaveImage = new PByteBuffer();
		StressImage = new PByteBuffer();
		// Set replaces the two buffers just created with new ones wrapping the given arrays.
		Set(rflags, tstatus, dstatus, wcnt, p, s, wave, stress);
	}
	public ACTestState() { Set(0,0,0,0,0,null,null, null); }

	/**
	 * A null s leaves ResultString as it was, but both image buffers are always replaced, even
	 * when the arrays are null.
	 */
	public final void Set(int rflags, int tstatus, int dstatus, int wcnt, int p, String s, byte[] wave, byte[] stress) {
		ReplyFlags = rflags;
		TestStatus = tstatus;
		DeviceStatus = dstatus;
		WaveCount = wcnt;
		PercentComplete = p;
		WaveImage = new PByteBuffer(wave);
		StressImage = new PByteBuffer(stress);
		if (s != null)
			ResultString = s;
	}

	/**
	 * Copies into Dest, with images copied into Dest's existing buffers.
	 */
	public void Copy(ACTestState Dest) {
		Dest.ReplyFlags = ReplyFlags;
		Dest.TestStatus = TestStatus;
		Dest.DeviceStatus = DeviceStatus;
		Dest.WaveCount = WaveCount;
		Dest.PercentComplete = PercentComplete;
		Dest.ResultString = ResultString;
		// A null source image leaves the image already in Dest untouched.
		if (WaveImage != null)
			Dest.WaveImage.CopyFrom(WaveImage);
		if (StressImage != null)
			Dest.StressImage.CopyFrom(StressImage);
	}
	
	/**
	 * The first word packs the flags into its low byte and the test status above it: 0x107 gives
	 * flags 7 and status 1. Device status, wave count and progress follow in that order, then one
	 * length-prefixed part for each of flag bits 1, 2 and 4. Change bits: 2 means progress moved,
	 * 0x10 a result, 4 a wave image, 8 a stress image and 0x20 the dispatcher flag.
	 */
	public int Read(ACDevice dev) {
		int n, change = 0;
		int x = dev.In32();
		ReplyFlags = x & 0xFF;
		TestStatus = x >>> 8;
		DeviceStatus = dev.In32();
		WaveCount = dev.In32();
		n = dev.In32();		// Progress
		// Only progress is compared with its old value; the other words are overwritten without
		// setting a change bit.
		if (PercentComplete != n) {
			PercentComplete = n; change |= 2;
		}
		if ((ReplyFlags & 1)!=0) {	// Results flag=1(bit0)
			n = dev.In32();
			ResultString = dev.Prot.InBuffer.InString(n);
			change |= 0x10;
		}
		if ((ReplyFlags & 2)!=0) {	// WaveImage flag=2
			int m = dev.In32();
			WaveImage.SetData(dev.Prot.InBuffer.InBytes(m));
			change |= 4;
		}
		if ((ReplyFlags & 4)!=0) {		// StressImage flag=4
			int m = dev.In32();
			StressImage.SetData(dev.Prot.InBuffer.InBytes(m));
			change |= 8;
		}
		if ((ReplyFlags & 8)!=0)		// Dispatcher flag
			change |= 0x20;
		return change;
	}
	
	@Override public String toString() {
		return MainUti.fsstr("Results: \"%s\", %d%%, Wave: %s, Stress: %s", ResultString, PercentComplete, WaveImage.toString(), StressImage.toString());
	}
}
