/*
 * Formats the batch virtual string read: the request lists a count at 8 and ids from 12, all named
 * by description. The reply is shown only as its label and the validity mask at offset 8; no
 * string contents are printed.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;

public class ReadVirtStringBatchCommand extends ProtCommand {
	public ReadVirtStringBatchCommand() {
		super("RD_VIRT_STRING_BATCH", 0x8000082c);
	}

	@Override
	public String GetCommandString(byte[] Command, int Length) {
		int VirtCount = MainUti.ExtractUint32(Command, 8), ObjectID;
		StringBuilder Batch = MainUti.StringBuilderStore.GetObject();
		Batch.append(MainUti.fsstr("Batch read VStrings: "));
		for (int K = 0; K < VirtCount; K++) {
			ObjectID = MainUti.ExtractUint32(Command, K*4 + 12);
			Batch.append(MainUti.fsstr("%s%s", K!=0 ? ", " : "", Protocol.GetVirtObjDescr(ObjectID)));
		}
		return MainUti.fsstr("%s\n%s", Batch.toString(), super.GetCommandString(Command, Length));
	}

	@Override
	public String GetReplyString(byte[] Reply, int Length) {
		int Error = MainUti.ExtractUint32(Reply, 4);
		String BaseString = super.GetReplyString(Reply, Length);
		// When this code replaces the command word, no mask follows, so only the label is added.
		if (Error == 0xe0000006) return MainUti.fsstr("%s «Invalid command»", BaseString);
		Error = MainUti.ExtractUint32(Reply, 8);
		return MainUti.fsstr("%s «Valid flags = %s»", BaseString, MainUti.ASmartHex(Error));
	}
}
