/*
 * Loads the icon catalogue for nine categories and caches each icon as a local file. For each
 * category it reads "<type>.json" from the assets and fills a map from icon id to image URL. Then,
 * for each index, it downloads a 100 px copy over HTTP and saves it in internal storage as
 * "<type>_picto_<i>.png". Last, it records the category's entry count in the default preferences
 * under "<type>_icon_size". All of this happens in the constructor through blocking calls.
 */
package jp.co.alvelor.picto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 絵文字データの保存を行うクラスです．
 */
public class JsonDB {
	
	/**
	 * Each map takes an icon id to its image URL for one category.
	 */
	private HashMap<Integer, String> popData;
	private HashMap<Integer, String> kirakiraData;
	private HashMap<Integer, String> fuwafuwaData;
	private HashMap<Integer, String> heartData;
	private HashMap<Integer, String> animalData;
	private HashMap<Integer, String> wordData;
	private HashMap<Integer, String> omoshiroData;
	private HashMap<Integer, String> faceData;
	private HashMap<Integer, String> seasonData;

	private Context context;
	
	/**
	 * JSONデータの保存用のテーブルの作成を行います．
	 * @param context　コンテキスト
	 */
	public JsonDB(Context context) {
		// Everything runs here and blocks: nine asset reads and one HTTP download per icon.
		// Construction therefore lasts as long as all the downloads together.
		this.context = context;
		
		popData = new HashMap<Integer, String>();
		saveIconData(popData, "pop");
		
		kirakiraData = new HashMap<Integer, String>();
		saveIconData(kirakiraData, "kirakira");
		
		fuwafuwaData = new HashMap<Integer, String>();
		saveIconData(fuwafuwaData, "fuwafuwa");
		
		heartData = new HashMap<Integer, String>();
		saveIconData(heartData, "heart");
		
		animalData = new HashMap<Integer, String>();
		saveIconData(animalData, "animal");
		
		wordData = new HashMap<Integer, String>();
		saveIconData(wordData, "word");
		
		omoshiroData = new HashMap<Integer, String>();
		saveIconData(omoshiroData, "omoshiro");
		
		faceData = new HashMap<Integer, String>();
		saveIconData(faceData, "face");
		
		seasonData = new HashMap<Integer, String>();
		saveIconData(seasonData, "season");
	}
	
