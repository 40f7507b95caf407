/*
 * Runs the photo editing screen. It loads a photo named in the launching intent and lays two
 * transparent overlays over it: a DrawView that holds placed icons and a FrameView that holds a
 * border. The user picks frames, corocoro icons or stamps from paged, horizontally scrolling lists
 * built from PNG files in the app's private files directory. onNewIntent decodes the photo before
 * onWindowFocusChanged sizes the overlays from it. onClick, toggleList and the three list builders
 * share the page, category and open-state fields that decide what the picker shows, and flings on
 * the list move between pages one screen wide. Saving flattens the photo and overlays at the
 * photo's resolution into a JPEG, registers it with the media store and can hand its Uri to
 * ShareActivity.
 */
package jp.co.alvelor.picto;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

/**
 * Serves as the click listener for the mode, category and arrow buttons, and as the gesture
 * listener fed by the scroll view's touch handler; both routes update the shared list-page fields.
 */
public class EditActivity extends Activity implements OnClickListener, OnGestureListener {
	private DrawView drawView;
	private FrameView frameView;
	private GoogleAnalyticsTracker tracker;

	/**
	 * Uri from the intent's "image" extra; null when the activity starts without extras.
	 */
	private Uri imageUri;
	/**
	 * Decoded photo at full resolution; its size sets the overlay size and the size of the saved
	 * JPEG.
	 */
	private Bitmap imageBitmap;

	/**
	 * Ratio of the frame layout width to 640, set on each focus change; the photo's pixel size
	 * times this value is the overlay size, and frames are scaled by it too.
	 */
	private float imageScale;
	/**
	 * Directory the draft file is removed from and the saved JPEG is written to; it is only
	 * assigned when the intent carries an image Uri.
	 */
	private File dir;
	private File imageFile;
	/**
	 * Timestamp from saveTime() of the latest save, reused for the file name, the media store
	 * title and the save dialog text.
	 */
	private String saveTime;
	/**
	 * Timestamp from the intent's "time" extra; it names the draft file that is deleted once the
	 * photo is loaded.
	 */
	private String draftTime;

	/**
	 * Height in pixels of each icon cell in the stamp and corocoro rows.
	 */
	private final int PICTO_ICON_SIZE = 74;
	private LinearLayout categoryLayout;
	/**
	 * Which trio of stamp category buttons is showing: 2 means buttons 0 to 2, 0 means buttons 3
	 * to 5 and 1 means buttons 6 to 8; the arrow buttons cycle it.
	 */
	private int categoryPage = 2;
	private RelativeLayout frameLayout;
	private LinearLayout iconLayout;
	private ImageView iconPreview;
	private LinearLayout pagerLayout;
	/**
	 * Page dots for the current list, rebuilt by each list builder and read by onFling.
	 */
	private ImageView[] pager;
	private Button[] categoryButton;
	private Button[] corocoroButton;
	private Button[] frameButton;
	private ImageButton[] modeButton;
	private ImageView[] iconView;
	/**
	 * Last category picked in each mode, stored as a button id; reopening a mode rebuilds the list
	 * for this button.
	 */
	private int frameCategory = R.id.button_category_frame_simple;
	private int corocoroCategory = R.id.button_category_corocoro_kirakira;
	private int stampCategory = R.id.button_category_kirakira;
	/**
	 * Zero-based page of the current list; each page is one display width of the scroll view.
	 */
	private int listPage = 0;
	/**
	 * Number of pages in the current list, set by the last list builder; zero when the category
	 * has no items.
	 */
	private int listPageTotal = 0;
	private GestureDetector gestureDetector;
	private int displayWidth;
	private int displayHeight;
	private HorizontalScrollView horizontalScrollView;
	/**
	 * Set by the first fling and never cleared, so from then on each finger lift snaps the scroll
	 * view to listPage.
	 */
	private boolean isScroll = false;
	/**
	 * True while a list opened through toggleList is showing; a second tap on the same view then
	 * closes it instead.
	 */
	private boolean isCategoryClick = false;
	private boolean isModeClick = false;
	/**
	 * Id compared with the tapped view to detect a second tap; apart from its starting value, only
	 * the mode cases set it.
	 */
	private int openViewId = R.id.button_category_kirakira;

