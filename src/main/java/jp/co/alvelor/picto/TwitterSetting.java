/*
 * Builds and uses a twitter4j client for the app's Twitter account from the access token and
 * secret stored in the "twitter_setting" preferences. The constructor builds the client once, and
 * createTwitter can be called again to rebuild it from the current preferences. tweet uploads an
 * image through Twitpic and posts a status that links to it. askOauth begins the OAuth
 * request-token flow and keeps the authorization object for getOauth, and userNameSetting fetches
 * the screen name.
 */
package jp.co.alvelor.picto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterSetting {

	/** アクセストークンを保存する */
	private static final String KEY_TOKEN = "key_token";
	/**
	 * Preference keys that createTwitter reads the token pair from.
	 */
	private static final String KEY_TOKEN_SECRET = "key_token_secret";

	/**
	 * Only stored and returned through setState and getState.
	 */
	private  boolean isState;
	private  String accessToken;
	private  String tokenSecret;

	/** コンシューマ情報 */
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	public static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";

	private ConfigurationBuilder cBuilder;
	private Configuration configuration;
	private OAuthAuthorization oauth;
	private Twitter twitter;
	private Context context;

	public TwitterSetting(Context context) {
		this.context = context;
		twitter = createTwitter();
	}

	/**
	 * Returns null when either token is missing, and in that case the twitter field keeps whatever
	 * client it already held; with both tokens present the new client also replaces the field.
	 */
	public Twitter createTwitter() {
		Twitter twitter = null;

		SharedPreferences pref = context.getSharedPreferences("twitter_setting", Context.MODE_PRIVATE);
		accessToken = pref.getString(KEY_TOKEN, null);
		tokenSecret = pref.getString(KEY_TOKEN_SECRET, null);

		if (accessToken != null && tokenSecret != null) {

			cBuilder = new ConfigurationBuilder();
			cBuilder.setOAuthConsumerKey(CONSUMER_KEY);
			cBuilder.setOAuthConsumerSecret(CONSUMER_SECRET);
			cBuilder.setOAuthAccessToken(accessToken);
			cBuilder.setOAuthAccessTokenSecret(tokenSecret);

			configuration = cBuilder.build();
			TwitterFactory twitterFactory = new TwitterFactory(configuration);
			this.twitter =  twitterFactory.getInstance();
			twitter = this.twitter;
		}
		return twitter;
	}

	/* Tweet */
	public boolean tweet(File imagePath, String descr, String hashtag) {

		boolean result = false;

		if (imagePath.exists() && twitter != null) {
			MediaProvider mediaProvider = MediaProvider.TWITPIC;
			ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();

			try {
				configurationBuilder.setOAuthConsumerKey(twitter.getConfiguration().getOAuthConsumerKey());
				configurationBuilder.setOAuthConsumerSecret(twitter.getConfiguration().getOAuthConsumerSecret());

			    configurationBuilder.setOAuthAccessToken(twitter.getOAuthAccessToken().getToken());
			    configurationBuilder.setOAuthAccessTokenSecret(twitter.getOAuthAccessToken().getTokenSecret());

			    configurationBuilder.setMediaProviderAPIKey(TwitterSetting.TWITPIC_API_KEY);

			} catch (TwitterException e) {
				return result;
			}

			ImageUploadFactory factory = new ImageUploadFactory(configurationBuilder.build());
			ImageUpload imageUpload = factory.getInstance(mediaProvider);

			try {
				String url = imageUpload.upload(imagePath);

				if (descr == null || descr.length() == 0) {
					twitter.updateStatus(url + " #PICTO");
				} else {
					twitter.updateStatus(descr + " " + url + " #PICTO");
				}

				result = true;
			} catch (TwitterException e) {
				e.printStackTrace();
			}

		}
		return result;
	}

	/**
	 * Each call makes a fresh OAuthAuthorization with no access token and keeps it in oauth, so a
	 * caller can finish the flow through getOauth; if the request token fails, an empty string is
	 * returned.
	 */
	public String askOauth(String callbackURL) {

		cBuilder = new ConfigurationBuilder();
		cBuilder.setOAuthConsumerKey(CONSUMER_KEY);
		cBuilder.setOAuthConsumerSecret(CONSUMER_SECRET);

		configuration = cBuilder.build();
		oauth = new OAuthAuthorization(configuration);
		oauth.setOAuthAccessToken(null);

		String authUrl = "";

		try {
			authUrl = oauth.getOAuthRequestToken(callbackURL).getAuthorizationURL();
		} catch (Exception e) {}

		return authUrl;
	}

	/**
	 * Returns the fixed placeholder text when there is no client or verifyCredentials throws;
	 * otherwise it returns the live screen name.
	 */
	public String userNameSetting() {

		 String result = "未ログイン";
		if (twitter != null) {
			try {
				result = twitter.verifyCredentials().getScreenName();
			} catch (TwitterException e) {

			}
		}
		return result;
	}

	public OAuthAuthorization getOauth() {
		return this.oauth;
	}

	public void setTwitter(Twitter twitter) {
		this.twitter = twitter;
	}

	public Twitter getTwitter() {
		return twitter;
	}

	public void setState(boolean isState) {
		this.isState = isState;
	}

	public boolean getState() {
		return this.isState;
	}
}
