/*
 * Builds crop intents for a photo taken with the camera or picked from the gallery. Each intent
 * asks for a 640 by 640 square crop written to a new file in the PICTO folder on external storage.
 * Each of the two crop methods stamps the current time, names the output file from it and stores
 * that file's URI. getTime and getUri then report the most recent crop. The setters let a caller
 * put both values back after the activity is recreated.
 */
package jp.co.alvelor.picto;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.List;

public class Media {
	private Context mContext;
	/**
	 * URI of the crop output file. Either crop method or setUri sets it, and it stays null until
	 * then.
	 */
	private Uri mUri;

	private File file;
	private File dir;
	/**
	 * Current milliseconds as a string, used in the output name; for example 12345 gives
	 * picto_12345_druft.jpg.
	 */
	private String time;

	public Media(Context context) {
		mContext = context;
		// The folder is resolved in the constructor, so both crop methods find dir set before they
		// name a file.
		createDir();
	}

	public File createDir() {
		// 写真を保存するディレクトリ
		dir = new File(Environment.getExternalStorageDirectory().getPath() + "/PICTO/");

		// ディレクトリの生成
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;

	}

	/* MenuActivityで使ってるやつ */
	public Intent cameraCrop(Uri uri) {
		time = String.valueOf(System.currentTimeMillis());
		// Tempとしての保存先
		file = new File(dir, "picto_" + time + "_druft.jpg");
		// The cropper writes to this file URI through the output extra below, and getUri later
		// hands it to the edit screen.
		mUri = Uri.fromFile(file);

		Intent intent = null;
		// packageManagerの取得
		PackageManager packageManager = mContext.getPackageManager();
		// インストールされているアプリの情報一覧
		List<ApplicationInfo> applicationInfo = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		// インストールされているアプリに対する比較処理
		for (ApplicationInfo info : applicationInfo) {
			// システムアプリか否か判定
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
			} else {
				// ギャラリーアプリならその時のトリミングアプリを使用（ギャラしかやってないけど）
				if (info.packageName.equals("com.android.gallery")) {
					intent = new Intent();
					intent.setClassName("com.android.gallery", "com.android.camera.CropImage");
				}
				// CoolirisMediaアプリなら
				else if (info.packageName.equals("com.cooliris.media")) {
					intent = new Intent();
					intent.setClassName("com.cooliris.media", "com.cooliris.media.CropImage");
				}
				// その他
				else {
					intent = new Intent("com.android.camera.action.CROP");
				}
				// The loop stops at the first system gallery app. Without one, the last system app
				// leaves the generic crop intent.
				if (intent.getComponent() != null) break;
			}
		}

		// トリミング対象の写真のURIを渡す
		intent.setData(uri);
		// トリミング後のファイルのサイズ
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 640);
		// トリミングの比率
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 上記の比率にトリミングする
		intent.putExtra("scale", true);
		// 顔認識をしない（アンドロイドのトリミングアクティビティ）
		intent.putExtra("noFaceDetection", true);
		// トリミング後の画像を保存するファイルのパス
		intent.putExtra("output", mUri);
		return intent;
	}

	/* MenuActivityで使ってるやつ */
	public Intent galleryCrop(Intent data) {
		// 保存先
		time = String.valueOf(System.currentTimeMillis());
		// Same naming as cameraCrop, so each call replaces the time and URI left by an earlier
		// crop.
		file = new File(dir, "picto_" + time + "_druft.jpg");
		mUri = Uri.fromFile(file);

		Log.v("1", time);

		// ギャラリーから選択した写真のUri
		Uri inputUri = data.getData();
		// No installed-app scan here; the generic crop action is always used, so a device without
		// a cropper surfaces as ActivityNotFoundException when the caller starts it.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setData(inputUri);
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 640);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("output", mUri);

		return intent;
	}

	/**
	 * Only restores the timestamp; the output URI is restored separately through setUri.
	 */
	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		Log.v("2", time);
		return time;
	}

	public void setUri(Uri uri) {
		mUri = uri;
	}

	public Uri getUri() {
		return mUri;
	}
}
