/*
 * Robolectric tests of ShareActivity, opened on a JPEG written to external storage and registered
 * in MediaStore. setUp writes a 640×640 photo and inserts its path; open() starts the activity
 * with the resulting content URI in the share_image extra. The helpers sign in the way the
 * settings screen would. signInTwitter runs the OAuth exchange through SettingActivityTest.signIn
 * and fills twitter_setting, and signInFacebookAndMixi drives the Facebook and MixiContainer
 * classes directly. The tests then check the labels, the toggles and their saved state in
 * share_setting, the chain of post dialogs, what each service recorded, and the other-app share
 * and navigation buttons. The record lists are static, so tests read them relative to their size
 * before the action.
 */
package jp.co.alvelor.picto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.oblato.android.sdk.CallbackListener;
import jp.oblato.android.sdk.Config;
import jp.oblato.android.sdk.ErrorInfo;
import jp.oblato.android.sdk.MixiContainer;
import jp.oblato.android.sdk.MixiContainerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	private File picture;
	/**
	 * The MediaStore URI of picture. It is sent in the share_image extra and must come back
	 * unchanged as EXTRA_STREAM.
	 */
	private Uri saved;
	private ActivityController<ShareActivity> controller;
	private ShareActivity share;

	@Before
	public void setUp() throws Exception {
		Device.standIns();
		picture = Device.photo(new File(Environment.getExternalStorageDirectory(), "PICTO/picto_20261216_101010.jpg"), 640, 640, Color.GREEN);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, picture.getPath());
		saved = Device.context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * setup() takes the activity through create, start and resume, so the labels and toggles are
	 * final when this returns.
	 */
	private ShareActivity open() {
		controller = Robolectric.buildActivity(ShareActivity.class,
				new Intent(Device.context(), ShareActivity.class).putExtra("share_image", saved)).setup();
		return share = controller.get();
	}

	private ToggleButton toggle(int id) {
		return (ToggleButton) share.findViewById(id);
	}

	/** A tap reaches only a toggle that takes clicks. */
	private void tap(int id) {
		// performClick runs the listener whether or not the view is clickable, so this assert is
		// what stops a test from toggling a disabled service.
		assertTrue(toggle(id).isClickable());
		toggle(id).performClick();
	}

	private String name(int id) {
		return Device.text(share.getWindow().getDecorView(), id);
	}

	/** Signs in to the Twitter stand-in as TwitterSetting and SettingActivity do. */
	private void signInTwitter(String name) throws Exception {
		TwitterSetting twitter = new TwitterSetting(Device.context());
		// askOauth returns the authorize URL with its request token. The browser step answers with
		// the callback URI that holds the oauth_verifier, which is then exchanged for the access
		// token.
		Uri callback = SettingActivityTest.signIn(twitter.askOauth("setting://oauth"), name);
		AccessToken token = twitter.getOauth().getOAuthAccessToken(callback.getQueryParameter("oauth_verifier"));
		// The same three keys SettingActivity stores on a Twitter sign-in, so the share screen
		// cannot tell the difference.
		SettingActivityTest.preferences("twitter_setting").edit().putString("key_token", token.getToken())
				.putString("key_token_secret", token.getTokenSecret()).putString("twitter_username", name).commit();
	}

	/** Signs in to the Facebook and mixi stand-ins; their sign-in screens answer OK. */
	private void signInFacebookAndMixi(Activity activity) {
		Facebook facebook = new Facebook(FacebookSetting.FACEBOOK_APP_ID);
		// authorize must come first: authorizeCallback returns early while no listener is set, and
		// it also requires request code 32665.
		facebook.authorize(activity, new String[0], new Facebook.DialogListener() {
			public void onComplete(Bundle values) {}
			public void onFacebookError(FacebookError e) {}
			public void onError(DialogError e) {}
			public void onCancel() {}
		});
		facebook.authorizeCallback(32665, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-2").putExtra("name", "Hanako"));
		// An expiry of 0, which matches what getAccessExpires gives for a session.
		new FacebookSetting(activity).saveFBToken(facebook.getAccessToken(), 0);
		MixiContainer mixi = MixiContainerFactory.getContainer(new Config());
		mixi.authorize(activity, new String[0], 1, new CallbackListener() {
			public void onComplete(Bundle values) {}
			public void onCancel() {}
			public void onFatal(ErrorInfo error) {}
			public void onError(ErrorInfo error) {}
		});
		// The container stores the token and display_name in preferences of its own, where a
		// container created later by the activity finds them. The request code is not checked.
		mixi.authorizeCallback(1, Activity.RESULT_OK, new Intent().putExtra("access_token", "m-2").putExtra("display_name", "Taro"));
	}

	private void installMixiApp() {
		PackageInfo mixiApp = new PackageInfo();
		// The name matches the package that MixiContainer.authorize addresses its intent to.
		mixiApp.packageName = "jp.oblato";
		shadowOf(Device.context().getPackageManager()).installPackage(mixiApp);
	}

	@Test
	public void opensWithTheStoredNamesAndToggles() throws Exception {
		// All three are stored as chosen, yet with no sign-in the Facebook toggle opens unchecked
		// and the mixi toggle cannot be clicked.
		SettingActivityTest.preferences("share_setting").edit().putBoolean("Twitter", true).putBoolean("Facebook", true)
				.putBoolean("mixi", true).commit();
		open();
		assertEquals("未ログイン", name(R.id.text_twitter_id));
		assertEquals("未ログイン", name(R.id.text_facebook_id));
		assertEquals("未ログイン", name(R.id.text_mixi_id));
		assertFalse(toggle(R.id.toggle_facebook).isChecked());
		assertFalse(toggle(R.id.toggle_mixi).isClickable());
		// Without a stored token there is no client, and a tweet answers false.
		assertFalse(new TwitterSetting(share).tweet(picture, "sunset", ""));

		signInTwitter("alice");
		signInFacebookAndMixi(share);
		SettingActivityTest.preferences("share_setting").edit().putBoolean("Twitter", true).putBoolean("mixi", true).commit();
		// The activity rereads sign-ins on resume. The Twitter label and toggle follow at once,
		// but mixi still shows 未ログイン while its app is absent.
		controller.pause().resume();
		Device.idle();
		assertEquals("@alice", name(R.id.text_twitter_id));
		assertTrue(toggle(R.id.toggle_twitter).isChecked());
		assertEquals("未ログイン", name(R.id.text_mixi_id));
		// The first resume after the Facebook sign-in fetches the name in the background; the
		// label shows it only on a later resume.
		Device.waitFor(() -> SettingActivityTest.preferences("facebook_setting").getString("facebook_username", null) != null);

		// mixi is offered once its app is installed; Facebook's name came with its first resume.
		installMixiApp();
		SettingActivityTest.preferences("share_setting").edit().putBoolean("mixi", true).commit();
		controller.pause().resume();
		Device.idle();
		assertEquals("Hanako", name(R.id.text_facebook_id));
		assertTrue(toggle(R.id.toggle_facebook).isClickable());
		assertFalse(toggle(R.id.toggle_facebook).isChecked());
		assertEquals("Taro", name(R.id.text_mixi_id));
		assertTrue(toggle(R.id.toggle_mixi).isChecked());
		assertTrue(toggle(R.id.toggle_mixi).isClickable());
	}

	@Test
	public void aToggleIsRememberedAndPostingNeedsOne() throws Exception {
		signInTwitter("alice");
		open();
		// With no toggle on, posting shows a toast and opens no dialog.
		share.findViewById(R.id.button_share_post).performClick();
		assertEquals("投稿先を選んでください", Device.toast());
		assertNull(Device.dialog());
		tap(R.id.toggle_twitter);
		// Each tap writes its choice at once. The getBoolean defaults are the opposite of the
		// expected values, so a key that was never written fails both checks.
		assertTrue(SettingActivityTest.preferences("share_setting").getBoolean("Twitter", false));
		tap(R.id.toggle_twitter);
		assertFalse(SettingActivityTest.preferences("share_setting").getBoolean("Twitter", true));
	}

	/**
	 * Drives one post: a confirm dialog titled 投稿, then a progress dialog, then a
	 * CustomAlertDialog titled 共有. The result arrives from background work, hence waitFor. The
	 * dialog shown just before the result must be the progress dialog, already closed.
	 */
	private void post(String description) throws Exception {
		((EditText) share.findViewById(R.id.edit_descr)).setText(description);
		share.findViewById(R.id.button_share_post).performClick();
		assertEquals("投稿", Device.dialogTitle());
		Device.press(R.id.button_positive_dialog);
		Device.waitFor(() -> Device.dialog() instanceof CustomAlertDialog);
		assertEquals("共有", Device.dialogTitle());
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertTrue(shown.get(shown.size() - 2) instanceof CustomProgressDialog);
		assertFalse(shown.get(shown.size() - 2).isShowing());
	}

	@Test
	public void postsThePictureToEveryChosenServiceThenReturnsToTheMenu() throws Exception {
		signInTwitter("alice");
		open();
		signInFacebookAndMixi(share);
		installMixiApp();
		// The first resume picks up the new sign-ins and starts the Facebook name fetch; the
		// second, after the wait, shows the name and makes the Facebook toggle clickable.
		controller.pause().resume();
		Device.waitFor(() -> SettingActivityTest.preferences("facebook_setting").getString("facebook_username", null) != null);
		controller.pause().resume();
		Device.idle();
		tap(R.id.toggle_twitter);
		tap(R.id.toggle_facebook);
		tap(R.id.toggle_mixi);
		// Counted before posting, so only a photo uploaded by this post is looked at.
		int photos = AsyncFacebookRunner.PHOTOS.size();
		post("sunset");
		byte[] jpeg = Files.readAllBytes(picture.toPath());
		// The Twitter picture must be the file's bytes exactly.
		assertArrayEquals(jpeg, StandInServer.PICTURES.get(StandInServer.PICTURES.size() - 1));
		String url = "http://twitpic.com/" + Integer.toString(StandInServer.PICTURES.size(), 36);
		assertEquals("alice: sunset " + url + " #PICTO", StandInServer.STATUSES.get(StandInServer.STATUSES.size() - 1));
		assertArrayEquals(jpeg, MixiContainer.VOICES.get(MixiContainer.VOICES.size() - 1));
		// The Facebook upload runs on the runner's own thread, so it may land after the result
		// dialog. Only its width is checked, by decoding it.
		Device.waitFor(() -> AsyncFacebookRunner.PHOTOS.size() > photos);
		byte[] photo = AsyncFacebookRunner.PHOTOS.get(photos);
		assertEquals(640, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		// The positive button of the result dialog leads to MenuActivity.
		Device.press(R.id.button_positive_dialog);
		assertEquals(MenuActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());

		// Without a description the status is the URL and the tag; a service that fails stops no other.
		post("");
		url = "http://twitpic.com/" + Integer.toString(StandInServer.PICTURES.size(), 36);
		assertEquals("alice: " + url + " #PICTO", StandInServer.STATUSES.get(StandInServer.STATUSES.size() - 1));
		int statuses = StandInServer.STATUSES.size();
		int voices = MixiContainer.VOICES.size();
		// The resume makes the activity read the changed token. Twitter then rejects the post and
		// records no status, while mixi still records one more picture.
		SettingActivityTest.preferences("twitter_setting").edit().putString("key_token", "revoked").commit();
		controller.pause().resume();
		post("again");
		assertEquals(statuses, StandInServer.STATUSES.size());
		assertEquals(voices + 1, MixiContainer.VOICES.size());
	}

	@Test
	public void sharesToAnotherAppOrToastsWithoutOne() {
		open();
		share.findViewById(R.id.button_share_other).performClick();
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
		// From here, Robolectric throws ActivityNotFoundException for an intent that no activity
		// handles. The second click therefore finds no share target and toasts.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		share.findViewById(R.id.button_share_other).performClick();
		assertEquals("共有できるアプリが見つかりません", Device.toast());
	}

	@Test
	public void settingsBackAndHome() throws Exception {
		open();
		share.findViewById(R.id.button_share_setting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(share).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Signing in while the activity is paused shows up as @carol on resume, the same path a
		// return from the settings screen takes.
		controller.pause();
		signInTwitter("carol");
		controller.resume();
		assertEquals("@carol", name(R.id.text_twitter_id));

		share.findViewById(R.id.button_return_home).performClick();
		// Going home asks first; only the positive button starts MenuActivity.
		assertEquals("メニューに戻る", Device.dialogTitle());
		Device.press(R.id.button_positive_dialog);
		assertEquals(MenuActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		share.findViewById(R.id.button_return_edit).performClick();
		// The return-to-edit button simply finishes this activity.
		assertTrue(share.isFinishing());
	}
}
