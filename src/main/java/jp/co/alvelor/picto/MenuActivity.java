/*
 * Main menu screen: a logo animation, buttons for camera, gallery, manual, settings and follow
 * links, and a setup that copies bundled assets when the stored version code differs from the
 * installed one. The camera, gallery and manual buttons act only when their shared press animation
 * ends. onAnimationEnd then starts the camera, the picker or the manual. onActivityResult sends a
 * camera shot through a media scan to Media.cameraCrop, or a gallery pick to Media.galleryCrop,
 * and the crop result opens EditActivity with the crop URI and timestamp. The setup copies assets
 * on a worker thread, then the handler stores the version and fixed numbers in preferences on the
 * main thread.
 */
package jp.co.alvelor.picto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MenuActivity extends Activity implements Animation.AnimationListener, Runnable {
	/**
	 * Id of the last button whose press animation was started; onAnimationEnd switches on it to
	 * pick the action.
	 */
	private int viewId;
	private Media media;
	/**
	 * File the camera is asked to save into; it is kept in the saved state so a recreated menu can
	 * still scan it.
	 */
	private File cameraFile;
	/**
	 * Set by createDirectory in onResume when external storage is mounted; the camera file is
	 * named inside it.
	 */
	private File dir;
	private CustomProgressDialog progressDialog;
	private MediaScannerConnection mediaScannerConnection;
	/**
	 * Set once the asset copy starts and never reset, so onResume starts at most one copy thread
	 * per instance.
	 */
	private boolean isThread = false;

	/**
	 * Request codes tell onActivityResult which screen returned: camera, gallery, then the crop
	 * that follows either one.
	 */
	private static final int REQUEST_GET_CONTENT_CAMERA = 1;
	private static final int REQUEST_GET_CONTENT_GALLERY = 2;
	private static final int REQUEST_CROP_PICK = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// レイアウトの適用
		setContentView(R.layout.menu);
		// A menu made anew while the camera or the crop app was open gets back the camera file and
		// the crop's output, which the results need.
		if (savedInstanceState != null) {
			// A new Media resolves the folder again and holds the restored URI and time until the
			// crop result reads them.
			media = new Media(this);
			media.setUri((Uri) savedInstanceState.getParcelable("image"));
			media.setTime(savedInstanceState.getString("time"));
			cameraFile = (File) savedInstanceState.getSerializable("camera");
		}

		// Googleアナリティクス関連
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		// Starts analytics tracking with a 60 second dispatch interval before the page view is
		// recorded.
		tracker.start("UA-XXXXXXXX-X", 60, this);
		tracker.trackPageView("/MenuActivity");

		// ロゴの表示アニメーション
		TranslateAnimation animationLogoJump1 = new TranslateAnimation(0, 0, 0, -20);
		// The five letters rise 20, 40, 60, 40 and 20 pixels over 100 to 500 ms, so the middle
		// letter jumps highest and the word forms an arc.
		animationLogoJump1.setInterpolator(this, android.R.anim.decelerate_interpolator);
		animationLogoJump1.setDuration(100);
		findViewById(R.id.image_logo_p).startAnimation(animationLogoJump1);

		TranslateAnimation animationLogoJump2 = new TranslateAnimation(0, 0, 0, -40);
		animationLogoJump2.setInterpolator(this, android.R.anim.decelerate_interpolator);
		animationLogoJump2.setDuration(200);
		findViewById(R.id.image_logo_i).startAnimation(animationLogoJump2);

		TranslateAnimation animationLogoJump3 = new TranslateAnimation(0, 0, 0, -60);
		animationLogoJump3.setInterpolator(this, android.R.anim.decelerate_interpolator);
		animationLogoJump3.setDuration(300);
		findViewById(R.id.image_logo_c).startAnimation(animationLogoJump3);

		TranslateAnimation animationLogoJump4 = new TranslateAnimation(0, 0, 0, -40);
		animationLogoJump4.setInterpolator(this, android.R.anim.decelerate_interpolator);
		animationLogoJump4.setDuration(400);
		findViewById(R.id.image_logo_t).startAnimation(animationLogoJump4);

		TranslateAnimation animationLogoJump5 = new TranslateAnimation(0, 0, 0, -20);
		animationLogoJump5.setInterpolator(this, android.R.anim.decelerate_interpolator);
		animationLogoJump5.setDuration(500);
		findViewById(R.id.image_logo_o).startAnimation(animationLogoJump5);

		// アニメーションのリスナー登録
		final Animation anim = AnimationUtils.loadAnimation(this, R.anim.button_pressed_down);
		// One animation object serves the camera, gallery and manual buttons; its end callback is
		// this activity's onAnimationEnd, which reads viewId to know which button was pressed.
		anim.setAnimationListener(this);

		// カメラボタンのリスナー登録
		final Button buttonCamera = (Button) findViewById(R.id.button_camera);
		buttonCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonCamera.startAnimation(anim);
				viewId = v.getId();
			}
		});

		// ギャラリーボタンのリスナー登録
		final Button buttonGallery = (Button) findViewById(R.id.button_gallery);
		buttonGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonGallery.startAnimation(anim);
				viewId = v.getId();
			}
		});

		// 使い方ボタンのリスナー登録
		final Button buttonManual = (Button) findViewById(R.id.button_manual);
		buttonManual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network no animation starts, so onAnimationEnd never acts for this
				// button and only the toast appears.
				if (isConnected(getApplicationContext())) {
					buttonManual.startAnimation(anim);
					viewId = v.getId();
				} else {
					customToast(R.string.message_dont_show_manual).show();
				}
			}
		});

		// 共有・設定画面ボタンのリスナー登録
		Button buttonShareSetting = (Button) findViewById(R.id.button_share_setting);
		buttonShareSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 設定画面に移る
				Intent intent = new Intent(MenuActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});

		// Twitterフォローのリスナー登録
		Button buttonTwitterFollow = (Button) findViewById(R.id.button_twitter_follow);
		buttonTwitterFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in_browser = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://twitter.com/sample_account"));
				startActivity(in_browser);
			}
		});

		// Facebookフォローのリスナー登録
		Button buttonFacebookFollow = (Button) findViewById(R.id.button_facebook_follow);
		buttonFacebookFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in_browser = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://twitter.com/sample_account"));
				startActivity(in_browser);
			}
		});
	}

	// カメラ・ギャラリーが終わった後の処理
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Canceled results are ignored, so backing out of the camera, picker or cropper leaves the
		// menu as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			// カメラが終わった後の処理
			case REQUEST_GET_CONTENT_CAMERA:
				// Galleryで登録
				// MediaScannerの作成
				MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
					// スキャン完了処理
					@Override
					public void onScanCompleted(String path, Uri uri) {
						// The finally disconnects the scanner whether the crop starts or the
						// unsupported toast is shown.
						try {
							// クロップ呼び出し
							startActivityForResult(media.cameraCrop(uri), REQUEST_CROP_PICK);
						} catch (ActivityNotFoundException e) {
							// サポートしてないことを通知
							customToast(R.string.message_dont_crop_image).show();
						} finally {
							// スキャン解放
							mediaScannerConnection.disconnect();
						}
					}

					@Override
					public void onMediaScannerConnected() {
						mediaScannerConnection.scanFile(String.valueOf(cameraFile), "image/jpeg*");
					}

				};
				// The shot is scanned first so it gets a media URI to hand to cameraCrop. connect
				// only starts the chain: onMediaScannerConnected scans cameraFile, and
				// onScanCompleted starts the crop and disconnects. The field must therefore still
				// hold this connection when those callbacks run.
				mediaScannerConnection = new MediaScannerConnection(getApplicationContext(),
						mediaScannerConnectionClient);
				mediaScannerConnection.connect();
				break;

			case REQUEST_GET_CONTENT_GALLERY:
				// galleryCrop takes the picked image's URI from the returned intent and aims the
				// crop at a new file.
				try {
					// クロップ呼び出し
					startActivityForResult(media.galleryCrop(intent), REQUEST_CROP_PICK);
				} catch (ActivityNotFoundException e) {
					// サポートしてないことを通知
					customToast(R.string.message_dont_crop_image).show();
				}
				break;

			// デフォルトのクロップが終わった後の処理
			case REQUEST_CROP_PICK:
				// 編集画面に移る
				Intent editIntent = new Intent(this, EditActivity.class);
				// 編集画面に決定した画像のURIとか時間とかを渡す
				editIntent.putExtra("image", media.getUri());
				// media must still hold the URI and time set by the crop call; after recreation
				// they come from the state restored in onCreate.
				editIntent.putExtra("time", media.getTime());
				editIntent.putExtra("isClear", false);
				startActivity(editIntent);
				break;
			}
		}
	}

	// カメラ・クロップの間に作り直されても結果を受け取れるように保存する
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("camera", cameraFile);
		// The URI and time are saved only once a crop has set them, while cameraFile is saved
		// every time, even when null.
		if (media != null && media.getUri() != null) {
			outState.putParcelable("image", media.getUri());
			outState.putString("time", media.getTime());
		}
	}

	// メニュー画面切り替わった時のライフサイクル
	@Override
	protected void onResume() {
		// Runs on every return to the menu, so both the mount check and the version check repeat
		// each time.
		super.onResume();

		// SD Card がMountされているかチェック
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// フォルダを作成
			createDirectory();
		} else {
			// ダイアログの設定（未マウント）
			final CustomAlertDialog customAlertDialog = new CustomAlertDialog(this,
					R.string.dialog_title_unmounting_sdcard,
					R.string.dialog_message_unmounting_sdcard);
			Button buttonPositiveDialog = (Button) customAlertDialog
					.findViewById(R.id.button_positive_dialog);
			buttonPositiveDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 設定画面に移る
					Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
					startActivity(intent);
					customAlertDialog.dismiss();
				}
			});
			Button buttonNegativeDialog = (Button) customAlertDialog
					.findViewById(R.id.button_negative_dialog);
			buttonNegativeDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// アプリ終了
					customToast(R.string.message_application_finised).show();
					finish();
				}
			});
			customAlertDialog.show();
		}

		// A stored version code that differs from the installed one starts the asset copy; this
		// includes the default 0 before the first setup. The copy needs a network connection;
		// without one, a dialog offers network settings or quits.
		try {
			// versionCodeの取得
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					getString(R.string.package_name), PackageManager.GET_META_DATA);

			// 保存済みのバージョンコードとマニフェストのバージョンコードの比較
			if (packageInfo.versionCode != getState()) {
				// ネットワーク接続の確認
				if (isConnected(getApplicationContext())) {
					if (!isThread) {
						// スレッドの処理
						progressDialog = new CustomProgressDialog(this);
						// The progress dialog stays up until the handler dismisses it after all
						// copies finish.
						progressDialog.show();
						Thread thread = new Thread(this);
						thread.start();
						isThread = true;
					}
				} else {
					// ネットワーク接続されてない時はそのことを通知
					final CustomAlertDialog customAlertDialog = new CustomAlertDialog(this,
							R.string.dialog_title_network_connection_error,
							R.string.dialog_message_network_connection_error);
					Button buttonPositiveDialog = (Button) customAlertDialog
							.findViewById(R.id.button_positive_dialog);
					buttonPositiveDialog.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 設定画面に移る
							Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(intent);
							customAlertDialog.dismiss();
						}
					});
					Button buttonNegativeDialog = (Button) customAlertDialog
							.findViewById(R.id.button_negative_dialog);
					buttonNegativeDialog.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// アプリを終了
							customToast(R.string.message_application_finised).show();
							finish();
						}
					});
					customAlertDialog.show();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	// スレッドの処理
	public void run() {
		// assets内にあるファイルのコピー
		copyAssets("frame");
		// Runs on the worker thread started in onResume; only after the three folders are copied
		// does the empty message pass the rest of the work to the handler on the main thread.
		copyAssets("corocoro");
		copyAssets("stamp");

		// ハンドラーに送りつける
		handler.sendEmptyMessage(0);
	}

	// ファイルのコピー
	private void copyAssets(String folder) {
		// ファイルコピー*assets内のfolderにあるファイル名の配列取得
		String[] fileNames = null;
		try {
			// If the folder can't be listed, fileNames stays null and nothing is copied.
			fileNames = getResources().getAssets().list(folder);
		} catch (IOException e) {
		}

		// ファイル数が1以上なら
		if (fileNames != null && fileNames.length != 0) {
			// Each asset is written flat into the app's private files folder under its own name,
			// so a name found in two folders keeps only the later folder's copy.
			AssetManager assetManager = getResources().getAssets();
			InputStream is = null;
			FileOutputStream fos = null;

			// assetsファイルの数分繰り返す
			for (String fileName : fileNames) {
				// asset内のfileNameファイルのオブジェクト生成
				try {
					is = assetManager.open(folder + "/" + fileName);
				} catch (IOException e) {
				}

				// fileName名のファイルに出力するストリーム生成
				try {
					// Without append mode an existing file of that name is replaced, so a rerun
					// after a version change rewrites every copy.
					fos = this.openFileOutput(fileName, MODE_WORLD_READABLE);
				} catch (FileNotFoundException e) {
				}

				// Copies in 4096-byte chunks; read returns -1 at the end of the asset, and each
				// write passes only the n bytes just read.
				final int DEFAULT_BUFFER_SIZE = 4096;
				int n = 0;
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				try {
					while (-1 != (n = is.read(buffer))) {
						fos.write(buffer, 0, n);
					}
				} catch (IOException e) {
				}

				try {
					fos.close();
				} catch (IOException e1) {
				}

				// ストリームを閉じる
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// ボタンのアニメーション処理
	public void onAnimationEnd(Animation anim) {
		// Mediaの生成
		media = new Media(this);

		// media was just replaced, so no values from an earlier crop carry into this one; the
		// switch then acts on the button recorded in viewId.
		switch (viewId) {
		// カメラボタンの処理
		case R.id.button_camera:
			// カメラ起動の生成
			Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Named by the current milliseconds, for example 12345.jpg inside dir. EXTRA_OUTPUT
			// makes the camera write here, and the scan in onActivityResult reads this same path.
			cameraFile = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpg");
			// 撮影した画像の保存先を指定
			camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			// カメラを起動
			startActivityForResult(camera_intent, REQUEST_GET_CONTENT_CAMERA);
			break;

		// ギャラリーボタンの処理
		case R.id.button_gallery:
			// ギャラリー起動の生成
			Intent gallery_intent = new Intent(Intent.ACTION_PICK);
			gallery_intent.setType("image/*");
			// setAction replaces ACTION_PICK, so the picker is started as GET_CONTENT limited to
			// image types.
			gallery_intent.setAction(Intent.ACTION_GET_CONTENT);
			// ギャラリーを起動
			startActivityForResult(gallery_intent, REQUEST_GET_CONTENT_GALLERY);
			break;

		// 使い方ボタンの処理
		case R.id.button_manual:
			// 使い方画面に移る
			Intent explain_intent = new Intent(this, ManualActivity.class);
			startActivity(explain_intent);
			break;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	private void createDirectory() {
		// 写真を保存するディレクトリ
		dir = new File(Environment.getExternalStorageDirectory().getPath() + "/PICTO/");

		// ディレクトリの生成
		if (!dir.exists()) {
			dir.mkdir();
		}
	}

	// SharedPreferenceの初期化
	private void setState() {
		// Stores the installed version code under icon_setting, which onResume compares through
		// getState, so the setup runs again only after the version changes. The other keys get
		// fixed numbers for the frame, corocoro and stamp sets.
		try {
			// versionCodeの取得
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					getString(R.string.package_name), PackageManager.GET_META_DATA);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// マニフェストのバージョンコードをもつ
			preferences.edit().putInt("icon_setting", packageInfo.versionCode).commit();
			preferences.edit().putInt("simple_frame_size", 12).commit();
			preferences.edit().putInt("pop_frame_size", 12).commit();
			preferences.edit().putInt("season_frame_size", 13).commit();
			preferences.edit().putInt("kirakira_corocoro_size", 10).commit();
			preferences.edit().putInt("pop_corocoro_size", 10).commit();
			preferences.edit().putInt("fuwafuwa_corocoro_size", 17).commit();
			preferences.edit().putInt("kirakira_stamp_size", 49).commit();
			preferences.edit().putInt("heart_stamp_size", 49).commit();
			preferences.edit().putInt("season_stamp_size", 50).commit();
			preferences.edit().putInt("pop_stamp_size", 50).commit();
			preferences.edit().putInt("fuwafuwa_stamp_size", 50).commit();
			preferences.edit().putInt("word_stamp_size", 50).commit();
			preferences.edit().putInt("animal_stamp_size", 50).commit();
			preferences.edit().putInt("face_stamp_size", 50).commit();
			preferences.edit().putInt("omoshiro_stamp_size", 50).commit();
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	// SharedPreferenceの読み込み
	private int getState() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Gives 0 when nothing is stored yet, so the first launch differs from any nonzero version
		// code and starts the setup.
		return preferences.getInt("icon_setting", 0);
	}

	// ネットワークの接続状態の確認
	public boolean isConnected(Context context) {
		// True only when an active network exists and reports itself connected; no active network
		// gives false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// ネットワーク接続がある場合
		if (activeNetwork != null) {
			// 通信可能?
			if (activeNetwork.isConnected()) {
				return true;
			}
		}
		return false;
	}

	// ハンドラー
	private Handler handler = new Handler() {
		// 割り込み処理
		public void handleMessage(Message msg) {
			// Runs on the main thread once the copy ends. setState is called here, so the version
			// is recorded only after every folder was copied. The dialog is shown only while the
			// activity is not finishing.
			try {
				// SharedPreferenceの初期化
				setState();
				// プログレスダイアログの処理
				progressDialog.dismiss();
				// ダイアログの作成
				final CustomAlertDialog customAlertDialog = new CustomAlertDialog(MenuActivity.this,
						R.string.dialog_title_updata, MenuActivity.this.getString(R.string.dialog_message_updata));
				// OKボタンの処理
				Button buttonOkDialog = (Button) customAlertDialog.findViewById(R.id.button_positive_dialog);
				buttonOkDialog.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// メッセージダイアログのキャンセル
						customAlertDialog.dismiss();
					}
				});
				// ダイアログの表示
				if (!isFinishing()) {
					customAlertDialog.show();
				}
			}
			// しょうもない例外処理
			catch (IllegalArgumentException e) {}
		};
	};

	public Toast customToast(int id) {
		// Inflates the shared toast layout, puts the text of the given string resource in it and
		// returns a long toast; callers must still call show.
		View layout = getLayoutInflater().inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));
		Toast toast = new Toast(this);
		TextView textView = (TextView) layout.findViewById(R.id.custom_toast_text);
		textView.setText(id);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		return toast;
	}

}
