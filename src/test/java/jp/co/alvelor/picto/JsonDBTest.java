/*
 * Checks what constructing JsonDB does with the network: for each of nine types it should store a
 * count under type_icon_size and write each icon as a 100 by 100 PNG named type_picto_i.png in the
 * files dir. The second test stops StandInServer's resize service, and a finally block restarts
 * the server whatever happens. With the service stopped, the counts must still be stored but no
 * icon file written.
 */
package jp.co.alvelor.picto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class JsonDBTest {
	private static final String[] TYPES = { "pop", "kirakira", "fuwafuwa", "heart", "animal", "word", "omoshiro", "face", "season" };

	@Before
	public void setUp() throws Exception {
		Device.standIns();
	}

	private static int count(String type) {
		// The default of -1 tells an unset count apart from a stored 0.
		return PreferenceManager.getDefaultSharedPreferences(Device.context()).getInt(type + "_icon_size", -1);
	}

	@Test
	public void fetchesEveryIconAtSize100AndStoresTheCounts() throws Exception {
		new JsonDB(Device.context());
		for (String type : TYPES) {
			// Every type is expected to hold a count of 2.
			assertEquals(type, 2, count(type));
			for (int i = 0; i < 2; i++) {
				Bitmap icon = BitmapFactory.decodeStream(new FileInputStream(new File(Device.context().getFilesDir(), type + "_picto_" + i + ".png")));
				assertEquals(100, icon.getWidth());
				assertEquals(100, icon.getHeight());
			}
		}
		Bitmap pop = BitmapFactory.decodeStream(new FileInputStream(new File(Device.context().getFilesDir(), "pop_picto_0.png")));
		assertEquals(Color.parseColor("#f4511e"), pop.getPixel(50, 50));
	}

	@Test
	public void withTheServerDownWritesNoFileButStoresTheCounts() throws Exception {
		StandInServer.stopResize();
		try {
			new JsonDB(Device.context());
		} finally {
			StandInServer.start();
		}
		for (String type : TYPES) {
			assertEquals(2, count(type));
			assertFalse(new File(Device.context().getFilesDir(), type + "_picto_0.png").exists());
		}
	}
}
