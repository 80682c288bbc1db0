/*
 * Tests the home screen's version check. No update alert appears while the server reports the same
 * version, and the no_versione alert appears once it reports a newer one.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeVersionTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	@Test
	public void updateDialogOnlyWhenTheServersVersionIsNewer() throws Exception {
		ActivityController<TheVampireDiariesItaliaActivity> home = Robolectric.buildActivity(TheVampireDiariesItaliaActivity.class).setup();
		// Both checks (create, resume) are answered "2.1", the manifest's version.
		StandInServerRule.waitFor(() -> StandInServerRule.noneRunning(prelevaRelease.class));
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		rule.server.add("version 2.2");
		// Pausing and resuming runs the check again, now answered with the newer version.
		home.pause().resume();
		StandInServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(home.get().getString(R.string.no_versione),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
