/*
 * Formats the WR_VIRT_SFR command and its reply for the log: one object ID at offset 8 with its
 * value at offset 12, and a reply status word at offset 8.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;

public class WriteVirtSFRCommand extends ProtCommand
{
	public WriteVirtSFRCommand() {
		super("WR_VIRT_SFR", 0x80000825);
	}
	
	@Override
	public String GetCommandString(byte[] Data, int Size) {
		
		int o = 8;
		
		int ObjectID = MainUti.ExtractUint32(Data, o);
		o += 4;

		int Value = MainUti.ExtractUint32(Data, o);
		
		return MainUti.fsstr(
				"Write VSFR: %s = %s\n%s",
				Protocol.GetVirtObjDescr(ObjectID),
				MainUti.IntToDecBin(Value),
				super.GetCommandString(Data, Size));
	}
	
	@Override
	public String GetReplyString(byte[] Data, int Size) {
		
		String Template = super.GetReplyString(Data, Size);
		String Result;
		// When the word at offset 4 equals this constant, no status is added and only the generic
		// ProtCommand reply text is returned.
		if (MainUti.ExtractUint32(Data, 4) == -0x1FFFFFFA) {
			Result = Template;
		}
		else {
			Result = MainUti.fsstr("%s \u00abStatus = %d\u00bb", Template, MainUti.ExtractUint32(Data, 8));
		}
		
		return Result;
	}
}
