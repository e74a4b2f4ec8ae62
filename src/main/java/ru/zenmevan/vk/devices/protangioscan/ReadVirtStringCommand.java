/*
 * Formats the single virtual string read. GetCommandString looks the id up and sets IsBinary when
 * no item is found, and GetReplyString reads that flag, so the command must be formatted before
 * its reply. The reply holds status at 8, length at 12 and bytes from 16.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;

public class ReadVirtStringCommand extends ProtCommand {
	public boolean IsBinary;
	public ReadVirtStringCommand() {
		super("RD_VIRT_STRING", 0x80000826);
	}

	@Override
	public String GetCommandString(byte[] Command, int Length) {
		int ObjectID = MainUti.ExtractUint32(Command, 8);
		Protocol.VirtString S = (Protocol.VirtString)Protocol.FindVirtObjItem(ObjectID);
		IsBinary = S == null;
		return MainUti.fsstr("Read VString: %s\n%s", Protocol.GetVirtObjDescr(ObjectID), super.GetCommandString(Command, Length));
	}

	@Override
	public String GetReplyString(byte[] Reply, int Length) {
		int Error = MainUti.ExtractUint32(Reply, 4);
		String BaseString = super.GetReplyString(Reply, Length);
		if (Error == 0xe0000006) return BaseString;
		// Too short to hold the status word.
		if (Length < 12) return BaseString;
		Error = MainUti.ExtractUint32(Reply, 8);
		StringBuilder SB = new StringBuilder(MainUti.fsstr("%s «Status = %d", BaseString, Error));
		if (Error != 0 && Length >= 16) {
			int DataSize = MainUti.ExtractUint32(Reply, 12);
			// show at most the first 256 bytes of the string, and only those the reply holds
			int S = Math.min(Math.min(DataSize, 256), Length - 16);
			SB.append(MainUti.fsstr("\n%d bytes", DataSize));
			if (!IsBinary) {
				// The bytes are decoded with the platform default charset.
				SB.append(MainUti.fsstr("\n\"%s%s\"", new String(Reply, 16, S), S<DataSize ? "..." : ""));
			}
		}
		SB.append("»");
		return SB.toString();
	}
}
