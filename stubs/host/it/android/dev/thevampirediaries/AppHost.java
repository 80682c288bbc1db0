/*
 * The host's part: starts the app the way the launcher does, under Robolectric (the host here),
 * against the stand-in server of stubs/server, and prints what each screen shows. It walks the
 * first start: EULA, change log, setup, home. Where Robolectric's native graphics loads
 * (-Drobolectric.graphicsMode=NATIVE, x86_64) it also writes a PNG of each screen to target/.
 * Not a test: run it as the README says.
 */
package it.android.dev.thevampirediaries;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tvdserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(StandInServer.PORT, Paths.get("stubs/server/data.example.txt"));
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName("it.android.dev.thevampirediaries", "it.android.dev.thevampirediaries.intro");
			Activity intro = Robolectric.buildActivity(intro.class, launcher).setup().get();
			show("intro-eula", intro);
			press(AlertDialog.BUTTON_POSITIVE);
			show("intro-changelog", intro);
			press(AlertDialog.BUTTON_POSITIVE);
			show("intro-setup", intro);
			long deadline = System.currentTimeMillis() + 10000;
			while (ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
					&& System.currentTimeMillis() < deadline) {
				idle(100);
			}
			show("intro-setup-done", intro);
			press(AlertDialog.BUTTON_POSITIVE);
			Intent home = null;
			while (home == null && System.currentTimeMillis() < deadline + 7000) {
				idle(200);
				home = shadowOf(intro).getNextStartedActivity();
			}
			if (home != null) {
				show("home", Robolectric.buildActivity(TheVampireDiariesItaliaActivity.class, home).setup().get());
			}
		} finally {
			server.stop();
		}
	}

	private static void idle(long ms) throws InterruptedException {
		Thread.sleep(ms);
		ShadowLooper.idleMainLooper();
	}

	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Prints the screen's title and texts, and those of the dialog shown over it. */
	private static void show(String name, Activity activity) throws Exception {
		System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		View root = activity.getWindow().getDecorView();
		print(root, "   ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog \"" + shadowOf(dialog).getTitle() + "\"");
			root = dialog.getWindow().getDecorView();
			print(root, "     ");
		}
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   picture: target/" + name + ".png");
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String kind = view instanceof Button ? "button" : "text";
			System.out.println(indent + kind + ": " + ((TextView) view).getText().toString().trim().replace("\n", "\n" + indent + "      "));
		} else if (view.getId() > 0 && !(view instanceof ViewGroup)) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
