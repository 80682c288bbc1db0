package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void resources() throws Exception {
		assertEquals("The Vampire Diaries Italia", RuntimeEnvironment.getApplication().getString(R.string.app_name));
		assertEquals("2.1", RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("it.android.dev.thevampirediaries", 0).versionName);
	}
}
