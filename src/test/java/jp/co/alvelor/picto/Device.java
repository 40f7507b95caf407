/*
 * Helpers shared by the Robolectric tests for preparing the environment and driving the UI from
 * the test thread. standIns must run before any activity is built: it installs AndroidUrlContent,
 * starts StandInServer and registers MediaStoreStandIn for the "media" authority. Work posted to
 * the main looper runs only when idle or waitFor drains it, so helpers that click call idle
 * afterwards. The dialog and toast helpers always read whichever one was shown last.
 */
package jp.co.alvelor.picto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidUrlContent;
import standin.MediaStoreStandIn;
import standin.StandInServer;

/** The device's part in the tests: the stand-ins in place, the main looper, dialogs and toasts. */
final class Device {
	static void standIns() throws Exception {
		AndroidUrlContent.install();
		StandInServer.start();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as other threads answer. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds in all, and drains the looper each
		// round so results posted from worker threads get delivered.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		// Checks once more so that a timeout fails the test instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String text(View root, int id) {
		return String.valueOf(((TextView) root.findViewById(id)).getText());
	}

	static String dialogTitle() {
		// Looks the title up in the decor view, so it works only when the latest dialog's layout
		// has R.id.dialog_title.
		return text(dialog().getWindow().getDecorView(), R.id.dialog_title);
	}

	static void press(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	static String toast() {
		// Returns null when no toast has been shown; otherwise reads the text from the custom
		// toast layout, not from the toast's message.
		return ShadowToast.getLatestToast() == null ? null
				: text(ShadowToast.getLatestToast().getView(), R.id.custom_toast_text);
	}

	/** A photo as the camera, the gallery or the crop app writes it: one colour, width by height. */
	static File photo(File file, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// Creates any missing parent folder, such as PICTO, so a photo can be placed wherever the
		// app expects one.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Even at quality 100 JPEG shifts colours slightly, which is why saved pictures are
			// compared with a tolerance.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}
}
