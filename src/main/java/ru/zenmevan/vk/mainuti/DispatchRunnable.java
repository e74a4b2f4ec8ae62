/*
 * Packs one of five objects into a Runnable and, on run(), performs the action for its type: a
 * timer callback, an info message box, a demo data-polling loop, a password prompt, or a
 * back-stack pop. Each constructor pairs the object with a fixed tag that run() switches on to
 * cast it back.
 */
package ru.zenmevan.vk.mainuti;

import android.os.SystemClock;

import androidx.fragment.app.FragmentManager;

import ru.zenmevan.vk.mainuti.R;

import ru.zenmevan.vk.devices.demo.ExchangerDemo;
import ru.zenmevan.vk.ptoolbaractivity.FrgAbout;
import ru.zenmevan.vk.ptoolbaractivity.UnlockBoxer;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

/**
 * {@link Runnable}, выполняющий одно из нескольких действий
 * в зависимости от типа захваченного объекта
 */
public final class DispatchRunnable
	implements Runnable {

	private final Object captured;
	/**
	 * Tag chosen by the constructor; run() casts captured by it, so the tag and the object type
	 * must stay paired.
	 */
	private final int classId;

	public DispatchRunnable(ExchangerDemo demo) {
		this.classId = 2;
		this.captured = demo;
	}//ctor

	public DispatchRunnable(ColorString str) {
		this.classId = 1;
		this.captured = str;
	}//ctor

	public DispatchRunnable(PTimer timer) {
		this.classId = 0;
		this.captured = timer;
	}//ctor

	public DispatchRunnable(FrgAbout frg) {
		this.classId = 3;
		this.captured = frg;
	}//ctor

	public DispatchRunnable(PToolbarActivity act) {
		this.classId = 4;
		this.captured = act;
	}//ctor

	@Override
	public final void run() {
		switch (classId) {
			case 0: {
				((PTimer) this.captured)._Callback.Callback(((PTimer)this.captured).Id);
				break;
			}//0

			case 1: {
				ColorString str = (ColorString) this.captured;
				MainUti.MessageBoxEx(MainUti.TopActivity, 513, MainUti.Rstring(R.string.MSG_INFO), MainUti.fsstr(str.toString()), null);
				break;
			}//1

			case 2:{
				ExchangerDemo demo = (ExchangerDemo)this.captured;
				// Loops on the calling thread until the simulator thread's stop flag is set,
				// polling every 10 ms.
				while (!demo.SimulatorThread.__ShouldTerminate) {
					synchronized (demo.LastData) {
						if (demo.LastData.GetCount() != 0) {
							// Pending data is dispatched only once the protocol's input buffer is
							// empty, then flushed while still holding the LastData lock.
							if (demo.Prot.InBuffer.IsEmpty()) {
								demo.Prot.DispatchCommand(demo.LastData);
								demo.LastData.FastFlush();
							}//if
						}//if
					}//sync

					SystemClock.sleep(10);
				}//while
				break;
			}//2

			case 3:{
				FrgAbout frg = (FrgAbout)this.captured;
				// The password prompt appears only when the named asset exists; otherwise nothing
				// happens.
				int rid = MainUti.AssetFileExists("USize.bin") ? R.layout.password : 0;

				if (rid != 0) {
					MainUti.MessageBoxEx(MainUti.TopActivity, 2, R.string.MSG_PASSWORD, 0, new UnlockBoxer(frg, rid));
					frg.ClickCount = 0;
				}//if

				break;
			}//3

			case 4:{
				PToolbarActivity act = (PToolbarActivity)this.captured;
				FragmentManager fm = act.getSupportFragmentManager();
				if (fm.isStateSaved()) throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
				fm.popBackStackImmediate("0", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			}//4
		}//switch
	}//Run

}//class DispatchRunnable
