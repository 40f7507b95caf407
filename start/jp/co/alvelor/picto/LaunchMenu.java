/*
 * Walks the visible view tree of the menu window, and of the latest dialog if it is still showing,
 * and prints every non-empty text, marking buttons.
 */
package jp.co.alvelor.picto;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the app in Robolectric from its launcher intent, with the stand-ins in place,
 * waits for the first run's image copy and prints what the menu and its dialog show.
 * Run with: mvn -q test -Dtest=LaunchMenu
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMenu {
	@Test
	public void launch() throws Exception {
		Device.standIns();
		Intent launcher = Device.context().getPackageManager().getLaunchIntentForPackage(Device.context().getPackageName());
		System.out.println("launcher intent: " + launcher);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launcher).setup().get();
		// Also passes when there is no dialog at all. It holds the print back only while a
		// progress dialog is the latest one.
		Device.waitFor(() -> !(Device.dialog() instanceof CustomProgressDialog));
		System.out.println("menu shows:");
		print(menu.getWindow().getDecorView());
		Dialog dialog = Device.dialog();
		// The latest dialog may be null or already closed; only one still showing is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog shows:");
			print(dialog.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		// A hidden or gone view ends the walk for its whole subtree, since its children are off
		// screen as well.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button extends TextView, so buttons are printed here with a tag. A view with empty text
		// prints nothing, but its children are still visited.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
