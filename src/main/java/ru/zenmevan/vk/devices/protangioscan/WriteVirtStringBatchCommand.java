/*
 * Formats the WR_VIRT_STRING_BATCH command and its reply for the log. Only the object IDs are
 * described: a count at offset 8, then that many IDs from offset 12 on.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;

public class WriteVirtStringBatchCommand extends ProtCommand
{
	public WriteVirtStringBatchCommand() {
		super("WR_VIRT_STRING_BATCH", 0x8000082D);
	}
	
	@Override
	public String GetCommandString(byte[] Data, int Size) {

		int o = 8;
		
		int Count = MainUti.ExtractUint32(Data, o);
		o += 4;

		StringBuilder sb = MainUti.StringBuilderStore.GetObject();
		sb.append(MainUti.fsstr("Batch write VStrings: "));
		for (int i = 0; i < Count; i++) {
			// Every ID after the first gets a ", " separator in front, so Count = 3 yields "A, B,
			// C"; a Count of 0 leaves only the heading.
			sb.append(MainUti.fsstr("%s%s", (i != 0 ? ", " : ""), 
					Protocol.GetVirtObjDescr(MainUti.ExtractUint32(Data, o + i * 4))));
		}
		
		return MainUti.fsstr(
				"%s\n%s",
				sb.toString(),
				super.GetCommandString(Data, Size));
	}
	
	@Override
	public String GetReplyString(byte[] Data, int Size) {
		
		String Template = super.GetReplyString(Data, Size);
		String Result;
		// This word at offset 4 gives "Invalid command"; any other reply has its word at offset 8
		// printed in hex as flags.
		if (MainUti.ExtractUint32(Data, 4) == -0x1FFFFFFA) {
			Result = MainUti.fsstr("%s \u00abInvalid command\u00bb", Template);
		}
		else {
			Result = MainUti.fsstr("%s \u00abValid flags = %s\u00bb", Template, MainUti.ASmartHex(MainUti.ExtractUint32(Data, 8)));
		}
		
		return Result;
	}
}
