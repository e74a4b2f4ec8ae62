/*
 * Names the status-query command and decodes its reply, turning the 32-bit word at offset 8 into
 * text through ProtAngioscan.BuildStatusString.
 */
package ru.zenmevan.vk.devices.protangioscan;

import ru.zenmevan.vk.devices.ProtCommand;
import ru.zenmevan.vk.mainuti.MainUti;

public class GetStatusCommand extends ProtCommand {
	public GetStatusCommand() {
		super("GET_STATUS", 0x80000005);
	}

	@Override
	public String GetReplyString(byte[] Reply, int Length) {
		return MainUti.fsstr("%s «%s»", super.GetReplyString(Reply, Length),
				ProtAngioscan.BuildStatusString(MainUti.ExtractUint32(Reply, 8)));
	}
}
