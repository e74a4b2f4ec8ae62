/*
 * Formats the WR_VIRT_STRING command and its reply for the log: an object ID at offset 8, a byte
 * length at offset 12 and the data from offset 16, plus a reply status at offset 8.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;

public class WriteVirtStringCommand extends ProtCommand
{
	public WriteVirtStringCommand() {
		super("WR_VIRT_STRING", 0x80000827);
	}

	@Override
	public String GetCommandString(byte[] Data, int Size) {
		
		int o = 8;
		
		int ObjectID = MainUti.ExtractUint32(Data, o);
		o += 4;

		int Length = MainUti.ExtractUint32(Data, o);
		o += 4;
		
		// Only the first 64 bytes are printed; with Length = 100, 64 bytes are shown followed by
		// "...".
		int PrintLength = Math.min(Length, 64);
		
		// The data is printed as text when the ID is found in the protocol's virtual-object table,
		// and as hex otherwise; new String decodes with the platform default charset.
		boolean AsciiData = (Protocol.VirtString) Protocol.FindVirtObjItem(ObjectID) != null;
		
		return MainUti.fsstr(
				"Write VString (%d bytes): %s = \"%s%s\"\n%s",
				Length,
				Protocol.GetVirtObjDescr(ObjectID),
				!AsciiData ? MainUti.BytesToHexString(Data, o, PrintLength, false, " ") : new String(Data, o, PrintLength),
				PrintLength < Length ? "..." : "",
				super.GetCommandString(Data, Size));		
	}
	
	
	@Override
	public String GetReplyString(byte[] Data, int Size) {
		
		String Template = super.GetReplyString(Data, Size);
		String Result;
		if (MainUti.ExtractUint32(Data, 4) == -0x1FFFFFFA) {
			Result = Template;
		}
		else {
			Result = MainUti.fsstr("%s \u00abStatus = %d\u00bb", Template, MainUti.ExtractUint32(Data, 8));
		}
		
		return Result;
	}
}
