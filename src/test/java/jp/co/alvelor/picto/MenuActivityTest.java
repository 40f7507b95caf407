package jp.co.alvelor.picto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Button;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
	private MenuActivity menu() {
		preferences.edit().putInt("icon_setting", 1).commit();
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	private Intent pressAndWait(Activity activity, int button) {
		activity.findViewById(button).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		return shadowOf(activity).getNextStartedActivityForResult() == null ? null
				: shadowOf(activity).peekNextStartedActivity();
	}

	@Test
	public void startsFromTheLauncherIntentAndShowsTheMenu() {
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
}
