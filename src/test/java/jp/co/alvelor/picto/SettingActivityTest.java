/*
 * Robolectric tests of SettingActivity's three sign-in rows. Each test clicks a row's button and
 * answers the sign-in it started, the way the browser or the outside app would. It then checks the
 * row's label, the button's background and what the activity stored in the twitter_setting,
 * facebook_setting and mixi_setting preferences. setUp builds and resumes a fresh activity and
 * keeps its controller, so a test can pause it, resume it and send new intents to that same
 * instance. Twitter answers through a browser redirect that arrives by newIntent; Facebook and
 * mixi answer through activity results, and their names arrive later, so tests wait or idle before
 * checking. preferences and signIn are static because ShareActivityTest uses them to sign in too.
 */
package jp.co.alvelor.picto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * Kept so tests can pause, resume and send newIntent to the very activity setUp built.
	 */
	private ActivityController<SettingActivity> controller;
	private SettingActivity setting;

	@Before
	public void setUp() throws Exception {
		Device.standIns();
		controller = Robolectric.buildActivity(SettingActivity.class).setup();
		setting = controller.get();
		Thread.sleep(100); // the Facebook runner ends the logged-out session on a thread of its own
		Device.idle();
	}

	/**
	 * Opens one of the app's private preference files by name. Tests read back what the activity
	 * wrote, so these names must match the ones the activity uses.
	 */
	static SharedPreferences preferences(String name) {
		return Device.context().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private void assertRow(String name, int text, int button) {
		assertEquals(name, Device.text(setting.getWindow().getDecorView(), text));
		int art = shadowOf(setting.findViewById(button).getBackground()).getCreatedFromResId();
		assertEquals(name.equals("未ログイン") ? R.drawable.btn_login : R.drawable.btn_logout, art);
	}

	/** The browser: opens the sign-in page, signs in as the name and answers the redirect. */
	static Uri signIn(String url, String name) throws Exception {
		// The page must answer 200 to a plain GET before the form step, so a broken page fails
		// here rather than at the redirect.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		// The authorize URL already carries a query (oauth_token=...), so the name is joined with
		// & rather than ?.
		HttpURLConnection form = (HttpURLConnection) new URL(url + "&name=" + name).openConnection();
		// Redirects are not followed, so the 302 and its Location header stay readable. The
		// Location is the app's callback URI, which carries the oauth_verifier that
		// ShareActivityTest reads.
		form.setInstanceFollowRedirects(false);
		assertEquals(302, form.getResponseCode());
		return Uri.parse(form.getHeaderField("Location"));
	}

	@Test
	public void twitterSignsInThroughTheBrowserAndALaterStartShowsTheStoredName() throws Exception {
		setting.findViewById(R.id.button_twitter_login_setting).performClick();
		// The click opens a browser with ACTION_VIEW rather than an activity for a result, so the
		// answer can come back only as a new intent.
		Intent browser = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
		// Paused as it would be while the browser is in front, so the callback goes through the
		// pause, newIntent, resume order that a real return takes.
		controller.pause();
		Intent callback = new Intent(Intent.ACTION_VIEW, signIn(browser.getDataString(), "alice"));
		// Resolving the intent through the package manager checks the manifest. The callback URI
		// must reach SettingActivity, and singleTask makes it arrive at the existing instance
		// through onNewIntent instead of starting a second activity.
		ActivityInfo target = setting.getPackageManager().resolveActivity(callback, 0).activityInfo;
		assertEquals(SettingActivity.class.getName(), target.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
		// newIntent, then resume: the activity trades the oauth_verifier for an access token,
		// stores it and redraws the row.
		controller.newIntent(callback).resume();
		assertRow("@alice", R.id.text_twitter_id_setting, R.id.button_twitter_login_setting);
		// The name is stored bare and shown with an @ in front, so alice becomes @alice.
		assertEquals("alice", preferences("twitter_setting").getString("twitter_username", null));
		assertTrue(preferences("twitter_setting").getString("key_token_secret", null) != null);

		// A stored name is shown as it is: the server knows no such token.
		preferences("twitter_setting").edit().putString("key_token", "gone").putString("twitter_username", "bob").commit();
		// A new instance, not the controller's, so only what is in the preferences can decide the
		// row.
		setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertRow("@bob", R.id.text_twitter_id_setting, R.id.button_twitter_login_setting);
	}

	@Test
	public void twitterSignsOut() {
		// Seeded behind the activity's back. The pause and resume make the activity reread the
		// file, and a click on a signed-in row then signs out.
		preferences("twitter_setting").edit().putString("key_token", "t").putString("key_token_secret", "s")
				.putString("twitter_username", "alice").commit();
		controller.pause().resume();
		setting.findViewById(R.id.button_twitter_login_setting).performClick();
		assertRow("未ログイン", R.id.text_twitter_id_setting, R.id.button_twitter_login_setting);
		// Sign-out empties the whole twitter_setting file; the token, the secret and the name all
		// go.
		assertTrue(preferences("twitter_setting").getAll().isEmpty());
	}

	@Test
	public void facebookSignsInShowsTheNameOnTheNextResumeAndSignsOut() throws Exception {
		setting.findViewById(R.id.button_facebook_login_setting).performClick();
		IntentForResult signIn = shadowOf(setting).getNextStartedActivityForResult();
		// 32665 is the request code the Facebook class sends with its sign-in intent.
		// authorizeCallback takes only a result that carries this code.
		assertEquals(32665, signIn.requestCode);
		controller.pause();
		// These are the extras Facebook.authorizeCallback reads. A result that lacks either
		// access_token or name counts as a cancel.
		shadowOf(setting).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "fb-1").putExtra("name", "Hanako"));
		controller.resume();
		// The token is stored as soon as the result arrives. The name comes later, from a request
		// answered on another thread, hence the wait.
		assertEquals("fb-1", preferences("facebook_setting").getString("facebook_token", null));
		Device.waitFor(() -> preferences("facebook_setting").getString("facebook_username", null) != null);
		// The row is redrawn only on resume, so a second pause and resume are needed to show a
		// name fetched after the first.
		controller.pause().resume();
		assertRow("Hanako", R.id.text_facebook_id_setting, R.id.button_facebook_login_setting);

		setting.findViewById(R.id.button_facebook_login_setting).performClick();
		// The row turns logged out at once. The preferences are cleared only when the logout
		// answer arrives on the runner's thread.
		assertRow("未ログイン", R.id.text_facebook_id_setting, R.id.button_facebook_login_setting);
		Device.waitFor(() -> preferences("facebook_setting").getAll().isEmpty());
	}

	@Test
	public void mixiSignsInThenShowsTheProfileNameAndSignsOut() throws Exception {
		setting.findViewById(R.id.button_mixi_login_setting).performClick();
		IntentForResult signIn = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(0x18A, signIn.requestCode);
		// The sign-in intent is addressed to the jp.oblato package, which the mixi container sets
		// on it.
		assertEquals("jp.oblato", signIn.intent.getPackage());
		shadowOf(setting).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "mixi-1").putExtra("display_name", "Taro"));
		// With no pause, the result is handled at once, yet the row still reads 未ログイン. The profile
		// answer is posted to the main looper and runs only after Device.idle.
		assertEquals("未ログイン", Device.text(setting.getWindow().getDecorView(), R.id.text_mixi_id_setting));
		Device.idle();
		assertRow("Taro", R.id.text_mixi_id_setting, R.id.button_mixi_login_setting);
		assertEquals("Taro", preferences("mixi_setting").getString("mixi_username", null));

		setting.findViewById(R.id.button_mixi_login_setting).performClick();
		// The logout answer is posted too, so the row and the preferences change only after
		// idling.
		Device.idle();
		assertRow("未ログイン", R.id.text_mixi_id_setting, R.id.button_mixi_login_setting);
		assertNull(preferences("mixi_setting").getString("mixi_username", null));
	}

	@Test
	public void cancelledSignInsLeaveTheRowsLoggedOutAndReturnFinishes() {
		setting.findViewById(R.id.button_facebook_login_setting).performClick();
		setting.findViewById(R.id.button_mixi_login_setting).performClick();
		controller.pause();
		// Drains every sign-in started for a result, here one per service. Each is cancelled with
		// null data, which sends both authorizeCallbacks down their cancel branch.
		for (IntentForResult signIn; (signIn = shadowOf(setting).getNextStartedActivityForResult()) != null;) {
			shadowOf(setting).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		}
		controller.resume();
		Device.idle();
		assertRow("未ログイン", R.id.text_facebook_id_setting, R.id.button_facebook_login_setting);
		assertRow("未ログイン", R.id.text_mixi_id_setting, R.id.button_mixi_login_setting);
		assertNull(preferences("facebook_setting").getString("facebook_token", null));

		setting.findViewById(R.id.button_return).performClick();
		assertTrue(setting.isFinishing());
	}
}