	/**
	 * JSONファイルからの読み込みを行い，アイコンのデータを保存します．
	 * @param data アイコンを格納する用のデータ
	 * @param iconType アイコンのタイプ
	 */
	private void saveIconData(HashMap<Integer, String> data, String iconType) {
		try {			
			String jsonFile = getStringFromAssets(iconType + ".json");
			JSONObject json = new JSONObject(jsonFile);
			JSONArray jsons = json.getJSONArray(iconType);
			for(int i = 0; i < jsons.length(); i++){
				JSONObject jsonObj = jsons.getJSONObject(i);
				// data is the same map as the matching field, because the constructor passes that
				// field in, so these puts fill data. An unknown iconType adds nothing.
				if(iconType.equals("pop")){
					popData.put(jsonObj.getInt("id"), jsonObj.getString("url"));
				}else if(iconType.equals("kirakira")){
					kirakiraData.put(jsonObj.getInt("id"), jsonObj.getString("url"));
				}else if(iconType.equals("fuwafuwa")){
					fuwafuwaData.put(jsonObj.getInt("id"), jsonObj.getString("url"));
				}else if(iconType.equals("heart")){
					heartData.put(jsonObj.getInt("id"), jsonObj.getString("url"));
				}else if(iconType.equals("animal")){
					animalData.put(jsonObj.getInt("id"), jsonObj.getString("url"));
				}else if(iconType.equals("word")){
					wordData.put(jsonObj.getInt("id"), jsonObj.getString("url"));
				}else if(iconType.equals("omoshiro")){
					omoshiroData.put(jsonObj.getInt("id"), jsonObj.getString("url"));
				}else if(iconType.equals("face")){
					faceData.put(jsonObj.getInt("id"), jsonObj.getString("url"));
				}else if(iconType.equals("season")){
					seasonData.put(jsonObj.getInt("id"), jsonObj.getString("url"));
				}
			}
		} catch (IOException e1) {
		} catch (JSONException e) {}
		
		// Entries are looked up by index, so ids are expected to run from 0 to size-1. Icon i is
		// saved as <type>_picto_<i>.png.
		for( int i = 0; i < data.size(); i++ ){
		    //httpでデータ取得
		    Uri.Builder uriBuilder = new Uri.Builder();
		    uriBuilder.scheme("http");
		    uriBuilder.authority("api.example");
		    uriBuilder.path("/picto/picto_resize.php");
		    uriBuilder.appendQueryParameter("file",data.get(i));
		    // Asks the resize service for the icon at size 100.
		    uriBuilder.appendQueryParameter("size", "100");
		    String urlString = String.valueOf(uriBuilder);
		    
		    //クライアント生成
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    
		    final HttpParams httpParams = httpClient.getParams();

		    // Set the timeout in milliseconds until a connection is established. 
		    HttpConnectionParams.setConnectionTimeout(httpParams, 100000);

		    // Set the default socket timeout (SO_TIMEOUT) in milliseconds. 
		    HttpConnectionParams.setSoTimeout(httpParams, 100000);
		    
		    HttpUriRequest httpRequest=new HttpGet(urlString);
		    HttpResponse httpResponse=null;
		    
		    //リクエスト送信
		    try {
		        httpResponse=httpClient.execute(httpRequest);       
		    } catch (ClientProtocolException e) { }
		     catch (IOException e) { }
		            
		    byte[] imageData=null;
		                
		    // A failed connection or a non-200 status skips this icon without writing a file.
		    if(httpResponse!=null){
		        if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
		            //ステータスコードが200の場合
		            //画像データを取得
		            HttpEntity httpEntity=httpResponse.getEntity();
		            try{
		                imageData=EntityUtils.toByteArray(httpEntity);
		            }
		            catch (ParseException e) {}
		             catch (IOException e) {}
		             finally {
		                // 取得した画像をPNGとして保存する
		                try{
		                    // Releases the response stream before decoding. The bytes are already
		                    // in imageData.
		                    httpEntity.consumeContent();
		                    BitmapFactory.Options options = new BitmapFactory.Options();
		                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;		
		                    // If the download failed, imageData is null. The NullPointerException is
		                    // caught below and no file is written for this index.
		                    Bitmap iconBitmap=BitmapFactory.decodeByteArray(imageData,0,imageData.length,options);
		                    // MODE_PRIVATE overwrites any file of the same name left by an earlier
		                    // run.
		                    OutputStream outputStream = context.openFileOutput(iconType + "_picto_" + i + ".png", Context.MODE_PRIVATE);
		                    try {
		                        iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		                    } finally {
		                        outputStream.close();
		                    }
		                }
		                catch (IOException e) {
		                    e.printStackTrace();
		                }catch (NullPointerException e) {
		                    e.printStackTrace();
		                }
		            }
		        }
		    }
		    // A new client is built for each icon and shut down after its request.
		    httpClient.getConnectionManager().shutdown();
		}
	
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

	    // The stored count is the number of parsed entries, not the number of files written, so it
	    // includes icons whose download failed.
	    sharedPreferences.edit().putInt(iconType + "_icon_size", data.size()).commit();
	}

	private String getStringFromAssets(String fileName) throws IOException {
		// Reads the whole asset with one read() sized by available() and decodes it with the
		// platform default charset.
		final InputStream in = context.getAssets().open(fileName);
		int size = in.available();
		byte[] buffer = new byte[size];
		in.read(buffer);
		in.close();

		return new String(buffer);
	}
}
