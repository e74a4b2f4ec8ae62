/*
 * Stands in for a real device link by looping data through the protocol object instead of
 * hardware. Connect starts a simulator thread that calls Prot.Dispatch(0, null) about every
 * millisecond until Close sets its stop flag. Write only keeps a copy of the outgoing bytes in
 * LastData and signals WriteCompleteEvent. Read waits for Prot.InBuffer to fill, with the protocol
 * timeout measured by Trigger.
 */
package ru.zenmevan.vk.devices.demo;

import android.graphics.Color;
import android.os.SystemClock;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.Exchanger;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PThread;
import ru.zenmevan.vk.mainuti.TimedTrigger;
import ru.zenmevan.vk.vectors.PByteArray;

public class ExchangerDemo extends Exchanger {
	public PThread SimulatorThread;
	public TimedTrigger Trigger;
	/**
	 * Holds only the most recent write; each write replaces it under its own monitor.
	 */
	public final PByteArray LastData;

	public ExchangerDemo(Protocol prot) {
		super(prot);
		Trigger = new TimedTrigger(prot.Timeout);
		LastData = new PByteArray();
	}
	@Override public String GetName() {
		return "Demo";
	}

	/**
	 * Returns true only when a simulator thread existed and stopped within the wait. With no
	 * thread it returns false and leaves ClosePending as it was. SimulatorThread is cleared even
	 * when the wait runs out.
	 */
	@Override public boolean Close() {
		boolean ret = false;
		PThread thread = SimulatorThread;
		if (thread != null) {
			thread.__ShouldTerminate = true;
			// Wait up to 5 s for the simulator thread to finish
			long deadline = SystemClock.elapsedRealtime() + 5000;
			while (thread.isAlive()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, and the result then depends on whether the
					// thread happens to be alive.
					break;
				}
				if (SystemClock.elapsedRealtime() >= deadline)
					break;
			}
			ret = !thread.isAlive();
			SimulatorThread = null;
		}
		if (ret)
			Prot.Device.ClosePending = false;
		return ret;
	}

	@Override public void Connect(DeviceInfo ci, boolean silent) {
		ConnectedDeviceInfo = ci;
		Prot.WasError = false;
		// Setting the event here means a caller waiting on a write before any Write call does not
		// block. A second Connect reuses the running simulator thread.
		Prot.WriteCompleteEvent.Set();
		Prot.Device.ConnectionPending = false;
		if (SimulatorThread == null)
			(SimulatorThread = new PThread(() -> SimulatorIteration((PThread) Thread.currentThread()), false, "ACDevice::SimulatorThread")).start();
	}

	@Override
	public synchronized boolean Read(int n) {						// Read #n bytes. Blocking. Returns true for successful read
		boolean ret = true;
		// Prot.Timeout is in seconds, so a timeout of 3 gives the trigger 3000 ms.
		Trigger.Milliseconds = Prot.Timeout * 1000;
		Trigger.Reset();
		while (true) {
			try {
				int read;
				synchronized (Prot) {
					// InBuffer is filled on another thread, so its count is read under the Prot
					// lock.
					read = Prot.InBuffer.GetCount();
				}
				if (read == 0) {
					SystemClock.sleep(0);
				}
				if (Trigger.Test() || read >= n) {	// Timed out or enough data?
					// A timeout throws here and is caught below, so Read returns false after
					// tracing instead of propagating the error.
					if (read < n)
						MainUti.__throw("Device read error: Timeout");
					else
						Prot.LastBytesReturned = read;
					break;
				}
			} catch (Exception ex){
				// The error trace shows the message, the last command and the whole of InBuffer.
				Prot.TraceLevel = 1;
            	byte[] b = (byte[]) Prot.InBuffer.Items;
    			DevTrace(Color.rgb(0xFF, 0, 0x80),
                        "%s. Last command: %s\nGot: %s\n", ex.getMessage(), Prot.LastCommand.string, MainUti.PrintByteArray(b, 0, b.length));
    			return false;
			}
		}
		return ret;
	}
	
	/**
	 * Copies the first GetCount bytes of data and always reports success.
	 */
	@Override public boolean Write(PByteArray data) {
		synchronized (LastData) {
			LastData.FastFlush();
			LastData.Out((byte[]) data.Items, 0, data.GetCount());
		}
		Prot.WriteCompleteEvent.Set();
		return true;
	}

	private void SimulatorIteration(PThread thread) {
		while (!thread.__ShouldTerminate) {
			Prot.Dispatch(0, null);
			SystemClock.sleep(1);
		}
	}
}
