/*
 * Checks under Robolectric that the utility helpers follow the configured screen and the package
 * manager. Dp and pixel conversion and the screen size are checked at a fixed hdpi configuration,
 * and package lookup is checked against one package installed through the shadow package manager.
 */
package it.welbevex.andlib.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	@Config(qualifiers = "w320dp-h480dp-hdpi")
	public void sizesFollowTheScreenDensity() {
		// hdpi is density 1.5, so 3 dp is 4.5 px, and the expected 5 shows the result is rounded
		// up to 5 rather than truncated to 4.
		assertEquals(5, SizeUtility.getPixelFromDp(context, 3));
		// 6 px divided by 1.5 gives 4 dp, kept as a float.
		assertEquals(4f, SizeUtility.getDpFromPixel(context, 6), 0.001f);
		int[] screenSize = new int[2];
		SizeUtility.getDefaultScreenSize(context, screenSize);
		// The w320dp-h480dp qualifier at density 1.5 gives 480 by 720 pixels, with the width at
		// index 0.
		assertArrayEquals(new int[] { 480, 720 }, screenSize);
	}

	@Test
	public void isPackageInstalledLooksAtTheInstalledApplications() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "it.example.installed";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		// The shadow package manager knows the package only after installPackage, while the second
		// name is never installed and so must give false.
		shadowOf(context.getPackageManager()).installPackage(installed);
		assertTrue(GenericUtility.isPackageInstalled(context, "it.example.installed"));
		assertFalse(GenericUtility.isPackageInstalled(context, "it.example.missing"));
	}
}
