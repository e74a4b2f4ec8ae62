/*
 * Formats a directory listing reply. After the status at 8 and the entry count at 12, it reads
 * fixed-size SD_FILE_INFO2 records from offset 16, showing each one's name, size, local time and
 * attribute byte.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PTime;

public class SDRdDirCommand extends ProtCommand {
	public SDRdDirCommand() {
		super("SD_RD_DIR", 0x80000811);
	}

	@Override
	public String GetReplyString(byte[] Reply, int Length) {
		int Error = MainUti.ExtractUint32(Reply, 4);
		String BaseString = super.GetReplyString(Reply, Length);
		if (Error == 0xe0000006) return MainUti.fsstr("%s «Invalid command»", BaseString);
		Error = MainUti.ExtractUint32(Reply, 8);
		// A nonzero status or an empty directory leaves just the base text.
		if (Error != 0) return BaseString;
		int ItemCount = MainUti.ExtractUint32(Reply, 12);
		if (ItemCount == 0) return BaseString;
		StringBuilder SB = MainUti.StringBuilderStore.GetObject().append(MainUti.fsstr("%s", BaseString));
		ProtAngioscan.SD_FILE_INFO2 SF=new ProtAngioscan.SD_FILE_INFO2();
		for(int J = 0; J < ItemCount; J++) {
			// One SD_FILE_INFO2 instance is re-pointed at each record: entry J starts at 16 +
			// J*GetSize().
			int Offset = 4*4 + SF.GetSize()*J;
			SF.Init(Reply, Offset);
			SB.append(MainUti.fsstr("\n\"%s\": %d bytes, %s, Attr: 0x%02X",
					SF.fname.get(), SF.fsize.get(),
					new PTime(SF.fdate.get(), SF.ftime.get(), false).LocalTimeString,
					SF.fattrib.get()));
		}
		SB.append("\n");
		return SB.toString();
	}
}
