/*
 * Shows the sharing screen for an image passed in as a content URI and posts it to Twitter,
 * Facebook and mixi, or hands it to another app. onCreate resolves the URI to a file path and
 * wires the buttons and toggles; each toggle keeps a flag and saves it to the "share_setting"
 * preferences. onResume rebuilds the service helpers, restores the saved toggles and shows each
 * account name, locking the toggle of any service with no login. The post button runs run() on a
 * worker thread, which tries each selected service in turn and then signals the handler to close
 * the progress dialog and show the result dialog.
 */
package jp.co.alvelor.picto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.oblato.android.sdk.CallbackListener;
import jp.oblato.android.sdk.Config;
import jp.oblato.android.sdk.ErrorInfo;
import jp.oblato.android.sdk.HttpMethod;
import jp.oblato.android.sdk.MixiContainer;
import jp.oblato.android.sdk.MixiContainerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Implements Runnable so the confirm dialog can start a plain Thread on this activity; run() is
 * the whole posting job.
 */
public class ShareActivity extends Activity implements Runnable {

	private GoogleAnalyticsTracker tracker;

	private ToggleButton twitterToggle, fbToggle, mixiToggle;
	private TextView twitterUserName, fbUserName, mixiUserName;
	/**
	 * Set to true by each post that reports success in run(), including the mixi completion
	 * callback.
	 */
	boolean isReturn = false;
	private String hashtag = "";
	private File imagePath;
	private Uri imageUri;
	/**
	 * Created fresh in onResume, so it is set before run() or onDestroy can use it.
	 */
	private MixiContainer mixiContainer;

	private Twitter twitter;
	public static final int REQUEST_SETTING = 1;
	private FacebookSetting fbSetting;
	private TwitterSetting twitterSetting;

	private CustomProgressDialog progressDialog;

