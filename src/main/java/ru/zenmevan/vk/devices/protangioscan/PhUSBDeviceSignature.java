/*
 * Sends the device-signature request and, on success, fills the public fields from the reply in
 * the order the demo device writes them.
 */
package ru.zenmevan.vk.devices.protangioscan;

import android.graphics.Color;

import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;

public class PhUSBDeviceSignature {
	public int Signature;
	public String FileName, IdString;
	public byte[] Status;
	public boolean Read(Protocol Proto) {
		Proto.OutCommand(0x80000101);
		Proto.InReply(null);
		// On a failed exchange it returns false and leaves every field as it was.
		if (Proto.WasError) return false;
		Signature = Proto.In32();
		FileName = Proto.InString8();
		IdString = Proto.InString8();
		// Status takes every byte left after the two strings: bytes returned minus the current
		// read position.
		Status = Proto.InBytes(Proto.LastBytesReturned-Proto.InBuffer.InPosition);
		Proto.DevTrace(Color.rgb(0,255,0), "Signature: %X, FileName=\"%s\", IdString=\"%s\", Status=%s\n",
				Signature, FileName, IdString, MainUti.PrintByteArray(Status, 0, Status.length));
		return true;
	}
}
