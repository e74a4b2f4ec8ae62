/*
 * Formats the exchange-parameter reply: target id at 8 and 16-bit TX and RX sizes at 12 and 14.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.mainuti.MainUti;

public class SetExchangeCommand extends ProtCommand {
	public SetExchangeCommand() {
		super("SET_EXCHANGE", 0x80000007);
	}

	@Override
	public String GetReplyString(byte[] Reply, int Length) {
		int TargetId = MainUti.ExtractUint32(Reply, 8);
		int TXSize = MainUti.ExtractUint16(Reply, 12);
		int RXSize = MainUti.ExtractUint16(Reply, 14);
		int DeviceStatus = 0;
		String BonusStr = "";
		// A reply of 20 bytes or more carries one more 16-bit word: the low byte is IF_READY and
		// the high byte IF_TYPE, so 0x0201 gives 1 and 2.
		if (Length >= 20) {
			int W = MainUti.ExtractUint16(Reply, 16);
			DeviceStatus = W & 0xFF;
			int IFType = (W >>> 8) & 0xFF;
			BonusStr = MainUti.fsstr(", IF_READY = %d, IF_TYPE = %d", DeviceStatus, IFType);
		}
		return MainUti.fsstr("%s «TARGET_ID: %08X, TX Size: %d, RX Size: %d%s»", super.GetReplyString(Reply, Length),
				TargetId, TXSize, RXSize, BonusStr);
	}
}
