/*
 * Formats the batch virtual register read for display. The request holds a count at offset 8 and
 * that many 32-bit ids from offset 12; each is named through Protocol.GetVirtObjDescr. The reply
 * holds a validity mask at 8 and the values packed from 12.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;

public class ReadVirtSFRBatchCommand extends ProtCommand {
	public ReadVirtSFRBatchCommand() {
		super("RD_VIRT_SFR_BATCH", 0x8000082a);
	}

	@Override
	public String GetCommandString(byte[] Command, int Length) {
		int VirtCount = MainUti.ExtractUint32(Command, 8), ObjectID;
		StringBuilder Batch = MainUti.StringBuilderStore.GetObject();
		Batch.append(MainUti.fsstr("Batch read VSFRs: "));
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
		// When this code replaces the command word, the reply has no mask or values, so only the
		// label is added.
		if (Error == 0xe0000006) return MainUti.fsstr("%s «Invalid command»", BaseString);

		int StatusBitPos = 0;
		int StatusMask = MainUti.ExtractUint32(Reply, 8);
		int Value;
		StringBuilder Batch = MainUti.StringBuilderStore.GetObject();
		Batch.append(MainUti.fsstr("%s «Valid flags = %s»\nVSFRs: ", BaseString, MainUti.ASmartHex(StatusMask)));
		// values are packed in the order of the set bits of the mask
		for (int Bit = 0; Bit < 32; Bit++) {
			if ((StatusMask & (1 << Bit)) != 0) {
				// StatusBitPos counts values already shown, not the bit number: with mask 0b101
				// the second value is read at 16, not 20.
				Value = MainUti.ExtractUint32(Reply, StatusBitPos*4 + 12);
				Batch.append(MainUti.fsstr("%s%s", StatusBitPos!=0 ? ", " : "", MainUti.IntToDecBin(Value)));
				StatusBitPos++;
			}
		}
		return MainUti.fsstr("%s\n", Batch.toString());
	}
}
