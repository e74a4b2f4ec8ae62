/*
 * Simulates a device by answering commands in software instead of over a link. DispatchCommand
 * reads one request from the given buffer and builds the reply in InBuffer as a size word, the
 * command word (or an error code written over it), then the payload. FinishCommand patches the
 * size word last. LastStatus is shared between calls: it starts at 2, bit 0 is set by 0x80000009
 * and cleared by 0x80000104. The firmware header in ASFHeader is reloaded from assets by the
 * version and signature cases.
 */
package ru.zenmevan.vk.devices.protangioscan;

import android.os.SystemClock;

import java.util.Arrays;

import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PTime;
import ru.zenmevan.vk.mainuti.Random16;
import ru.zenmevan.vk.vectors.PByteArray;

public class ProtASDemo extends ProtAngioscan {
	public ProtASDemo() {
		LastStatus = 2;
	}

	@Override
	public synchronized boolean DispatchCommand(PByteArray AInBuffer) {
		int Size = AInBuffer.GetCount();
		// A request needs at least the size and command words; a shorter one trips the assert and
		// counts as handled with no reply written.
		boolean TooShort = Size < 8;
		MainUti._assert_if_true(TooShort);
		if (TooShort) return true;
		byte[] In = (byte[]) AInBuffer.Items;
		int Command = MainUti.ExtractUint32(In, 4);
		// A placeholder for the size word; FinishCommand overwrites it once the payload is known.
		InBuffer.Out(0);
		InBuffer.Out(Command);
		int DataSize = MainUti.ExtractUint32(In, 0);
		// The size field must not count itself: an 8-byte request must say 4.
		if(DataSize != Size-4) { // size field doesn't match the received length
			// The error code replaces the command word at offset 4, so the reply carries no
			// payload.
			InBuffer.Out(4, 0xe0000007);
			return FinishCommand();
		}
		// Clears bits 24 to 28 before matching, so for example 0x8500000a is handled as
		// 0x8000000a.
		Command &= 0xe0ffffff;
		// DoDispatch gets the first chance at the command; if it returns true, the reply is closed
		// without reaching the switch.
		if (DoDispatch(Command, In)) return FinishCommand();
		/* Now process known commands */
		switch (Command) {
			case 0x80000005: InBuffer.Out(LastStatus); break;
			case 0x80000007: { // Exchange parameters
				// Exchange parameters are answered only when the word at offset 8 equals
				// 0xff12ff01; otherwise InvalidCommandId replaces the command word.
				if (MainUti.ExtractUint32(In, 8) != 0xff12ff01) {
					InBuffer.Out(4, InvalidCommandId);
					return FinishCommand();
				}
				int[] TargetIds = (int[]) MainUti.getBuildConfigValue("ValidTargetIds");
				// Reply layout matches SetExchangeCommand: the target id at 8, then 16-bit TX and
				// RX sizes at 12 and 14.
				InBuffer.Out(TargetIds != null ? TargetIds[0] : 0xff01ff32);
				InBuffer.Out((short)8192);
				InBuffer.Out((short)8192);
				break;
			}
			case 0x80000009: LastStatus |= 1; break;
			case 0x8000000a: { // Version info from the firmware file header
				String FileName = MainUti.fsstr("HardSoft/%s", MainUti.GetBuildConfigValue("FirmwareFile", "Demo.bin"));
				if (MainUti.AssetFileExists(FileName)) {
					byte[] Data = MainUti.getAssetFileAsBytes(FileName, ASFHeader.GetSize());
					if (Data != null) {
						ASFHeader.Init(Data, 0);
						ApkTargetVersionLow = ASFHeader.VersionLow.get();
						ApkTargetVersionHigh = ASFHeader.VersionHigh.get();
					}
				}
				// When the asset is missing or unreadable, ASFHeader keeps whatever an earlier
				// load left in it; the high and low halves of DateTime become the PTime arguments.
				PTime Time = new PTime((short)(ASFHeader.DateTime.get()>>>16), MainUti.LOWORD(ASFHeader.DateTime.get()), false);
				InBuffer.Out(0x10000);
				InBuffer.Out("02.04.2019", false);
				InBuffer.Out(ApkTargetVersionLow|(ApkTargetVersionHigh<<16));
				// Bit 8 is set only when MainUti.IsRussian; bit 0 is always set.
				int DayTimeCounts = (MainUti.IsRussian ? (1 << 8) : 0) | 1;
				InBuffer.Out(MainUti.TimeToString(Time.Millis, DayTimeCounts), false);
				break;}
			case 0x8000000b: InBuffer.Out(12);
							 InBuffer.Out(0x12345678);
							 InBuffer.Out(0x9abcdef0);
							 InBuffer.Out(0x11223344);
							 break;
			case 0x8000000c: InBuffer.Out(0xdada0102);
							 break;
			case 0x80000101: { // Device signature
				String ShortTargetFileName = MainUti.GetBuildConfigValue("FirmwareFile", "Demo.bin");
				// Used only when the firmware asset cannot be read; otherwise the header's
				// DateTime is sent as the signature.
				int Signature = 1311730044;
				byte[] Data = MainUti.getAssetFileAsBytes(MainUti.fsstr("HardSoft/%s", ShortTargetFileName), ASFHeader.GetSize());
				if (Data != null) {
					ASFHeader.Init(Data, 0);
					Signature = ASFHeader.DateTime.get();
				}
				// Written in the order PhUSBDeviceSignature.Read parses them: signature, file
				// name, id string, then the rest as status.
				InBuffer.Out(Signature);
				InBuffer.Out(ShortTargetFileName, false);
				InBuffer.Out("Demo device v. 1.00", false);
				InBuffer.Out("-", false);
				break;
			}
			case 0x80000102: {
				InBuffer.Out(0); break;
			}
			case 0x80000104: {LastStatus &= ~1; InBuffer.Out(0); break;}
			// Holds the reply for 300 ms before it is returned.
			case 0x80000106: {InBuffer.Out(0); SystemClock.sleep(300); break;}
			case 0x80000807: { // HW configuration
				InBuffer.Out(HWConfStruct.GetSize());
				InBuffer.Out((byte)1);
				InBuffer.Out((byte)0);
				InBuffer.Out((byte)0);
				InBuffer.Out((byte)0);
				InBuffer.Out((byte)0);
				InBuffer.Out((byte)0);
				InBuffer.Out((byte)1);
				InBuffer.Out(2000);
				break;
			}
			// Sends a zero word and the seed in clear, then the structure length and the
			// tPUBLIC_API bytes scrambled with that seed.
			case 0x8000081c: { // Public API block, scrambled with the seed sent before it
				if (R16 == null) R16 = new Random16();
				int Seed = (int) System.nanoTime();
				R16.Seed = Seed;
				InBuffer.Out(0);
				InBuffer.Out(Seed);
				tPUBLIC_API PA = new tPUBLIC_API();
				Size = PA.GetSize();
				PA.PublicSignat.set(425726487);
				PA.StructLen.set(Size);
				PA.BootSignat.set(1131702432);
				PA.ProdSerNumber.set("AS01D-BT-000001");
				PA.TrgFileName.set("Demo.bin");
				PA.ProdName.set(Device.GetName());
				PA.VID.set((short)1155); PA.PID.set((short)-24543);
				PA.MnfctName.set("DemoMaker");
				PA.Target_ID.set(0xdada0102);
				PA.TargetStartTimeOut.set(7000);
				InBuffer.Out(Size);
				InBuffer.Out(PA.GetData(), 0, Size);
				byte[] Dt = (byte[]) InBuffer.Items;
				// Reply offsets: 0 size, 4 command, 8 zero, 12 seed, 16 length, 20 structure, so
				// starting at 16 for Size+4 bytes scrambles the length word and the whole
				// structure. Each byte is XORed with bits 16 to 23 of the next seed, where seed =
				// seed*22695477+1, so a receiver holding the clear seed can undo it.
				for(int i = 0; i < Size+4; i++)
					Dt[i+16] ^= (byte)((R16.Seed = R16.Seed*22695477+1) >> 16);
				break;
			}
			case 0x80000824: { // Read virtual SFR
				Protocol.VirtObjItem Item = Protocol.FindVirtObjItem(MainUti.ExtractUint32(In, 8));
				boolean Success = false;
				int Value = 0;
				if(Item != null)
					try {Value = Item.IntValue; Success = true;} catch(Exception ignored) {}
				InBuffer.Out(Success ? 1 : 0);
				if(Success) InBuffer.Out(Value);
				break;
			}
			case 0x80000825: { // Write virtual SFR
				Protocol.VirtObjItem Item = Protocol.FindVirtObjItem(MainUti.ExtractUint32(In, 8));
				int Status = 0;
				if(Item != null)
					Status = Item.SetInt(MainUti.ExtractUint32(In, 12));
				InBuffer.Out(Status);
				break;
			}
			case 0x80000826: { // Read virtual string
				Protocol.VirtObjItem Item = Protocol.FindVirtObjItem(MainUti.ExtractUint32(In, 8));
				boolean Success = false;
				byte[] Data = null;
				if(Item != null)
					try {Data = Item.StringBytes; if(Data != null) Success = true;} catch(Exception ignored) {}
				InBuffer.Out(Success ? 1 : 0);
				if(Success) {InBuffer.Out(Data.length); InBuffer.Out(Data);}
				break;
			}
			case 0x80000827: { // Write virtual string
				Protocol.VirtObjItem Item = Protocol.FindVirtObjItem(MainUti.ExtractUint32(In, 8));
				boolean Success = false;
				if(Item != null) {
					int PayloadLen = MainUti.ExtractUint32(In, 12);
					// The length must be non-negative and fit in the bytes received after offset
					// 16, so copyOfRange never reads past the request.
					if (PayloadLen >= 0 && PayloadLen <= Size - 16) {
						Item.StringBytes = Arrays.copyOfRange(In, 16, 16 + PayloadLen);
						Success = true;
					}
				}
				InBuffer.Out(Success ? 1 : 0);
				break;
			}
			case 0x8000082a: { // Batch read virtual SFRs
				int VirtCount = MainUti.ExtractUint32(In, 8);
				// The mask slot is reserved before the values and patched at StatusPos afterwards.
				// Example: ids A, B, C with B unknown give mask 0b101 followed by the values of A
				// and C.
				int StatusPos = InBuffer.GetCount();
				InBuffer.Out(0);
				int StatusMask = 0;
				int ShiftBits = 0;
				int VirtId = 12;
				while (VirtCount-- != 0) {
					Protocol.VirtObjItem Item = Protocol.FindVirtObjItem(MainUti.ExtractUint32(In, VirtId));
					VirtId += 4;
					if (Item != null) {
						try {
							InBuffer.Out(Item.IntValue);
							StatusMask |= (1 << ShiftBits);
						} catch (Exception ignored) { }
					}
					// Bit n answers the n-th register asked for, found or not.
					ShiftBits += 1;
				}
				InBuffer.Out(StatusPos, StatusMask);
				break;
			}
			case 0x8000082b: { // Batch write virtual SFRs
				int VirtCount = MainUti.ExtractUint32(In, 8);
				int StatusMask = 0;
				Protocol.VirtObjItem _Item;
				for(int I = 0; I < VirtCount; I++) {
					// Ids sit at 12+I*4 and all values follow after the ids: with VirtCount 2, ids
					// at 12 and 16, values at 20 and 24. A bit is set only when SetInt returns
					// nonzero.
					_Item = Protocol.FindVirtObjItem(MainUti.ExtractUint32(In, 12 + I*4));
					if(_Item!=null && _Item.SetInt(MainUti.ExtractUint32(In, 12 + I*4 + VirtCount*4))!=0)
						StatusMask |= 1 << I;
				}
				InBuffer.Out(StatusMask);
				break;
			}
			default: InBuffer.Out(4, InvalidCommandId); return FinishCommand();
		}
		return FinishCommand();
	}

	/**
	 * Writes the payload length, the buffer count minus the 4-byte size word, into offset 0; a
	 * 12-byte reply gets 8.
	 */
	public final boolean FinishCommand() {
		int Size = InBuffer.GetCount();
		InBuffer.Out(0, Size - 4);
		return true;
	}

	public boolean DoDispatch(int Command, byte[] In) {
		throw null;
	}
}