	/**
	 * Wires every button and the list touch handler. onNewIntent is called from here so the photo
	 * and save directory are ready before the first focus change builds the overlays. The
	 * listeners below use drawView and frameView, which are only created in onWindowFocusChanged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);

		// Google Analyticsの開始
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts an analytics session with a dispatch period of 60 seconds; onDestroy stops it.
		tracker.start("UA-XXXXXXXX-X", 60, this);
		tracker.trackPageView("/EditActivity");

		// 言語によるフレームの初期カテゴリーの変更
		String myLocale = String.valueOf(Locale.getDefault());
		// Locale.toString gives language_COUNTRY, so traditional and simplified Chinese settings
		// start the frame list on the season category instead of simple.
		if (myLocale.equals("zh_TW") || myLocale.equals("zh_CN")) {
			frameCategory = R.id.button_category_frame_season;
		}

		// レイアウトの定義
		frameLayout = (RelativeLayout)findViewById(R.id.frame_layout);
		iconLayout = (LinearLayout)findViewById(R.id.icon_layout);
		iconPreview = (ImageView)findViewById(R.id.icon_preview);
		pagerLayout = (LinearLayout)findViewById(R.id.pager_layout);
		categoryLayout = (LinearLayout)findViewById(R.id.category_layout);
		// Loads the photo from the launching intent now, because onWindowFocusChanged needs
		// imageBitmap to size the overlays.
		onNewIntent(getIntent());

		// 選択モードアイコンの定義
		modeButton = new ImageButton[3];
		modeButton[0] = (ImageButton)findViewById(R.id.button_mode_frame);
		modeButton[1] = (ImageButton)findViewById(R.id.button_mode_corocoro);
		modeButton[2] = (ImageButton)findViewById(R.id.button_mode_stamp);
		for(int i = 0; i < modeButton.length; i++) {
			modeButton[i].setOnClickListener(this);
		}

		// フレームボタンの定義
		frameButton = new Button[3];
		frameButton[0] = (Button)findViewById(R.id.button_category_frame_simple);
		frameButton[1] = (Button)findViewById(R.id.button_category_frame_pop);
		frameButton[2] = (Button)findViewById(R.id.button_category_frame_season);
		for(int i = 0; i < frameButton.length; i++) {
			frameButton[i].setOnClickListener(this);
		}

		// コロコロボタンの定義
		corocoroButton = new Button[3];
		corocoroButton[0] = (Button)findViewById(R.id.button_category_corocoro_kirakira);
		corocoroButton[1] = (Button)findViewById(R.id.button_category_corocoro_fuwafuwa);
		corocoroButton[2] = (Button)findViewById(R.id.button_category_corocoro_pop);
		for(int i = 0; i < corocoroButton.length; i++) {
			corocoroButton[i].setOnClickListener(this);
		}

		// カテゴリーボタンの定義
		categoryButton = new Button[9];
		// Three buttons per stamp page, in the order the categoryPage switch in onClick shows
		// them.
		categoryButton[0] = (Button)findViewById(R.id.button_category_kirakira);
		categoryButton[1] = (Button)findViewById(R.id.button_category_heart);
		categoryButton[2] = (Button)findViewById(R.id.button_category_season);
		categoryButton[3] = (Button)findViewById(R.id.button_category_pop);
		categoryButton[4] = (Button)findViewById(R.id.button_category_fuwafuwa);
		categoryButton[5] = (Button)findViewById(R.id.button_category_word);
		categoryButton[6] = (Button)findViewById(R.id.button_category_animal);
		categoryButton[7] = (Button)findViewById(R.id.button_category_face);
		categoryButton[8] = (Button)findViewById(R.id.button_category_omoshiro);
		for(int i = 0; i < categoryButton.length; i++) {
			categoryButton[i].setOnClickListener(this);
		}

		// カテゴリーリストボタンの定義
		ImageButton buttonCategoryLeft = (ImageButton)findViewById(R.id.button_category_left);
		ImageButton buttonCategoryRight = (ImageButton)findViewById(R.id.button_category_right);
		buttonCategoryLeft.setOnClickListener(this);
		buttonCategoryRight.setOnClickListener(this);

		// 編集ボタンの定義
		// アニメーション
		final Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.icon_setting);
		// シークバー
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Icon size is the bar's progress plus 20, so a progress of 30 gives the starting
				// size of 50; the preview is rescaled only once an icon is chosen, but it always
				// animates.
				drawView.setIconSize(seekBar.getProgress() + 20);
				if (drawView.getIconBitmap() != null) {
					iconPreview.setImageBitmap(Bitmap.createScaledBitmap(drawView.getIconBitmap(), seekBar.getProgress() + 20, seekBar.getProgress() + 20, true));
				}
				iconPreview.startAnimation(alphaAnimation);
			}
		});
		// アンドゥー
		Animation alphaAnimation2 = AnimationUtils.loadAnimation(this, R.anim.button_pressed);
		final Button buttonUndo = (Button)findViewById(R.id.button_undo);
		buttonUndo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buttonUndo.startAnimation(alphaAnimation2);
				// Takes back the last placement through drawView; the animation only gives visual
				// feedback.
				drawView.undo();
			}
		});

		// クリア
		Animation translateAnimation = AnimationUtils.loadAnimation(this, R.anim.canvas_clear);
		final Button buttonClearCanvas = (Button)findViewById(R.id.button_clear);
		buttonClearCanvas.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buttonClearCanvas.startAnimation(translateAnimation);
				// Clearing asks first: only the positive button resets the drawing and removes the
				// frame, and either button closes the dialog.
				final CustomAlertDialog customDialog = new CustomAlertDialog(
					EditActivity.this, R.string.dialog_title_reset, R.string.dialog_message_reset
				);
				Button buttonPositive = (Button)customDialog.findViewById(R.id.button_positive_dialog);
				buttonPositive.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						drawView.reset();
						frameView.clear();
						customDialog.dismiss();
					}
				});
				Button buttonNegative = (Button)customDialog.findViewById(R.id.button_negative_dialog);
				buttonNegative.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
				customDialog.show();
			}
		});

		// メインメニューに戻る
		Button buttonCancel = (Button)findViewById(R.id.button_home);
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Asks before leaving; the positive button ends the activity without saving the
				// edit.
				final CustomAlertDialog customDialog = new CustomAlertDialog(
					EditActivity.this,
					R.string.dialog_title_return_menu,
					R.string.dialog_message_return_menu
				);
				Button buttonPositive = (Button)customDialog.findViewById(R.id.button_positive_dialog);
				buttonPositive.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				Button buttonNegative = (Button)customDialog.findViewById(R.id.button_negative_dialog);
				buttonNegative.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
				customDialog.show();
			}
		});

		// 画像の保存
		Button buttonSave = (Button)findViewById(R.id.button_save);
		buttonSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// createImage writes and registers the JPEG before the dialog appears, so the
				// dialog reports a file that is already saved; the positive button passes the
				// returned media store Uri to ShareActivity under "share_image".
				final Uri shareImage = createImage();
				// A failed save has already shown its toast, so no dialog follows.
				if (shareImage == null) return;
				final CustomAlertDialog customDialog = new CustomAlertDialog(
					EditActivity.this, R.string.dialog_title_save_image,
					getString(R.string.message_save_image_1) + "\n[ picto_" + saveTime + ".jpg ]\n" + getString(R.string.message_save_image_2)
				);
				Button buttonPositive = (Button)customDialog.findViewById(R.id.button_positive_dialog);
				buttonPositive.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						customDialog.dismiss();
						tracker.trackEvent("Clicks", "Save Button", "clicked", 1);
						Intent shareIntent = new Intent(EditActivity.this, ShareActivity.class);
						shareIntent.putExtra("share_image", shareImage);
						startActivity(shareIntent);
					}
				});
				customDialog.show();
			}
		});

		// 端末の画面サイズを取得
		WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		// The display width is the width of one list page: cells are a fifth or a third of it, and
		// scrollTo moves by multiples of it.
		Display display = windowManager.getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		// ジェスチャークラスのインスタンス化
		gestureDetector = new GestureDetector(getApplicationContext(), this);

		// スクロールビューを取得
		horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontal_view);
		horizontalScrollView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				// The detector sees every event first, and its result is returned, so an event it
				// reports as handled skips the scroll view's own touch handling.
				boolean result = gestureDetector.onTouchEvent(e);
				if (e.getAction() == MotionEvent.ACTION_UP) {
					// タッチイベントが終了した時点で移動先のアイコンを表示
					if (isScroll) {
						// Returns the list to the start of the page chosen by onFling, so a drag
						// does not leave the list between pages.
						horizontalScrollView.scrollTo(listPage * displayWidth, displayHeight);
					}
				}
				return result;
			}
		});
	}

	/**
	 * This combines the photo, the drawing and the frame at the photo's own resolution. It saves
	 * the result as a JPEG at quality 100 and registers it in the media store. It returns null when
	 * the file could not be written.
	 */
	private Uri createImage() {
		// 編集結果のdrawViewをcacheに保存
		drawView.setDrawingCacheEnabled(true);
		frameView.setDrawingCacheEnabled(true);
		// canvasの準備
		Bitmap bitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// 画像、編集結果の描写
		canvas.drawBitmap(imageBitmap, null, new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()), null);
		canvas.drawBitmap(drawView.getDrawingCache(), null, new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()), null);
		canvas.drawBitmap(frameView.getDrawingCache(), null, new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()), null);
		// 編集結果のcacheを削除
		drawView.destroyDrawingCache();
		frameView.destroyDrawingCache();
		// cacheを無効化
		drawView.setDrawingCacheEnabled(false);
		frameView.setDrawingCacheEnabled(false);
		// ファイルに保存
		saveTime = saveTime();
		OutputStream output = null;
		boolean isSaved = false;
		try {
			// SDカードの"PICTO"ディレクトリに保存
			imageFile = new File(dir, "picto_" + saveTime + ".jpg");
			// createNewFile returns false when the file already exists, so nothing is written,
			// isSaved stays false and the throw below reports it with the failure toast instead of
			// overwriting the file.
			if (imageFile.createNewFile()) {
				output = new FileOutputStream(imageFile);
				if (bitmap != null) isSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
				else output.write(null);
			}
			// Sends a false result from compress, and the existing-file case, to the same toast as
			// I/O errors.
			if (!isSaved) throw new IOException();
		} catch (FileNotFoundException e) {
			customToast(R.string.message_failed_to_save).show();
		} catch (IOException e) {
			customToast(R.string.message_failed_to_save).show();
		} finally {
			// Closing can fail after a good compress; the file is then treated as unsaved, so it
			// is not registered.
			if (output != null) {
				try {
					output.close();
				} catch (Throwable e) {
					isSaved = false;
					customToast(R.string.message_failed_to_save).show();
				}
			}
		}
		// 書き込めなかった画像は登録しない
		if (!isSaved) return null;
		// 保存した画像をMediaStoreに登録
		ContentValues values = new ContentValues();
		ContentResolver resolver = getApplicationContext().getContentResolver();
		values.put(MediaStore.Images.Media.TITLE, "picto_" + saveTime + ".jpg");
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picto_" + saveTime + ".jpg");
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getPath());
		values.put(MediaStore.Images.ImageColumns.SIZE, imageFile.length());
		return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	// Intentから編集する画像を取得する
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Both fields are cleared first, so an intent without extras does not reuse an earlier Uri
		// or draft time; imageBitmap itself is not cleared.
		final Bundle extras = intent.getExtras();
		imageUri = null;
		draftTime = null;
		// ランチャーからの起動かそうでないかを判別
		if (extras != null) {
			imageUri = (Uri)extras.get("image");
			draftTime = extras.getString("time");
		}
		// Only a launch that carries an image Uri loads a photo and sets dir; any read failure,
		// including a null stream, shows a toast and finishes the activity.
		if(imageUri != null){
			try {
				InputStream input = getContentResolver().openInputStream(imageUri);
				imageBitmap = BitmapFactory.decodeStream(input);
				input.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				customToast(R.string.message_image_not_found).show();
				finish();
			} catch (IOException e) {
				customToast(R.string.message_image_not_found).show();
				finish();
			} catch (NullPointerException e) {
				customToast(R.string.message_image_not_found).show();
				finish();
			}
			// SDカードの"PICTO"フォルダーから下書き画像を削除
			dir = new File(Environment.getExternalStorageDirectory().getPath() + "/PICTO/");
			File file = new File(dir, "picto_" + draftTime + "_druft.jpg");
			if (file.exists()) {
				file.delete();
			}
		}
	}

	// imageViewへの画像のセットと編集画像のサイズ調整
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, but creates the overlays only on the first call, once
		// frameLayout has been laid out and its width is known; a 640 px wide frame asset scaled
		// by imageScale ends up exactly as wide as the layout.
		super.onWindowFocusChanged(hasFocus);

		// imageViewを取得
		ImageView imageView = (ImageView)findViewById(R.id.image_view);
		// imageBitmapの縦横の大きさに合わせて画像を保存するdrawView、frameViewのサイズを設定
		imageView.setImageBitmap(imageBitmap);
		// A 480 px wide layout gives 0.75, so a 640 x 480 photo gets 480 x 360 overlays.
		imageScale = frameLayout.getWidth() / 640f;
		if (drawView == null) {
			try {
				drawView = new DrawView(getApplicationContext());
				drawView.setBackgroundColor(Color.TRANSPARENT);
				// frameView is added after drawView, so it draws above it, which matches the order
				// in which createImage composites them.
				frameLayout.addView(drawView, new ViewGroup.LayoutParams((int)(imageBitmap.getWidth() * imageScale), (int)(imageBitmap.getHeight() * imageScale)));
				frameView = new FrameView(getApplicationContext());
				frameView.setBackgroundColor(Color.TRANSPARENT);
				frameLayout.addView(frameView, new ViewGroup.LayoutParams((int)(imageBitmap.getWidth() * imageScale), (int)(imageBitmap.getHeight() * imageScale)));
			} catch (NullPointerException e) {
				// Without a photo there is nothing to edit, as when it cannot be opened.
				customToast(R.string.message_image_not_found).show();
				finish();
			}
			// 初期アイコンの大きさを設定
			drawView.setIconSize(50);
			// The first pop stamp serves as the check that the icon files exist in the files
			// directory; if it cannot be read, the user is offered the wireless settings or can
			// leave, and both buttons finish the activity.
			if (getImage("stamp", "pop", 0) == null) {
				final CustomAlertDialog customDialog = new CustomAlertDialog(
					EditActivity.this, R.string.dialog_title_images_not_found, R.string.dialog_message_images_not_found
				);
				Button buttonPositive = (Button)customDialog.findViewById(R.id.button_positive_dialog);
				buttonPositive.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
						finish();
					}
				});
				Button buttonNegative = (Button)customDialog.findViewById(R.id.button_negative_dialog);
				buttonNegative.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				customDialog.show();
			}
		}
	}

	// アプリのファイル領域から画像を取得するメソッド
	private Bitmap getImage(String mode, String imageName, int num) {
		// Reads getFilesDir()/picto_<mode>_<imageName>_<num>.png through a file URL; for example,
		// ("stamp", "pop", 0) reads picto_stamp_pop_0.png. A missing or unreadable file returns
		// null, as does a file BitmapFactory cannot decode, and callers check for that null before
		// using an icon.
		InputStream input = null;
		Bitmap bitmap = null;
		try {
			URL urlImage = new URL("file://" + getFilesDir().getPath() + "/picto_" + mode + "_" + imageName + "_" + num + ".png" );
			input = (InputStream)urlImage.getContent();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
		} catch (IOException e) {}
		return bitmap;
	}

	/**
	 * Appends a two-row, paged list of stamps for category to iconLayout and rebuilds the pager
	 * dots; callers empty iconLayout first, as onClick does. Picking a stamp loads the full-size
	 * PNG into drawView with stamp mode off, previews it at the current icon size and closes the
	 * whole picker.
	 */
	private void setStamp(final String category) {
		// ラインレイアウトの定義
		LinearLayout[] pictoLayout = new LinearLayout[2];
		for (int i = 0; i < pictoLayout.length; i++) {
			pictoLayout[i] = new LinearLayout(this);
			iconLayout.addView(pictoLayout[i]);
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.icon_setting);
			iconLayout.startAnimation(fadeOutAnimation);
			pictoLayout[i].setOrientation(LinearLayout.HORIZONTAL);
		}
		// イメージビューの取得、定義
		iconView = new ImageView[getSize("stamp", category)];
		for (int i = 0; i < iconView.length; i++) {
			iconView[i] = new ImageView(this);
			iconView[i].setPadding(0, 15, 0, 15);
			try {
				iconView[i].setImageBitmap(Bitmap.createScaledBitmap(getImage("stamp", category, i), 30, 30, true));
			} catch (NullPointerException e) {}
			final Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.icon_preview);
			final int number = i;
			iconView[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The click reloads the full-size image instead of reusing the 30 px
					// thumbnail.
					Bitmap iconBitmap = getImage("stamp", category, number);
					tracker.trackEvent("Stamp", category + "-" + number, "clicked", 1);
					if (iconBitmap != null) {
						drawView.setIconBitmap(iconBitmap);
						drawView.setStampMode(false);
						iconPreview.setImageBitmap(Bitmap.createScaledBitmap(iconBitmap, drawView.getIconSize(), drawView.getIconSize(), true));
						iconPreview.startAnimation(alphaAnimation);
					}
					// Whether or not the icon loaded, the list, pager and category bar close and
					// both open flags reset, so the next mode tap opens the picker again.
					iconLayout.removeAllViews();
					pagerLayout.setVisibility(View.GONE);
					categoryLayout.setVisibility(View.GONE);
					for (int i = 0; i < categoryButton.length; i++) {
						categoryButton[i].setBackgroundResource(R.drawable.gradation_color_unpressed);
					}
					isCategoryClick = false;
					isModeClick = false;
				}
			});
		}
		// アイコンの配置
		listPageTotal = (int)Math.ceil(iconView.length / 10.0);
		for (int i = 0; i < listPageTotal * 10; i++) {
			if (i != 0 && i % 2 != 0) {
				if (i > iconView.length - 1) pictoLayout[1].addView(new ImageView(this), new LinearLayout.LayoutParams(displayWidth / 5, PICTO_ICON_SIZE));
				else pictoLayout[1].addView(iconView[i], new LinearLayout.LayoutParams(displayWidth / 5, PICTO_ICON_SIZE));
			} else {
				if (i > iconView.length - 1) pictoLayout[0].addView(new ImageView(this), new LinearLayout.LayoutParams(displayWidth / 5, PICTO_ICON_SIZE));
				else pictoLayout[0].addView(iconView[i], new LinearLayout.LayoutParams(displayWidth / 5, PICTO_ICON_SIZE));
			}
		}
		// pagerの設定
		pagerLayout.removeAllViews();
		pagerLayout.setVisibility(View.VISIBLE);
		pager = new ImageView[listPageTotal];
		for (int i = 0; i < pager.length; i++) {
			pager[i] = new ImageView(this);
			pager[i].setImageResource(R.drawable.img_pager_small);
			pager[i].setPadding(6, 0, 6, 0);
			pagerLayout.addView(pager[i], new LinearLayout.LayoutParams(30, 30));
		}
		try {
			pager[0].setImageResource(R.drawable.img_pager_large);
		} catch (ArrayIndexOutOfBoundsException e) {}
	}

	/**
	 * Builds a single row of frame thumbnails for category, three per page, sharing listPageTotal
	 * and pager with the other builders. Item 0 removes the frame, and any other item loads the
	 * full frame PNG and scales it into frameView.
	 */
	private void setFrame(final String category) {
		// ラインレイアウトの定義
		LinearLayout frameListLayout = new LinearLayout(this);
		iconLayout.addView(frameListLayout);
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.icon_setting);
		iconLayout.startAnimation(fadeOutAnimation);
		frameListLayout.setOrientation(LinearLayout.HORIZONTAL);
		// イメージビューの取得、定義
		ImageView[] frameImage = new ImageView[getSize("frame", category)];
		for (int i = 0; i < frameImage.length; i++) {
			frameImage[i] = new ImageView(this);
			frameImage[i].setPadding(0, 15, 0, 15);
			try {
				// Thumbnails come from the "framethumb" files and are shown at their own size,
				// unlike the 30 px stamp icons.
				frameImage[i].setImageBitmap(getImage("framethumb", category, i));
			} catch (NullPointerException e) {}
			final Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.icon_preview);
			final int frameNum = i;
			frameImage[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Index 0 is the no-frame choice and is not sent to analytics.
					if (frameNum == 0) {
						frameView.clear();
					} else {
						Bitmap frameBitmap = getImage("frame", category, frameNum);
						tracker.trackEvent("Frame", category + "-" + frameNum, "clicked", 1);
						// The frame is scaled by imageScale so it lines up with the drawView
						// overlay it is drawn over. A frame whose file is missing leaves the frame as is.
						if (frameBitmap != null) frameView.setFrameBitmap(Bitmap.createScaledBitmap(frameBitmap, (int)(frameBitmap.getWidth() * imageScale), (int)(frameBitmap.getHeight() * imageScale), true));
					}
					iconLayout.removeAllViews();
					pagerLayout.setVisibility(View.GONE);
					categoryLayout.setVisibility(View.GONE);
					for (int i = 0; i < categoryButton.length; i++) {
						categoryButton[i].setBackgroundResource(R.drawable.gradation_color_unpressed);
					}
					isCategoryClick = false;
					isModeClick = false;
				}
			});			
		}
		// アイコンの配置
		listPageTotal = (int)Math.ceil(frameImage.length / 3.0);
		for (int i = 0; i < listPageTotal * 3; i++) {
			if (i > frameImage.length - 1) frameListLayout.addView(new ImageView(this), new LinearLayout.LayoutParams(displayWidth / 3, 150));
			else frameListLayout.addView(frameImage[i], new LinearLayout.LayoutParams(displayWidth / 3, 150));
		}
		// pagerの設定
		pagerLayout.removeAllViews();
		pagerLayout.setVisibility(View.VISIBLE);
		pager = new ImageView[listPageTotal];
		for (int i = 0; i < pager.length; i++) {
			pager[i] = new ImageView(this);
			pager[i].setImageResource(R.drawable.img_pager_small);
			pager[i].setPadding(6, 0, 6, 0);
			pagerLayout.addView(pager[i], new LinearLayout.LayoutParams(30, 30));
		}
		try {
			pager[0].setImageResource(R.drawable.img_pager_large);
		} catch (ArrayIndexOutOfBoundsException e) {}
	}

	/**
	 * Uses the same layout and paging as setStamp but reads corocoro files and turns drawView's
	 * stamp mode on when an icon is picked; the two builders differ in that flag, the file prefix,
	 * the preference key and the tracked event name.
	 */
	private void setCorocoro(final String category) {
		// ラインレイアウトの定義
		LinearLayout[] pictoLayout = new LinearLayout[2];
		for (int i = 0; i < pictoLayout.length; i++) {
			pictoLayout[i] = new LinearLayout(this);
			iconLayout.addView(pictoLayout[i]);
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.icon_setting);
			iconLayout.startAnimation(fadeOutAnimation);
			pictoLayout[i].setOrientation(LinearLayout.HORIZONTAL);
		}
		// イメージビューの取得、定義
		iconView = new ImageView[getSize("corocoro", category)];
		for (int i = 0; i < iconView.length; i++) {
			iconView[i] = new ImageView(this);
			iconView[i].setPadding(0, 15, 0, 15);
			try {
				iconView[i].setImageBitmap(Bitmap.createScaledBitmap(getImage("corocoro", category, i), 30, 30, true));
			} catch (NullPointerException e) {}
			final Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.icon_preview);
			final int number = i;
			iconView[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Bitmap iconBitmap = getImage("corocoro", category, number);
					tracker.trackEvent("Corocoro", category + "-" + number, "clicked", 1);
					if (iconBitmap != null) {
						drawView.setIconBitmap(iconBitmap);
						drawView.setStampMode(true);
						iconPreview.setImageBitmap(Bitmap.createScaledBitmap(iconBitmap, drawView.getIconSize(), drawView.getIconSize(), true));
						iconPreview.startAnimation(alphaAnimation);
					}
					iconLayout.removeAllViews();
					pagerLayout.setVisibility(View.GONE);
					categoryLayout.setVisibility(View.GONE);
					for (int i = 0; i < categoryButton.length; i++) {
						categoryButton[i].setBackgroundResource(R.drawable.gradation_color_unpressed);
					}
					isCategoryClick = false;
					isModeClick = false;
				}
			});
		}
		// アイコンの配置
		listPageTotal = (int)Math.ceil(iconView.length / 10.0);
		for (int i = 0; i < listPageTotal * 10; i++) {
			if (i != 0 && i % 2 != 0) {
				if (i > iconView.length - 1) pictoLayout[1].addView(new ImageView(this), new LinearLayout.LayoutParams(displayWidth / 5, PICTO_ICON_SIZE));
				else pictoLayout[1].addView(iconView[i], new LinearLayout.LayoutParams(displayWidth / 5, PICTO_ICON_SIZE));
			} else {
				if (i > iconView.length - 1) pictoLayout[0].addView(new ImageView(this), new LinearLayout.LayoutParams(displayWidth / 5, PICTO_ICON_SIZE));
				else pictoLayout[0].addView(iconView[i], new LinearLayout.LayoutParams(displayWidth / 5, PICTO_ICON_SIZE));
			}
		}
		// pagerの設定
		pagerLayout.removeAllViews();
		pagerLayout.setVisibility(View.VISIBLE);
		pager = new ImageView[listPageTotal];
		for (int i = 0; i < pager.length; i++) {
			pager[i] = new ImageView(this);
			pager[i].setImageResource(R.drawable.img_pager_small);
			pager[i].setPadding(6, 0, 6, 0);
			pagerLayout.addView(pager[i], new LinearLayout.LayoutParams(30, 30));
		}
		try {
			pager[0].setImageResource(R.drawable.img_pager_large);
		} catch (ArrayIndexOutOfBoundsException e) {}
	}

	// ボタンリスナー
	public void onClick(View v) {
		// アイコンリストの初期化
		listPage = 0;
		// Every button press resets the list to page 0 and empties it, so each case below rebuilds
		// its list from scratch; the arrow buttons are left out of the highlight step because they
		// are not category choices.
		horizontalScrollView.scrollTo(listPage * displayWidth, displayHeight);
		iconLayout.removeAllViews();
		pagerLayout.setVisibility(View.GONE);

		// ボタンカラーの初期化
		for (int i = 0; i < categoryButton.length; i++) {
			categoryButton[i].setBackgroundResource(R.drawable.gradation_color_unpressed);
		}
		for (int i = 0; i < frameButton.length; i++) {
			frameButton[i].setBackgroundResource(R.drawable.gradation_color_unpressed);
		}
		for (int i = 0; i < corocoroButton.length; i++) {
			corocoroButton[i].setBackgroundResource(R.drawable.gradation_color_unpressed);
		}
		if (v.getId() != R.id.button_category_left && v.getId() != R.id.button_category_right) {
			// A second tap on the view held in openViewId while a category list is open leaves it
			// unhighlighted; any other tap marks the tapped button as pressed.
			if (isCategoryClick && v.getId() == openViewId) {
				iconLayout.removeAllViews();
				pagerLayout.setVisibility(View.GONE);
				v.setBackgroundResource(R.drawable.gradation_color_unpressed);
			} else {
				v.setBackgroundResource(R.drawable.gradation_color_pressed);
			}
		}

		// リスナーからのclickによる場合分け
		switch(v.getId()) {
		// 選択モード
		case R.id.button_mode_frame:
			// Opening a mode switches which of the three category bars is visible and resets every
			// mode button before the open or close decision.
			findViewById(R.id.mode_frame_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.mode_corocoro_layout).setVisibility(View.GONE);
			findViewById(R.id.mode_stamp_layout).setVisibility(View.GONE);
			for (int i = 0; i < modeButton.length; i++) {
				modeButton[i].setBackgroundResource(R.drawable.gradation_lightcolor_unpressed);
			}
			modeButton[0].setImageResource(R.drawable.btn_frame_unpressed);
			modeButton[1].setImageResource(R.drawable.btn_corocoro_unpressed);
			modeButton[2].setImageResource(R.drawable.btn_stamp_unpressed);

			// A second tap on the open mode hides the category bar; otherwise the mode opens with
			// the list for its remembered category.
			if (isModeClick && v.getId() == openViewId) {
				modeButton[0].setBackgroundResource(R.drawable.gradation_lightcolor_unpressed);
				modeButton[0].setImageResource(R.drawable.btn_frame_unpressed);
				categoryLayout.setVisibility(View.GONE);
				isModeClick = false;
			} else {
				modeButton[0].setBackgroundResource(R.drawable.gradation_lightcolor_pressed);
				modeButton[0].setImageResource(R.drawable.btn_frame_pressed);
				openViewId = v.getId();
				categoryLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.mode_frame_layout).setVisibility(View.VISIBLE);
				horizontalScrollView.setVisibility(View.VISIBLE);
				if (frameCategory == R.id.button_category_frame_simple) {
					frameButton[0].setBackgroundResource(R.drawable.gradation_color_pressed);
					setFrame("simple");
				} else if (frameCategory == R.id.button_category_frame_pop) {
					frameButton[1].setBackgroundResource(R.drawable.gradation_color_pressed);
					setFrame("pop");
				} else {
					frameButton[2].setBackgroundResource(R.drawable.gradation_color_pressed);
					setFrame("season");
				}
				// openViewId was just set to this id, so the check holds and isModeClick becomes
				// true, which lets the next tap on this mode close it.
				if (v.getId() == openViewId) {
					isModeClick = true;
					break;
				}
			}
			break;
		case R.id.button_mode_corocoro:
			// Follows the same open and close pattern as the frame mode, with corocoroCategory
			// choosing the list.
			findViewById(R.id.mode_frame_layout).setVisibility(View.GONE);
			findViewById(R.id.mode_corocoro_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.mode_stamp_layout).setVisibility(View.GONE);
			for (int i = 0; i < modeButton.length; i++) {
				modeButton[i].setBackgroundResource(R.drawable.gradation_lightcolor_unpressed);
			}
			modeButton[0].setImageResource(R.drawable.btn_frame_unpressed);
			modeButton[1].setImageResource(R.drawable.btn_corocoro_unpressed);
			modeButton[2].setImageResource(R.drawable.btn_stamp_unpressed);

			if (isModeClick && v.getId() == openViewId) {
				modeButton[2].setBackgroundResource(R.drawable.gradation_lightcolor_unpressed);
				modeButton[2].setImageResource(R.drawable.btn_stamp_unpressed);
				categoryLayout.setVisibility(View.GONE);
				isModeClick = false;
			} else {
				modeButton[1].setBackgroundResource(R.drawable.gradation_lightcolor_pressed);
				modeButton[1].setImageResource(R.drawable.btn_corocoro_pressed);
				openViewId = v.getId();
				categoryLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.mode_corocoro_layout).setVisibility(View.VISIBLE);
				horizontalScrollView.setVisibility(View.VISIBLE);
				if (corocoroCategory == R.id.button_category_corocoro_kirakira) {
					corocoroButton[0].setBackgroundResource(R.drawable.gradation_color_pressed);
					setCorocoro("kirakira");
				} else if (corocoroCategory == R.id.button_category_corocoro_fuwafuwa) {
					corocoroButton[1].setBackgroundResource(R.drawable.gradation_color_pressed);
					setCorocoro("fuwafuwa");
				} else {
					corocoroButton[2].setBackgroundResource(R.drawable.gradation_color_pressed);
					setCorocoro("pop");
				}
				if (v.getId() == openViewId) {
					isModeClick = true;
					break;
				}
			}
			break;
		case R.id.button_mode_stamp:
			findViewById(R.id.mode_frame_layout).setVisibility(View.GONE);
			findViewById(R.id.mode_corocoro_layout).setVisibility(View.GONE);
			findViewById(R.id.mode_stamp_layout).setVisibility(View.VISIBLE);
			for (int i = 0; i < modeButton.length; i++) {
				modeButton[i].setBackgroundResource(R.drawable.gradation_lightcolor_unpressed);
			}
			modeButton[0].setImageResource(R.drawable.btn_frame_unpressed);
			modeButton[1].setImageResource(R.drawable.btn_corocoro_unpressed);
			modeButton[2].setImageResource(R.drawable.btn_stamp_unpressed);

			if (isModeClick && v.getId() == openViewId) {
				modeButton[2].setBackgroundResource(R.drawable.gradation_lightcolor_unpressed);
				modeButton[2].setImageResource(R.drawable.btn_stamp_unpressed);
				categoryLayout.setVisibility(View.GONE);
				isModeClick = false;
			} else {
				modeButton[2].setBackgroundResource(R.drawable.gradation_lightcolor_pressed);
				modeButton[2].setImageResource(R.drawable.btn_stamp_pressed);
				openViewId = v.getId();
				categoryLayout.setVisibility(View.VISIBLE);
				horizontalScrollView.setVisibility(View.VISIBLE);
				// stampCategory is a button id, so its button is highlighted directly; the
				// categoryPage switch then picks its name from the three categories on that page,
				// falling back to the page's last category.
				findViewById(stampCategory).setBackgroundResource(R.drawable.gradation_color_pressed);
				switch(categoryPage) {
				case 0:
					if (stampCategory == R.id.button_category_pop) setStamp("pop");
					else if (stampCategory == R.id.button_category_fuwafuwa) setStamp("fuwafuwa");
					else setStamp("word");
					break;
				case 1:
					if (stampCategory == R.id.button_category_animal) setStamp("animal");
					else if (stampCategory == R.id.button_category_face) setStamp("face");
					else setStamp("omoshiro");
					break;
				case 2:
					if (stampCategory == R.id.button_category_kirakira) setStamp("kirakira");
					else if (stampCategory == R.id.button_category_heart) setStamp("heart");
					else setStamp("season");
					break;
				}
				if (v.getId() == openViewId) {
					isModeClick = true;
					break;
				}
			}
			break;
		// フレーム
		case R.id.button_category_frame_simple:
			// A category button stores its choice only when toggleList opened a list, so closing a
			// list keeps the last category.
			if (toggleList("frame", "simple", v)) {
				frameCategory = R.id.button_category_frame_simple;
			}
			break;
		case R.id.button_category_frame_pop:
			if (toggleList("frame", "pop", v)) {
				frameCategory = R.id.button_category_frame_pop;
			}
			break;
		case R.id.button_category_frame_season:
			if (toggleList("frame", "season", v)) {
				frameCategory = R.id.button_category_frame_season;
			}
			break;
		// コロコロ
		case R.id.button_category_corocoro_kirakira:
			if (toggleList("corocoro", "kirakira", v)) {
				corocoroCategory = R.id.button_category_corocoro_kirakira;
			}
			break;
		case R.id.button_category_corocoro_fuwafuwa:
			if (toggleList("corocoro", "fuwafuwa", v)) {
				corocoroCategory = R.id.button_category_corocoro_fuwafuwa;
			}
			break;
		case R.id.button_category_corocoro_pop:
			if (toggleList("corocoro", "pop", v)) {
				corocoroCategory = R.id.button_category_corocoro_pop;
			}
			break;
		// スタンプ
		case R.id.button_category_left:
			// Left steps the page from 2 to 1 to 0 and back to 2; with no break it falls through
			// into the right-arrow code, which changes the page only when the right button reports
			// being pressed.
			if (categoryPage == 0) categoryPage = 2;
			else if (categoryPage == 1) categoryPage = 0;
			else categoryPage = 1;
		case R.id.button_category_right:
			if (findViewById(R.id.button_category_right).isPressed() && categoryPage == 0) {
				categoryPage = 1;
			} else if (findViewById(R.id.button_category_right).isPressed() && categoryPage == 1) {
				categoryPage = 2;
			} else if (findViewById(R.id.button_category_right).isPressed() && categoryPage == 2) {
				categoryPage = 0;
			}
			// Whichever arrow was tapped, only the three buttons of the new page stay visible, and
			// that page's first category is opened and stored.
			for (int i = 0; i < categoryButton.length; i++) {
				categoryButton[i].setVisibility(View.GONE);
			}
			pagerLayout.setVisibility(View.GONE);
			Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.button_pressed);
			switch(categoryPage) {
			case 0:
				categoryButton[3].setVisibility(View.VISIBLE);
				categoryButton[4].setVisibility(View.VISIBLE);
				categoryButton[5].setVisibility(View.VISIBLE);
				categoryButton[3].startAnimation(alphaAnimation);
				categoryButton[4].startAnimation(alphaAnimation);
				categoryButton[5].startAnimation(alphaAnimation);
				categoryButton[3].setBackgroundResource(R.drawable.gradation_color_pressed);
				setStamp("pop");
				stampCategory = R.id.button_category_pop;
				break;
			case 1:
				categoryButton[6].setVisibility(View.VISIBLE);
				categoryButton[7].setVisibility(View.VISIBLE);
				categoryButton[8].setVisibility(View.VISIBLE);
				categoryButton[6].startAnimation(alphaAnimation);
				categoryButton[7].startAnimation(alphaAnimation);
				categoryButton[8].startAnimation(alphaAnimation);
				categoryButton[6].setBackgroundResource(R.drawable.gradation_color_pressed);
				setStamp("animal");
				stampCategory = R.id.button_category_animal;
				break;
			case 2:
				categoryButton[0].setVisibility(View.VISIBLE);
				categoryButton[1].setVisibility(View.VISIBLE);
				categoryButton[2].setVisibility(View.VISIBLE);
				categoryButton[0].startAnimation(alphaAnimation);
				categoryButton[1].startAnimation(alphaAnimation);
				categoryButton[2].startAnimation(alphaAnimation);
				categoryButton[0].setBackgroundResource(R.drawable.gradation_color_pressed);
				setStamp("kirakira");
				stampCategory = R.id.button_category_kirakira;
				break;
			}
			break;
		case R.id.button_category_kirakira:
			if (toggleList("stamp", "kirakira", v)) {
				stampCategory = R.id.button_category_kirakira;
			}
			break;
		case R.id.button_category_heart:
			if (toggleList("stamp", "heart", v)) {
				stampCategory = R.id.button_category_heart;
			}
			break;
		case R.id.button_category_season:
			if (toggleList("stamp", "season", v)) {
				stampCategory = R.id.button_category_season;
			}
			break;
		case R.id.button_category_pop:
			if (toggleList("stamp", "pop", v)) {
				stampCategory = R.id.button_category_pop;
			}
			break;
		case R.id.button_category_fuwafuwa:
			if (toggleList("stamp", "fuwafuwa", v)) {
				stampCategory = R.id.button_category_fuwafuwa;
			}
			break;
		case R.id.button_category_word:
			if (toggleList("stamp", "word", v)) {
				stampCategory = R.id.button_category_word;
			}
			break;
		case R.id.button_category_animal:
			if (toggleList("stamp", "animal", v)) {
				stampCategory = R.id.button_category_animal;
			}
			break;
		case R.id.button_category_face:
			if (toggleList("stamp", "face", v)) {
				stampCategory = R.id.button_category_face;
			}
			break;
		case R.id.button_category_omoshiro:
			if (toggleList("stamp", "omoshiro", v)) {
				stampCategory = R.id.button_category_omoshiro;
			}
			break;
		}
	}

	/**
	 * Opens the list for mode and category unless the view held in openViewId is tapped while a
	 * list is open; in that case it only clears isCategoryClick, because onClick has already
	 * emptied the list. It returns true only when a list was built, and callers then store the
	 * category. Any mode other than "frame" or "corocoro" is treated as stamps.
	 */
	private boolean toggleList(String mode, String category, View v) {
		boolean result = false;
		if (isCategoryClick && v.getId() == openViewId) {
			isCategoryClick = false;
		} else {
			if (mode.equals("frame")) {
				setFrame(category);
			} else if (mode.equals("corocoro")) {
				setCorocoro(category);
			} else {
				setStamp(category);
			}
			isCategoryClick = true;
			result = true;
		}
		return result;
	}

	// バックキーに対する処理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes only the back key, showing the same confirmation as the home button in place of
		// the default finish; other keys return false.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final CustomAlertDialog customDialog = new CustomAlertDialog(
				EditActivity.this,
				R.string.dialog_title_return_menu,
				R.string.dialog_message_return_menu
			);
			Button buttonPositive = (Button)customDialog.findViewById(R.id.button_positive_dialog);
			buttonPositive.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			Button buttonNegative = (Button)customDialog.findViewById(R.id.button_negative_dialog);
			buttonNegative.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});
			customDialog.show();
			result = true;
		}
		return result;
	}

	// ジェスチャーリスナー
	public boolean onDown(MotionEvent e) {
		return false;
	}
	/**
	 * Only horizontal velocity is used: below -300 px/s the list moves to the next page if one
	 * exists, above -300 it moves back unless it is already on page 0, and exactly -300 moves
	 * nothing. The page is applied by scrolling to a multiple of displayWidth, so page 2 on a 480
	 * px screen scrolls to x = 960.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (velocityX < -300) {
			// The check against listPageTotal - 1 makes the last page the limit; with zero pages,
			// listPage stays at 0.
			if (listPage < listPageTotal && listPage != listPageTotal - 1) {
				listPage ++;
				horizontalScrollView.scrollTo(listPage * displayWidth, displayHeight);
				Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.flic_icon_list);
				iconLayout.startAnimation(slideAnimation);
			}
		} else if (velocityX > -300) {
			if(listPage != 0) {
				listPage --;
				horizontalScrollView.scrollTo(listPage * displayWidth, displayHeight);
				Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.flic_icon_list);
				iconLayout.startAnimation(slideAnimation);
			}
		}
		// Uses the pager built by the last list builder, which holds exactly listPageTotal dots.
		for (int i = 0; i < listPageTotal; i++) {
			pager[i].setImageResource(R.drawable.img_pager_small);
		}
		// A list without items has no pages, so no dot is marked.
		if (listPage < listPageTotal) pager[listPage].setImageResource(R.drawable.img_pager_large);
		// Tells the touch handler to snap the list when the finger lifts; returning true marks the
		// fling as handled.
		isScroll = true;
		return true;
	}
	public void onLongPress(MotionEvent e) {}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent e) {}
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Item count for a list, read from the default preferences under <category>_<mode>_size, such
	 * as "pop_stamp_size"; a missing key gives 0, which yields an empty list with no pages.
	 */
	private int getSize(String mode, String category) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		return setting.getInt(category + "_" + mode + "_size", 0);
	}

	/**
	 * Builds a long toast with the custom layout but does not show it; callers call show().
	 */
	public Toast customToast(int message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.custom_toast_layout));
		Toast toast = new Toast(this);
		TextView text = (TextView)layout.findViewById(R.id.custom_toast_text);
		text.setText(message);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		return toast;
	}

	// 現在時刻の取得
	private String saveTime() {
		// Builds a yyyyMMdd_HHmmss stamp from the current local time. Adding the int 0 to a String
		// concatenates, so each field below 10 gets a leading zero: month 3, day 5 at 9:04:07
		// gives "0305_090407" after the year. Calendar months count from 0, hence the + 1.
		Calendar date = Calendar.getInstance();
		String sYear = String.valueOf(date.get(Calendar.YEAR));
		String sMonth = String.valueOf(date.get(Calendar.MONTH) + 1);
		String sDate = String.valueOf(date.get(Calendar.DATE));
		String sHour = String.valueOf(date.get(Calendar.HOUR_OF_DAY));
		String sMinute = String.valueOf(date.get(Calendar.MINUTE));
		String sSecond = String.valueOf(date.get(Calendar.SECOND));
		if (date.get(Calendar.MONTH) + 1 < 10) sMonth = 0 + sMonth;
		if (date.get(Calendar.DATE) < 10) sDate = 0 + sDate;
		if (date.get(Calendar.HOUR_OF_DAY) < 10) sHour = 0 + sHour;
		if (date.get(Calendar.MINUTE) < 10) sMinute = 0 + sMinute;
		if (date.get(Calendar.SECOND) < 10) sSecond = 0 + sSecond;
		return sYear + sMonth + sDate + "_" + sHour + sMinute + sSecond;
	}

	/**
	 * Stops the analytics tracker that onCreate started.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}
}
