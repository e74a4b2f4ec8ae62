/*
 * Shows a formatted resource string on the shared wait cursor while a try-with-resources block
 * runs. The constructor adds a DIstr entry to the cursor's queue and pumps the queue. close sets
 * the lowest bit of that entry's Data and pumps again.
 */
package ru.zenmevan.vk.ptoolbaractivity;

import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PSyncedContainer;

public class WaitCursorHider implements AutoCloseable {
	public final DIstr Info;

	public WaitCursorHider(int ResStringId, Object... Args) {
		String Text = MainUti.fsstr(MainUti.Rstring(ResStringId), Args);
		PToolbarActivity.WaitCursor WCursor = PToolbarActivity.WCursor;

		DIstr AInfo = new DIstr(Text);
		WCursor.Queue.ThisList.add(AInfo);
		WCursor.PumpQueue();

		Info = AInfo;
	}

	@Override
	public void close() {
		DIstr AInfo = Info;
		PToolbarActivity.WaitCursor WCursor = PToolbarActivity.WCursor;

		if (AInfo == null && !WCursor.Queue.isEmpty()) {
			PSyncedContainer Queue = WCursor.Queue;
			AInfo = (DIstr) (Queue.isEmpty() ? null : Queue.Get(Queue.LastValidIndex()));
		}

		if (AInfo != null) {
			// mark the entry for removal from the queue
			AInfo.Data |= 1;
			WCursor.PumpQueue();
		}
	}
}
