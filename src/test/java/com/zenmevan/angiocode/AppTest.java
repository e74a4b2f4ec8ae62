package com.zenmevan.angiocode;

import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every app test runs in the host as the start does: a phone-sized screen and the host's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostSystemClock.class)
public abstract class AppTest {

	@Rule
	public final TestWatcher Log = Steps.LogOnFailure();
}
