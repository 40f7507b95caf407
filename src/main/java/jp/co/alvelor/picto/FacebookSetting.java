/*
 * Connects the app to Facebook and keeps the access token and user name in the private
 * "facebook_setting" preferences. fbAuth opens the authorization dialog and saves the token it
 * returns. auth later reads that token, refreshes the stored user name and, when given an image,
 * uploads it as a photo. Network calls go through one AsyncFacebookRunner, so their results arrive
 * in listeners. fbToken changes only in auth and in the logout listener.
 */
package jp.co.alvelor.picto;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * フェイスブックの設定を行うクラスです．
 */
public class FacebookSetting  {

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Facebook facebook;
    private AsyncFacebookRunner asyncRunner;
    private Context context;
    private String fbToken;
    
    /**
     * コンストラクタです．設定を行います．
     */
    public FacebookSetting(Context context){
	    this.context = context;
	    facebook = new Facebook(FACEBOOK_APP_ID);
	    asyncRunner = new AsyncFacebookRunner(facebook);
    }
    
    /**
     * FBの認証を行います．
     * @param activity 認証を行うアクティビティ
     */
    public void fbAuth(Activity activity) {
        // fbToken is set only by auth() and cleared by logout(). Before auth() has run,
        // authorization is requested even if a token is already stored.
        if( fbToken == null ){ 
    		// Asks for the publish_stream permission, the right to post on the user's behalf. Only
    		// onComplete acts: it saves the token held by the Facebook object after login. An
    		// error or cancel leaves nothing saved.
    		facebook.authorize(activity, new String[] {"publish_stream"},new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					saveFBToken(facebook.getAccessToken(), facebook.getAccessExpires());
				}
				@Override
				public void onFacebookError(FacebookError e) {}
				@Override
				public void onError(DialogError e) {}
				@Override
				public void onCancel() {}
			});
    	}
    }

    /**
     * FacebookのAuthenticateを行います。
     * @return 認証情報が無い場合はfalse
     */
    public Boolean auth(Bitmap image) {
        // Reloads the token from storage on every call, so a token saved by fbAuth's listener is
        // picked up here. It returns false when no token has been stored or logout has cleared it.
        fbToken = context.getSharedPreferences("facebook_setting",
                Context.MODE_PRIVATE)
                .getString("facebook_token", null);
        if( fbToken == null ){
            return false;
        }
        // The name request and the upload both run asynchronously, so this returns true before
        // either finishes.
        syncUserName();
        if(image != null){
        	updateStatus(image,fbToken);
        }
        return true;
    }
    
    /**
     * FBのトークンを保存します．
     * @param accessToken　アクセストークン
     * @param accessExpires　有効期限
     */
	public void saveFBToken(String accessToken, long accessExpires){
	    SharedPreferences prefs = context.getSharedPreferences("facebook_setting", Context.MODE_PRIVATE);
	    // commit() writes synchronously, so a later auth() call reads the new token at once.
	    prefs.edit().putString("facebook_token", accessToken).commit();
	}
	
	/**
	 * Facebookとの接続を解除し，設定を初期化します．
	 */
	public void logout(){
	    asyncRunner.logout(context, new AsyncFacebookRunner.RequestListener() {
            public void onComplete(String response, Object state) {
            	SharedPreferences pref = context.getSharedPreferences(
                		"facebook_setting",Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = pref.edit();
            	// clear() drops both the token and the stored user name. It runs only when the
            	// logout request completes, so on an error the stored token stays.
            	editor.clear().commit();
            	fbToken = null;
            }
            public void onIOException(IOException e, Object state) {
            }
            public void onFileNotFoundException(FileNotFoundException e,Object state) {
            }
            public void onMalformedURLException(MalformedURLException e,Object state) {
            }
            public void onFacebookError(FacebookError e, Object state) {
            }
        });
	}
	
	/**
	 * FBのユーザ名を同期します．
	 */
	public void syncUserName(){
	    Bundle params = new Bundle();
	    params.putString("access_token", fbToken);
	    // Requests the "me" object and stores its "name" field as facebook_username. A parse error
	    // is swallowed and leaves any earlier name in place.
	    asyncRunner.request("me", params, new AsyncFacebookRunner.RequestListener() {
	        public void onComplete(String response, Object state) {
	        	JSONObject json;
	        	
	        	try {
					json = Util.parseJson(response);
			    	SharedPreferences prefs = 
		            		context.getSharedPreferences("facebook_setting",
		                    Context.MODE_PRIVATE);
		            prefs.edit()
		            		.putString("facebook_username", json.getString("name"))
		            		.commit();
			    	} catch (JSONException e) {
					} catch (FacebookError e) {
					} 
	        	}
	                
			public void onFileNotFoundException(FileNotFoundException e, Object state) {}
			public void onIOException(IOException e, Object state) {}
			public void onFacebookError(FacebookError e, Object state) {}
			public void onMalformedURLException(MalformedURLException e, Object state) {}
	    });
	 }
	
	/**
	 * Facebookのインスタンスを取り出します．
	 * @return Facebookのインスタンス
	 */
	public Facebook getFacebook(){
		return facebook;
	}
	
	/**
	 * FBのユーザ名を取得します．
	 * @return FBのユーザ名
	 */
	public String getUserName(){
		// The sync is asynchronous, so this returns the name stored by an earlier sync, or null if
		// none has completed yet.
		syncUserName();
        return context.getSharedPreferences("facebook_setting",
                Context.MODE_PRIVATE)
                .getString("facebook_username", null);
	}
    /**
     * 画像をFBに投稿します．
     */
    public void updateStatus(Bitmap image, String accessToken) {
    	Bundle params = new Bundle();
    	
	     ByteArrayOutputStream bos = new ByteArrayOutputStream();
	     // The image is encoded as JPEG at quality 100 and sent as the "picture" parameter.
	     image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
    	
	     params.putString("access_token", accessToken);
	     params.putByteArray("picture", bos.toByteArray());
	     params.putString("method", "photos.upload");
    	
	     // A null graph path together with method=photos.upload sends the request as a REST call
	     // rather than a Graph path. The response goes to SampleUploadListener.
	     asyncRunner.request(null, params, "POST", new SampleUploadListener(), null);
    }
	
	/**
	 * Receives the upload response and does nothing with it.
	 */
	public class SampleUploadListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {

		}
	}
}
