/*
 * Formats the single virtual register read: the requested id at offset 8 is named by description,
 * and the reply shows the status at 8.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;

public class ReadVirtSFRCommand extends ProtCommand {
	public ReadVirtSFRCommand() {
		super("RD_VIRT_SFR", 0x80000824);
	}

	@Override
	public String GetCommandString(byte[] Command, int Length) {
		return MainUti.fsstr("Read VSFR: %s\n%s", Protocol.GetVirtObjDescr(MainUti.ExtractUint32(Command, 8)),
                super.GetCommandString(Command, Length));
	}

	@Override
	public String GetReplyString(byte[] Reply, int Length) {
		int Error = MainUti.ExtractUint32(Reply, 4);
		String BaseString = super.GetReplyString(Reply, Length);
		if (Error == 0xe0000006) return BaseString;
		// The value word at 12 is shown only for a nonzero status, since a failed read carries no
		// value.
		Error = MainUti.ExtractUint32(Reply, 8);
		StringBuilder SB = new StringBuilder(MainUti.fsstr("%s «Status = %d", BaseString, Error));
		if (Error != 0) {
			int Value = MainUti.ExtractUint32(Reply, 12);
			SB.append(MainUti.fsstr(", Value = %s", MainUti.IntToDecBin(Value)));
		}
		SB.append("»");
		return SB.toString();
	}
}
