/*
 * Builds ManualActivity under different default locales and reads which URL its web view loaded
 * last. The original default locale is saved in a field and put back after each test.
 */
package jp.co.alvelor.picto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private ManualActivity manualIn(Locale locale) {
		// The locale must be set before building, since the manual is chosen while the activity is
		// set up.
		Locale.setDefault(locale);
		return Robolectric.buildActivity(ManualActivity.class).setup().get();
	}

	private String loaded(ManualActivity manual) {
		return shadowOf((WebView) manual.findViewById(R.id.manual_web)).getLastLoadedUrl();
	}

	@Test
	public void loadsTheManualOfItsLocaleAndCloses() {
		assertEquals(ManualActivity.MANUAL_ZH_TW, loaded(manualIn(Locale.TAIWAN)));
		assertEquals(ManualActivity.MANUAL_ZH, loaded(manualIn(Locale.CHINA)));
		// zh_HK matches neither Chinese case, so it gets MANUAL_JP just as Japan does.
		assertEquals(ManualActivity.MANUAL_JP, loaded(manualIn(new Locale("zh", "HK"))));
		ManualActivity manual = manualIn(Locale.JAPAN);
		assertEquals(ManualActivity.MANUAL_JP, loaded(manual));
		manual.findViewById(R.id.button_manual_close).performClick();
		assertTrue(manual.isFinishing());
	}
}
