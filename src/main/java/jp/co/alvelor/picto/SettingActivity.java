package jp.co.alvelor.picto;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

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
import twitter4j.auth.AccessToken;

public class SettingActivity extends Activity {
	/**
	 * Request code given to the mixi SDK for both authorize and logout; onActivityResult matches
	 * it to hand the result back to mixiContainer.
	 */
	private static final int MIXI_REQUEST_CODE = 0x18A;
	/**
	 * Client taken from twitterSetting on each resume; when it is null, onResume treats Twitter as
	 * logged out.
	 */
	private Twitter twitter;
	/**
	 * Assigned only when the Facebook button is clicked, so the Facebook branch of
	 * onActivityResult works on the instance from the last click.
	 */
	private Facebook facebook;
	/**
	 * Created once and kept across resumes; the null check in onResume stops later resumes from
	 * replacing it.
	 */
	private MixiContainer mixiContainer;
	private TwitterSetting twitterSetting;
	private FacebookSetting fbSetting;
	private Config config;
	private TextView twitterUserName;
	private TextView fbUserName;
	private TextView mixiUserName;
	private Button twitterLoginButton;
	private Button fbLoginButton;
	private Button mixiLoginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		twitterUserName = (TextView)findViewById(R.id.text_twitter_id_setting);
		fbUserName = (TextView)findViewById(R.id.text_facebook_id_setting);
		mixiUserName = (TextView)findViewById(R.id.text_mixi_id_setting);
		twitterLoginButton = (Button)findViewById(R.id.button_twitter_login_setting);
		fbLoginButton = (Button)findViewById(R.id.button_facebook_login_setting);
		mixiLoginButton = (Button)findViewById(R.id.button_mixi_login_setting);

