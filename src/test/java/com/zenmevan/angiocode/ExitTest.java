package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;

import org.junit.Test;

import java.security.Permission;

/** Job 20: leaving the app from the home screen. */
public class ExitTest extends AppTest {

	/** The process end the app asks for, stopped in the host so that the JVM lives on. */
	static final class ExitCalled extends SecurityException {
		final int Status;

		ExitCalled(int status) {
			super("System.exit(" + status + ")");
			Status = status;
		}
	}

	static final class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			throw new ExitCalled(status);
		}
	}

	@Test
	public void ExitAsksDisconnectsAndEnds() {
		MainActivity act = Wizard("Ivanova", "Anna");
		Click(act, R.id.IDC_DEMO);
		AppHost.Pump(300);
		Click(act, R.id.BTN_OK);
		Await("demo device", () -> Booted(act));

		// Back on the home screen asks; No keeps the app.
		act.onBackPressed();
		assertEquals(act.getString(R.string.MSG_C_EXIT), Answer(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(act.isFinishing());
		assertTrue(MainActivity.DeviceConnected());

		// The drawer's Exit asks; Yes disconnects the device, finishes, and the last destroy
		// ends the process.
		Drawer(act, R.id.IDC_EXIT);
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new NoExit());
		try {
			assertEquals(act.getString(R.string.MSG_C_EXIT), Answer(DialogInterface.BUTTON_POSITIVE));
			assertNull(MainActivity.Device);
			assertTrue(act.isFinishing());
			try {
				AppHost.Controller.pause().stop().destroy();
				fail("the process was not ended");
			} catch (ExitCalled e) {
				assertEquals(0, e.Status);
			}
		} finally {
			System.setSecurityManager(before);
		}
	}
}