	/**
	 * Mirror the three toggles; the post button refuses to start when all three are false, and
	 * run() skips any service whose flag is false.
	 */
	private boolean isTwitter = false;
	private boolean isFb = false;
	private boolean isMixi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("YOUR_ANALYTICS_ACCOUNT_ID", 60, this);
		tracker.trackPageView("/ShareActivity");
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// The URI is kept as it is for the ACTION_SEND hand-off, while the query below
			// resolves its Media.DATA column to a File, which the posting code needs; without
			// extras both stay null.
			imageUri = (Uri) extras.get("share_image");
			ContentResolver contentResolver = getContentResolver();
			String[] columns = {Media.DATA};
			Cursor cursor = contentResolver.query(imageUri, columns, null, null, null);
			cursor.moveToFirst();
			imagePath = new File(cursor.getString(0));
			cursor.close();
		}

		twitterUserName = (TextView) findViewById(R.id.text_twitter_id);
		fbUserName = (TextView) findViewById(R.id.text_facebook_id);
		mixiUserName = (TextView) findViewById(R.id.text_mixi_id);

		twitterToggle = (ToggleButton) findViewById(R.id.toggle_twitter);
		fbToggle = (ToggleButton) findViewById(R.id.toggle_facebook);
		mixiToggle = (ToggleButton) findViewById(R.id.toggle_mixi);

		Button shareButton = (Button) findViewById(R.id.button_share_post);
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// With nothing selected only a toast is shown, so no thread or progress dialog is
				// started.
				if (!isTwitter && !isFb && !isMixi) {
					customToast(R.string.message_checked_share).show();
				} else {
					final CustomAlertDialog customDialog = new CustomAlertDialog(
							ShareActivity.this, R.string.dialog_title_post_image,
							R.string.dialog_message_post_image);

					Button positiveButton = (Button)customDialog.findViewById(R.id.button_positive_dialog);
					positiveButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							customDialog.dismiss();
							// The progress dialog is shown before the thread starts; the handler
							// dismisses it once run() has finished.
							progressDialog = new CustomProgressDialog(ShareActivity.this, true);
							progressDialog.show();

							Thread thread = new Thread(ShareActivity.this);
							thread.start();
						}
					});

					Button negativeButton = (Button)customDialog.findViewById(R.id.button_negative_dialog);
					negativeButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							customDialog.dismiss();
						}
					});

					customDialog.show();
				}
			}
		});

		twitterToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Updating the flag and the preference together keeps the saved choice equal to
				// the toggle; setToggleState(false) in onResume also lands here, which clears the
				// saved choice for a service that is not logged in.
				isTwitter = isChecked;
				writePreferences("Twitter", isChecked);
			}
		});

		fbToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isFb = isChecked;
				writePreferences("Facebook", isChecked);
			}
		});

		mixiToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isMixi = isChecked;
				writePreferences("mixi", isChecked);
			}
		});

		// 他Intentへ画像渡し
		Button shareOtherButton = (Button) findViewById(R.id.button_share_other);
		shareOtherButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpg");
				intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// The event is tracked only when an activity was found; otherwise the custom toast
				// reports that no application can take the image.
				try {
					startActivity(intent);
					tracker.trackEvent("Clicks", "Other Intent", "clicked", 1);
				} catch (ActivityNotFoundException e) {
					customToast(R.string.message_application_not_found).show();
				}
			}
		});

		Button shareSettingButton = (Button) findViewById(R.id.button_share_setting);
		shareSettingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ShareActivity.this, SettingActivity.class);
				// No result is read back, but onResume runs on return from the settings screen and
				// rebuilds the account state, so new logins show up then.
				startActivityForResult(intent, REQUEST_SETTING);
			}
		});

		// 画像編集（前回に戻る）
		Button editReturnButton = (Button) findViewById(R.id.button_return_edit);
		editReturnButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button homeReturnButton = (Button) findViewById(R.id.button_return_home);
		homeReturnButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				final CustomAlertDialog customDialog = new CustomAlertDialog(
						ShareActivity.this, R.string.dialog_title_return_menu,
						R.string.dialog_message_share_image);

				Button positiveButton = (Button)customDialog.findViewById(R.id.button_positive_dialog);
				positiveButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// Opens the menu without finishing this activity, so this screen stays on
						// the back stack.
						Intent intent = new Intent(ShareActivity.this, MenuActivity.class);
						startActivity(intent);

						customDialog.dismiss();
					}
				});

				Button negativeButton = (Button)customDialog.findViewById(R.id.button_negative_dialog);
				negativeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});

				customDialog.show();
			}
		});
	}

	public void run() {

		// twitter is non-null only when TwitterSetting found a stored token pair; the description
		// is read from the text field at the moment of posting.
		if (twitter != null && isTwitter && imagePath.exists()) {
			boolean isPost = twitterSetting.tweet(imagePath,
							String.valueOf(((EditText) findViewById(R.id.edit_descr)).getText()), hashtag);
			if (isPost) {
				isReturn = true;
				tracker.trackEvent("Share", "Twitter", "clicked", 1);
			}
		}

		// auth(null) is used as a login check; the later auth call with the decoded bitmap is what
		// posts, and its boolean counts as success.
		if (fbSetting.auth(null) && isFb) {
			Bitmap bitmapImage = null;
			if (imagePath.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(imagePath);
		            // If opening or reading the file throws IOException, bitmapImage stays null
		            // and auth is still called with null.
		            bitmapImage = BitmapFactory.decodeStream(fis);
		            fis.close();

				} catch (IOException e) {

				}

				boolean isPost = fbSetting.auth(bitmapImage);
				if (isPost) {
					isReturn = true;
					tracker.trackEvent("Share", "Facebook", "clicked", 1);
				}

			}
		}

		if (isMixi) {
			// An unauthorized container gets one more init before the check below, so mixi is
			// skipped only if it is still unauthorized after that.
			if (!mixiContainer.isAuthorized()) {
				mixiContainer.init(this);
			}

			if (mixiContainer.isAuthorized()) {

				InputStream inputStream;
				try {
					inputStream = new FileInputStream(imagePath);
					String contentType = "image/jpeg";

					// The stream's available() count is passed as the body length; only onComplete
					// records anything, and errors, fatal errors and cancel are ignored.
					mixiContainer.send("/voice/statuses/update", contentType,
							inputStream, inputStream.available(), new CallbackListener() {
						public void onFatal(ErrorInfo errorInfo) {}
						public void onError(ErrorInfo errorInfo) {}
						public void onComplete(Bundle values) {
							isReturn = true;
							tracker.trackEvent("Share", "mixi", "clicked", 1);
						}
						public void onCancel() {}
					});

				} catch (FileNotFoundException e) {

				} catch (IOException e) {

				}
			}
		}
		// Sent after every selected service has been tried, whatever the outcome, so the
		// completion dialog appears even when nothing was posted.
		handler.sendEmptyMessage(0);
	}

	/**
	 * The category string is the preference key, and onResume reads the same keys: "Twitter",
	 * "Facebook" and "mixi".
	 */
	private void writePreferences(String category, boolean isChecked) {

		SharedPreferences pref = getSharedPreferences("share_setting", MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(category, isChecked);
		editor.commit();
	}

	/**
	 * Acts only when clicked is false: it unchecks the toggle and locks it; callers set the toggle
	 * clickable themselves for logged-in accounts.
	 */
	private void setToggleState(ToggleButton toggle, boolean clicked) {
		if (!clicked) {
			toggle.setChecked(false);
			toggle.setClickable(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilt on every resume so tokens saved while away, for example on the settings screen,
		// are used at once.
		twitterSetting = new TwitterSetting(this);
		twitter = twitterSetting.createTwitter();
		fbSetting = new FacebookSetting(this);

		SharedPreferences pref = getSharedPreferences("share_setting", MODE_PRIVATE);
		// Only a saved true changes a toggle; a saved false leaves it as it is.
		if (pref.getBoolean("Twitter", false)) {
			twitterToggle.setChecked(true);
			isTwitter = true;
		}

		if (pref.getBoolean("Facebook", false)) {
			fbToggle.setChecked(true);
			isFb = true;
		}

		if (pref.getBoolean("mixi", false)) {
			mixiToggle.setChecked(true);
			isMixi = true;
		}

		// user name
		SharedPreferences twitterPref = getSharedPreferences("twitter_setting", MODE_PRIVATE);
		// A cached user name skips the network; without one, verifyCredentials asks Twitter and
		// any TwitterException locks the toggle.
		if (twitterPref.getString("twitter_username", null) != null) {
			twitterUserName.setText("@" + twitterPref.getString("twitter_username", null));
			twitterToggle.setClickable(true);
		} else {
			if (twitter != null) {
				try {
					User user = twitter.verifyCredentials();
					twitterUserName.setText("@" + user.getScreenName());
					twitterToggle.setClickable(true);
				} catch (TwitterException e) {
					setToggleState(twitterToggle, false);
					twitterUserName.setText("未ログイン");
				}
			} else {
				setToggleState(twitterToggle, false);
				twitterUserName.setText("未ログイン");
			}
		}

		if (fbSetting.auth(null)) {
			SharedPreferences fbPref = getSharedPreferences("facebook_setting", MODE_PRIVATE);
			// A cached Facebook name wins; otherwise getUserName is asked, and if it is null the
			// toggle is locked.
			if (fbPref.getString("facebook_username", null) != null) {
				fbUserName.setText(fbPref.getString("facebook_username", null));
				fbToggle.setClickable(true);
			} else {
				if (fbSetting.getUserName() != null) {
					fbUserName.setText(fbSetting.getUserName());
					fbToggle.setClickable(true);
				} else {
					setToggleState(fbToggle, false);
					fbUserName.setText("未ログイン");
				}
			}
		} else {
			setToggleState(fbToggle, false);
			fbUserName.setText("未ログイン");
		}

		Config config = new Config();
		config.clientId = "YOUR_MIXI_CLIENT_ID";
		config.selector = 2;
		mixiContainer  = MixiContainerFactory.getContainer(config);

		PackageManager manager = getApplicationContext().getPackageManager();
		try {
			// mixi is offered only when the "jp.oblato" package is installed. NameNotFoundException
			// locks the toggle.
			manager.getApplicationInfo("jp.oblato", 0);
			mixiContainer.init(this);

			SharedPreferences mixiPref = getSharedPreferences("mixi_setting", MODE_PRIVATE);
			if (mixiPref.getString("mixi_username", null) != null) {
				mixiUserName.setText(mixiPref.getString("mixi_username", null));
				mixiToggle.setClickable(true);
			} else {
				if (mixiContainer != null) {
					// Fetches the current mixi profile; on success entry.displayName is shown and
					// saved under "mixi_username", so the next resume takes the cached branch and
					// skips this request.
					mixiContainer.send("/people/@me/@self/", HttpMethod.GET, new CallbackListener() {
						public void onFatal(ErrorInfo errorInfo) {
							setToggleState(mixiToggle, false);
							mixiUserName.setText("未ログイン");
						}
						public void onError(ErrorInfo errorInfo) {
							setToggleState(mixiToggle, false);
							mixiUserName.setText("未ログイン");
						}
						public void onComplete(Bundle values) {

							String data = values.getString("response");
							JSONObject rootObject;
							try {
								rootObject = new JSONObject(data);
								if (rootObject.getJSONObject("entry").getString("displayName").toString() != null) {
									mixiUserName.setText(rootObject.getJSONObject("entry").getString("displayName").toString());
									mixiToggle.setClickable(true);
									SharedPreferences prefs = getSharedPreferences("mixi_setting", MODE_PRIVATE);

									Editor editor = prefs.edit();
									editor.putString("mixi_username", rootObject.getJSONObject("entry").getString("displayName").toString());
									editor.commit();
								}

							} catch (JSONException e) {
								// A missing "entry" or "displayName" makes getJSONObject or
								// getString throw JSONException, which locks the toggle just as an
								// error callback does.
								setToggleState(mixiToggle, false);
								mixiUserName.setText("未ログイン");
							}
						}
						public void onCancel() {}
					});
				} else {
					setToggleState(mixiToggle, false);
					mixiUserName.setText("未ログイン");
				}
			}
		} catch (NameNotFoundException e) {
			setToggleState(mixiToggle, false);
			mixiUserName.setText("未ログイン");
		}
	}

	/* shared message */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {

				// Any IllegalArgumentException raised while dismissing or showing these dialogs is
				// swallowed, and then no result dialog appears.
				progressDialog.dismiss();

				final CustomAlertDialog customDialog = new CustomAlertDialog(
						ShareActivity.this, R.string.dialog_title_share_image,
						R.string.dialog_message_share_image);

				Button positiveButton = (Button)customDialog.findViewById(R.id.button_positive_dialog);
				positiveButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						Intent intent = new Intent(ShareActivity.this, MenuActivity.class);
						startActivity(intent);

						customDialog.dismiss();
					}
				});

				Button negativeButton = (Button)customDialog.findViewById(R.id.button_negative_dialog);
				negativeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});

				customDialog.show();

			} catch (IllegalArgumentException e) {

			}
		}

	};

	/**
	 * Returns the toast unshown; callers must call show(), and the message is a string resource
	 * id.
	 */
	public Toast customToast(int message) {
    	LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));

        Toast toast = new Toast(this);
        TextView toastText = (TextView) layout.findViewById(R.id.custom_toast_text);
        toastText.setText(message);

        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);

        return toast;
    }

	protected void onDestroy() {
		// Closes the mixi container and stops the tracker that were set up in onResume and
		// onCreate, before the superclass teardown.
		mixiContainer.close(this);
		tracker.stop();

		super.onDestroy();
	}
}