		//ボタンの動作指定とか・ｗ
		twitterLoginButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (twitterSetting.getState() == false){
					//ログインしてない場合
					String url = twitterSetting.askOauth("setting://oauth");
					Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(in);
				}
				else if (twitterSetting.getState() == true){
					//ログインしている場合
					SharedPreferences pref = getSharedPreferences("twitter_setting",Activity.MODE_PRIVATE);
					// Logout clears the whole twitter_setting file, which holds the tokens and
					// cached screen name; the twitter field keeps its client until the next
					// onResume.
					SharedPreferences.Editor editor = pref.edit();
					editor.clear().commit(); //preferences削除
					twitterSetting.setState(false);
					twitterUserName.setText("未ログイン");
					twitterLoginButton.setBackgroundResource(R.drawable.btn_login);
				}
			}}
		);

		fbLoginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				facebook = fbSetting.getFacebook();
				// auth(null) serves as the logged-in check and is called again in the else-if, so
				// it runs twice on a logged-in click.
				if (fbSetting.auth(null) == false){
					//ログインしてない場合
					SharedPreferences prefs = getSharedPreferences("facebook_setting",Activity.MODE_PRIVATE);
					// When a token is already stored even though auth(null) returned false,
					// authorize is not called and this click changes nothing.
					String access_token = prefs.getString("facebook_token", null);
					//Facebookの認証
					if (access_token == null){
					// Asks for publish_stream; the SDK result reaches onActivityResult, which
					// passes it to facebook.authorizeCallback, and that call drives this listener.
					facebook.authorize(SettingActivity.this,
							new String[]{"publish_stream"},
							new DialogListener() {
								public void onComplete(Bundle values) {
									SharedPreferences fbPref = getSharedPreferences("facebook_setting",Activity.MODE_PRIVATE);
									if(fbPref.getString("facebook_username", null) != null){
										//ユーザ名がすでにprefに保存されているとき
										fbUserName.setText(fbPref.getString("facebook_username", null));
									}
									//ログインのアイコンになるようにする
									fbLoginButton.setBackgroundResource(R.drawable.btn_logout);
									// The new token and its expiry are saved through fbSetting
									// only after the label and button have been updated.
									fbSetting.saveFBToken(facebook.getAccessToken(), facebook.getAccessExpires());
								}
								// Error and cancel are ignored, so the label and button keep their
								// logged-out look.
								public void onFacebookError(FacebookError error) {}
								public void onError(DialogError e) {}
								public void onCancel() {}
							}
							);
					}
				}
				else if(fbSetting.auth(null) == true){
					//ログインした状態の時にログインボタンが押されたときの動作
					fbSetting.logout();
					// Runs after fbSetting.logout, so the label and button match the reset state.
					fbUserName.setText("未ログイン");
					fbLoginButton.setBackgroundResource(R.drawable.btn_login);
				}
			}

		});

		mixiLoginButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Here init runs on every click, whereas onResume runs it only when the jp.oblato
				// package is installed.
				mixiContainer.init(SettingActivity.this);
				if (mixiContainer.isAuthorized() == false){
					// Requests w_voice and r_profile; on success the own-profile request at
					// /people/@me/@self/ fetches the display name.
					mixiContainer.authorize(SettingActivity.this, new String[] { "w_voice", "r_profile" }, MIXI_REQUEST_CODE,
							new CallbackListener()
					{
						@Override
						public void onComplete(Bundle values)
						{
							mixiContainer.send("/people/@me/@self/", HttpMethod.GET, new CallbackListener()
							{
								@Override
								public void onFatal(ErrorInfo error) {}
								@Override
								public void onError(ErrorInfo error) {}

								@Override
								public void onComplete(Bundle values)
								{
									try {
										String response = values.getString("response");
										JSONObject jsonOut = new JSONObject(response);
										// entry.displayName is read three times from the same
										// object; if the key is missing, the JSONException is
										// swallowed and the label stays unchanged.
										String message = jsonOut.getJSONObject("entry").getString("displayName").toString();
										if(message != null){
											mixiUserName.setText(jsonOut.getJSONObject("entry").getString("displayName").toString());
											mixiLoginButton.setBackgroundResource(R.drawable.btn_logout);
											//ユーザ名をsharedPrefに保存
											SharedPreferences prefs = getSharedPreferences("mixi_setting",Activity.MODE_PRIVATE);
											// Caching the name under mixi_username lets onResume
											// show it later without a network request.
											prefs.edit().putString("mixi_username", jsonOut.getJSONObject("entry").getString("displayName").toString()).commit();
										}
									} catch (JSONException e) {

									}
								}

								@Override
								public void onCancel() {}
							});
						}
						@Override
						public void onCancel() {}
						@Override
						public void onFatal(ErrorInfo error) {}
						@Override
						public void onError(ErrorInfo error) {}
					});
				}
				else{
					//ログアウト処理
					mixiContainer.logout(SettingActivity.this, MIXI_REQUEST_CODE, new CallbackListener() {
						@Override
						public void onComplete(Bundle values) {
							// Runs once the SDK logout completes; logout used MIXI_REQUEST_CODE
							// too, so its activity result also passes through the mixi branch of
							// onActivityResult.
							mixiUserName.setText("未ログイン");
							mixiLoginButton.setBackgroundResource(R.drawable.btn_login);
							SharedPreferences pref = getSharedPreferences("mixi_setting",Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							editor.clear().commit(); //preferences削除
						}
						@Override
						public void onCancel() {}
						@Override
						public void onFatal(ErrorInfo e) {}
						@Override
						public void onError(ErrorInfo e) {}
					});
				}
			}});

		Button backButton = (Button)findViewById(R.id.button_return);
		backButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Closing the screen leads to onDestroy, which closes the mixi container.
				finish();
			}}
		);



	}

	/**
	 * Receives the browser's return from Twitter OAuth and sets the state to true both before and
	 * after, whether or not the URI matched or the token exchange succeeded.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		twitterSetting.setState(true);
		Uri uri = intent.getData();
		if (uri != null && uri.toString().startsWith("setting://oauth")) {
			// The verifier is exchanged through twitterSetting.getOauth() for an access token. Its
			// token and secret go into twitter_setting under key_token and key_token_secret, and a
			// TwitterException skips the save.
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			AccessToken accessToken;
			try {
				accessToken = twitterSetting.getOauth().getOAuthAccessToken(oauthVerifier);
				SharedPreferences pref = getSharedPreferences("twitter_setting",Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("key_token", accessToken.getToken());
				editor.putString("key_token_secret", accessToken.getTokenSecret());
				editor.commit();
			} catch (TwitterException e) {
			}
		}
		// Runs after the preferences commit; the getTwitter call below uses whatever client this
		// step leaves in twitterSetting.
		twitterSetting.createTwitter();
		twitterSetting.setState(true);
		twitterLoginButton.setBackgroundResource(R.drawable.btn_logout);

		//ユーザ名をsharedPrefに保存
		try{
			SharedPreferences prefs = getSharedPreferences("twitter_setting",Activity.MODE_PRIVATE);
			// The screen name is cached as twitter_username and read back for the label with an @
			// prefix; for example, foo shows as @foo.
			prefs.edit().putString("twitter_username", twitterSetting.getTwitter().verifyCredentials().getScreenName()).commit();
			twitterUserName.setText("@"+prefs.getString("twitter_username", null));
		}catch(TwitterException e){
		}catch(NullPointerException npe){
			// A null client or reply lands here and shows an error text, while a TwitterException
			// leaves the label as it was.
			twitterUserName.setText("ユーザー名取得エラー");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Routes by request code: the mixi code, 32665 for the Facebook SDK, and any other code is
		// ignored.
		switch (requestCode)
		{
		// MixiContainer からのコールバック
		case MIXI_REQUEST_CODE:
			// After the SDK handles the result, this branch resets the mixi label, button and
			// preferences to logged out, for authorize and logout results alike.
			mixiContainer.authorizeCallback(requestCode, resultCode, data);
			mixiUserName.setText("未ログイン");
			mixiLoginButton.setBackgroundResource(R.drawable.btn_login);
			SharedPreferences pref = getSharedPreferences("mixi_setting",Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.clear().commit(); //preferences削除
			break;

			// Facebook 認証からのコールバック
		case 32665:
			// The button switches to the logout look here whatever resultCode is, and the label
			// changes only if a username is already cached.
			facebook.authorizeCallback(requestCode, resultCode, data);
			SharedPreferences fbPref = getSharedPreferences("facebook_setting",Activity.MODE_PRIVATE);
			if(fbPref.getString("facebook_username", null) != null){
				//ユーザ名がprefに登録済みのとき
				fbUserName.setText(fbPref.getString("facebook_username", null));
			}
			//ログインのアイコンになるようにする
			fbLoginButton.setBackgroundResource(R.drawable.btn_logout);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume(){
		super.onResume();

		// Both helpers are rebuilt on every resume; twitter is null when twitterSetting yields no
		// client.
		twitterSetting = new TwitterSetting(this);
		twitter = twitterSetting.getTwitter();

		fbSetting = new FacebookSetting(this);

		// Config gets a client id and selector before getContainer, and this runs only the first
		// time.
		if (mixiContainer == null){
			config = new Config();
			config.clientId = "YOUR_MIXI_CLIENT_ID";
			config.selector = 2;
			mixiContainer = MixiContainerFactory.getContainer(config);
		}

		// mixi アプリがインストールされていれば初期化
		PackageManager packageManager = getApplicationContext().getPackageManager();
		try {
			// Throws NameNotFoundException when the jp.oblato package is not installed, which skips
			// init.
			packageManager.getApplicationInfo("jp.oblato", 0);
			// Runs only if getApplicationInfo did not throw; otherwise the container stays
			// uninitialised until a mixi button click.
			mixiContainer.init(SettingActivity.this);
		} catch (NameNotFoundException e) {
		}

		//もしtwitterのトークンがあれば読み込む
		SharedPreferences prefs = getSharedPreferences("twitter_setting",Activity.MODE_PRIVATE);
		// Checks in order: a cached screen name first, then a live verifyCredentials if a client
		// exists, otherwise logged out. A failed check shows the login button, and a
		// NullPointerException changes nothing.
		if(prefs.getString("twitter_username", null) != null){
			//ユーザ名がprefに登録済みの場合
			twitterUserName.setText("@"+prefs.getString("twitter_username", null));
			twitterSetting.setState(true);
			twitterLoginButton.setBackgroundResource(R.drawable.btn_logout);
		} else if(twitter != null){
			try {
				User user = twitter.verifyCredentials();
				twitterUserName.setText("@"+user.getScreenName());
				twitterSetting.setState(true);
				twitterLoginButton.setBackgroundResource(R.drawable.btn_logout);
			} catch (TwitterException e) {
				//認証に失敗した場合は未ログイン扱い
				twitterSetting.setState(false);
				twitterLoginButton.setBackgroundResource(R.drawable.btn_login);
			} catch (NullPointerException npe){

			}
		}else if(twitter == null){
			//Twitterログインが未だ
			twitterSetting.setState(false);
			twitterLoginButton.setBackgroundResource(R.drawable.btn_login);
		}

		//もしfacebookのトークンがあれば読み込む
		if (fbSetting.auth(null) == true){
			// If both the cached facebook_username and getUserName are null, the label and button
			// keep their current look.
			SharedPreferences fbPref = getSharedPreferences("facebook_setting",Activity.MODE_PRIVATE);
			if(fbPref.getString("facebook_username", null) != null){
				//ユーザ名がすでにprefに保存されているとき
				fbUserName.setText(fbPref.getString("facebook_username", null));
				fbLoginButton.setBackgroundResource(R.drawable.btn_logout);
			}else if(fbSetting.getUserName() != null) {
				//getUserName()で取得したユーザ名をセット
				fbUserName.setText(fbSetting.getUserName());
				fbLoginButton.setBackgroundResource(R.drawable.btn_logout);
			}
		}
		else{
			//ログインしていなさそうなとき
			fbSetting.logout();
			// When auth(null) fails, logout runs as a reset before the button shows the login
			// look.
			fbLoginButton.setBackgroundResource(R.drawable.btn_login);
		}

		//もしmixiキーを取得済みならば読み込む
		SharedPreferences mixiPref = getSharedPreferences("mixi_setting",Activity.MODE_PRIVATE);
		// Checks the cached mixi_username first; otherwise, if the container is authorized, the
		// same profile request as the button handler fills the label and caches the name.
		if(mixiPref.getString("mixi_username", null) != null){
			//ユーザ名がprefに登録済みの場合
			mixiUserName.setText(mixiPref.getString("mixi_username", null));
			mixiLoginButton.setBackgroundResource(R.drawable.btn_logout);
		} else {
			if(mixiContainer.isAuthorized()){
				mixiContainer.send("/people/@me/@self/", HttpMethod.GET, new CallbackListener()
				{
					@Override
					public void onFatal(ErrorInfo error) {}
					@Override
					public void onError(ErrorInfo error) {}

					@Override
					public void onComplete(Bundle values)
					{
						try {
							String response = values.getString("response");
							JSONObject jsonOut = new JSONObject(response);
							String message = jsonOut.getJSONObject("entry").getString("displayName").toString();
							if(message != null){
								mixiUserName.setText(jsonOut.getJSONObject("entry").getString("displayName").toString());
								mixiLoginButton.setBackgroundResource(R.drawable.btn_logout);
								//ユーザ名をsharedPrefに保存
								SharedPreferences prefs = getSharedPreferences("mixi_setting",Activity.MODE_PRIVATE);
								prefs.edit().putString("mixi_username", jsonOut.getJSONObject("entry").getString("displayName").toString()).commit();
							}
						} catch (JSONException e) {

						}
					}

					@Override
					public void onCancel() {}
				});
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Releases the container built in onResume before the framework's own teardown.
		mixiContainer.close(SettingActivity.this);
		super.onDestroy();
	}
}
