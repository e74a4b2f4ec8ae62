/*
 * Formats the WR_VIRT_SFR_BATCH command and its reply as readable log text. The command body holds
 * a count at offset 8, then that many object IDs, then the same number of values, each a 32-bit
 * word. Each ID/value pair is printed as "description = value", followed by the generic
 * ProtCommand text.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;

public class WriteVirtSFRBatchCommand extends ProtCommand
{
	public WriteVirtSFRBatchCommand() {
		super("WR_VIRT_SFR_BATCH", 0x8000082B);
	}
	
	@Override
	public String GetCommandString(byte[] Data, int Size) {
		
		// With Count = 2, IDs are read at offsets 12 and 16 and values at 20 and 24, since each
		// value sits Count * 4 bytes past its ID.
		int o = 8;
		
		int Count = MainUti.ExtractUint32(Data, o);
		o += 4;

		StringBuilder sb = MainUti.StringBuilderStore.GetObject();
		sb.append(MainUti.fsstr("Batch write VSFRs: "));
		// values follow the array of object IDs
		for (int i = 0; i < Count; i++) {
			if (i != 0) {
				sb.append(MainUti.fsstr("%s%s = %s", ", ",
						Protocol.GetVirtObjDescr(MainUti.ExtractUint32(Data, o + i * 4)), MainUti.IntToDecBin(MainUti.ExtractUint32(Data, o + Count * 4 + i * 4))));					
			}
			else {
				sb.append(MainUti.fsstr("%s%s = %s", "", 
						Protocol.GetVirtObjDescr(MainUti.ExtractUint32(Data, o + i * 4)), MainUti.IntToDecBin(MainUti.ExtractUint32(Data, o + Count * 4 + i * 4))));
			}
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
		// When the word at offset 4 equals this constant the reply reads "Invalid command";
		// otherwise the word at offset 8 is shown in hex as flags.
		if (MainUti.ExtractUint32(Data, 4) == -0x1FFFFFFA) {
			Result = MainUti.fsstr("%s \u00abInvalid command\u00bb", Template);
		}
		else {
			Result = MainUti.fsstr("%s \u00abValid flags = %s\u00bb", Template, MainUti.ASmartHex(MainUti.ExtractUint32(Data, 8)));
		}
		
		return Result;
	}
}
