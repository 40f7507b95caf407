/*
 * Drives MenuActivity through the first-run copy of bundled images, the network and storage
 * errors, the camera and gallery paths through cropping to EditActivity, and the manual, settings
 * and follow buttons. The icon_setting preference decides whether the copy runs: menuController
 * writes 1 first so most tests skip it, while the first-run tests leave it unset. Results of
 * started activities are fed back through receiveResult, and anything finished off the main thread
 * is awaited with Device.waitFor.
 */
package jp.co.alvelor.picto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	private SharedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		Device.standIns();
		preferences = PreferenceManager.getDefaultSharedPreferences(Device.context());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The images of this versionCode are in place already, so the menu opens without copying. */
	private ActivityController<MenuActivity> menuController() {
		// 1 is the value a completed copy stores, as the first-run test checks.
		preferences.edit().putInt("icon_setting", 1).commit();
		return Robolectric.buildActivity(MenuActivity.class).setup();
	}

	private MenuActivity menu() {
		return menuController().get();
	}

	/** A press plays the button's animation; the menu acts when it ends. */
	private static void press(MenuActivity menu, int button) {
		menu.findViewById(button).performClick();
		// Advances the main looper's clock by one second so the press animation ends and the
		// action tied to its end runs.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void offline() {
		// Clearing the active network info makes the menu see no connection.
		shadowOf((ConnectivityManager) Device.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void startsFromTheLauncherIntentAndShowsTheMenu() {
		// The launcher intent is resolved from the package's manifest, so this also checks that
		// MenuActivity is the entry point.
		Intent launcher = Device.context().getPackageManager().getLaunchIntentForPackage("jp.co.alvelor.picto");
		preferences.edit().putInt("icon_setting", 1).commit();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launcher).setup().get();
		assertEquals(new ComponentName(Device.context(), MenuActivity.class), launcher.getComponent());
		assertEquals("カメラ", Device.text(menu.getWindow().getDecorView(), R.id.button_camera));
		assertEquals("ギャラリー", Device.text(menu.getWindow().getDecorView(), R.id.button_gallery));
		assertEquals("使い方", Device.text(menu.getWindow().getDecorView(), R.id.button_manual));
		assertTrue(menu.findViewById(R.id.button_share_setting).isShown());
		assertNull(Device.dialog());
	}

	@Test
	public void firstRunCopiesTheBundledImagesOnceThenSaysSo() throws Exception {
		Robolectric.buildActivity(MenuActivity.class).setup();
		// The progress dialog appears first; when the copy ends it is dismissed and the alert
		// becomes the latest dialog.
		Dialog progress = Device.dialog();
		assertTrue(progress instanceof CustomProgressDialog);
		assertTrue(progress.isShowing());
		Device.waitFor(() -> Device.dialog() instanceof CustomAlertDialog);
		assertFalse(progress.isShowing());
		assertEquals("更新完了", Device.dialogTitle());
		File files = Device.context().getFilesDir();
		// A sample of copied names covering frames, frame thumbnails, the no-frame image, corocoro
		// icons and stamps.
		for (String name : new String[] { "picto_frame_season_12.png", "picto_framethumb_simple_0.png",
				"picto_frame_noframe_0.png", "picto_corocoro_fuwafuwa_16.png", "picto_stamp_omoshiro_49.png" }) {
			assertTrue(name, new File(files, name).isFile());
		}
		assertEquals(1, preferences.getInt("icon_setting", 0));
		// The copy records per-category counts, such as 13 season frames and 49 heart stamps,
		// which the editor tests also expect.
		assertEquals(13, preferences.getInt("season_frame_size", 0));
		assertEquals(49, preferences.getInt("heart_stamp_size", 0));
		Device.press(R.id.button_positive_dialog);
		assertFalse(Device.dialog().isShowing());

		// A later start with the same versionCode copies nothing.
		new File(files, "picto_stamp_pop_0.png").delete();
		Robolectric.buildActivity(MenuActivity.class).setup();
		// A short wait gives any background copy time to run before checking that the deleted file
		// did not come back.
		Thread.sleep(200);
		Device.idle();
		assertFalse(new File(files, "picto_stamp_pop_0.png").exists());
		assertFalse(Device.dialog().isShowing());
	}

	@Test
	public void firstRunWithoutANetworkOffersTheSettingsOrQuits() {
		offline();
		// On a first run with no network the menu shows a network error instead of copying.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertEquals("ネットワークエラー", Device.dialogTitle());
		Device.press(R.id.button_positive_dialog);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
		assertFalse(Device.dialog().isShowing());

		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		Device.press(R.id.button_negative_dialog);
		assertEquals("アプリを終了します", Device.toast());
		assertTrue(menu.isFinishing());
		// Quitting leaves the files dir empty, so nothing was copied.
		assertEquals(0, Device.context().getFilesDir().list().length);
	}

	@Test
	public void unmountedStorageOffersTheSettingsOrQuits() {
		// Storage is checked even when the images are already in place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MenuActivity menu = menu();
		assertEquals("SDカードエラー", Device.dialogTitle());
		Device.press(R.id.button_positive_dialog);
		assertEquals(Settings.ACTION_MEMORY_CARD_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());

		menu = menu();
		Device.press(R.id.button_negative_dialog);
		assertEquals("アプリを終了します", Device.toast());
		assertTrue(menu.isFinishing());
	}

	/** Media.cameraCrop takes its crop app from a system gallery app. */
	private void installSystemGallery() {
		// The crop intent is expected to target com.android.camera.CropImage once this system
		// package is installed.
		PackageInfo gallery = new PackageInfo();
		gallery.packageName = "com.android.gallery";
		gallery.applicationInfo = new ApplicationInfo();
		gallery.applicationInfo.packageName = gallery.packageName;
		gallery.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(Device.context().getPackageManager()).installPackage(gallery);
	}

	private File dataOf(Uri uri) {
		// Reads the file path that the media row stores in its DATA column.
		try (Cursor cursor = Device.context().getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			return new File(cursor.getString(0));
		}
	}

	/** The crop app writes its 640x640 output where it is asked; the menu then opens the editor. */
	private void cropAndExpectEditor(MenuActivity menu, Intent crop) throws Exception {
		// The crop must ask for 640 by 640 output inside the PICTO folder.
		assertEquals(640, crop.getIntExtra("outputX", 0));
		assertEquals(640, crop.getIntExtra("outputY", 0));
		File output = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "PICTO"), output.getParentFile());
		Device.photo(output, 640, 640, Color.BLUE);
		// The result carries no data, so the menu has to rely on the output location it chose.
		shadowOf(menu).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Intent edit = shadowOf(menu).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(Uri.fromFile(output), edit.getParcelableExtra("image"));
		// The draft name embeds the time extra the editor receives.
		assertEquals("picto_" + edit.getStringExtra("time") + "_druft.jpg", output.getName());
	}

	@Test
	public void cameraPhotoIsScannedCroppedAndEdited() throws Exception {
		installSystemGallery();
		MenuActivity menu = menu();
		press(menu, R.id.button_camera);
		Intent camera = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to a media row made in advance, whose file lies in PICTO.
		File photo = dataOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals("PICTO", photo.getParentFile().getName());
		// 1200 by 900 is larger than the crop output, as a camera photo would be.
		Device.photo(photo, 1200, 900, Color.RED);
		shadowOf(menu).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The crop request is started off the main thread, so the test waits for it.
		Device.waitFor(() -> shadowOf(menu).peekNextStartedActivityForResult() != null);
		Intent crop = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.CropImage", crop.getComponent().getClassName());
		assertEquals(photo, dataOf(crop.getData()));
		cropAndExpectEditor(menu, crop);
	}

	@Test
	public void galleryPhotoIsCroppedAndEditedOrToastsWithoutACropApp() throws Exception {
		ActivityController<MenuActivity> controller = menuController();
		MenuActivity menu = controller.get();
		press(menu, R.id.button_gallery);
		Intent gallery = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		// The picked URI is expected to reach the crop intent unchanged.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(menu).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// The menu may be made anew while the crop app is open; the crop's output stays known.
		menu = controller.recreate().get();
		cropAndExpectEditor(menu, crop);

		// Clears activities left over from the first pass so that the next checks see only the
		// second.
		shadowOf(menu).clearNextStartedActivities();
		press(menu, R.id.button_gallery);
		gallery = shadowOf(menu).getNextStartedActivityForResult().intent;
		// checkActivities makes starting an intent with no matching activity throw, as on a device
		// without a crop app; the menu answers with a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(menu).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("写真を切り抜けるアプリがありません", Device.toast());
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
	}

	@Test
	public void manualOpensOnlineAndToastsOffline() {
		MenuActivity menu = menu();
		// Online the manual opens; offline a toast explains and no activity starts.
		press(menu, R.id.button_manual);
		assertEquals(ManualActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		offline();
		press(menu, R.id.button_manual);
		assertEquals("ネットワークに接続されていないため、使い方を表示できません", Device.toast());
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void settingsAndFollowButtonsOpenTheirScreens() {
		MenuActivity menu = menu();
		menu.findViewById(R.id.button_share_setting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// The follow buttons open view intents; only the scheme of the Facebook one is checked.
		menu.findViewById(R.id.button_twitter_follow).performClick();
		Intent follow = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, follow.getAction());
		assertEquals("https://twitter.com/sample_account", follow.getDataString());
		menu.findViewById(R.id.button_facebook_follow).performClick();
		follow = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, follow.getAction());
		assertEquals("https", follow.getData().getScheme());
	}
}
