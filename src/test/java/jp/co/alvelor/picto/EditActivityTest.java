/*
 * Drives EditActivity under Robolectric to check opening a photo, the frame, corocoro and stamp
 * pickers, undo, clear, saving and leaving. Most tests first call copyImages so that the menu's
 * first run puts the icon files and counts in place. open then builds the editor with an intent
 * naming a draft under PICTO and a time, and caches the draw and frame views. Interaction goes
 * through click, touch, tap and fling, each draining the main looper where needed, and results are
 * checked by rendering a view into a bitmap and reading its pixels.
 */
package jp.co.alvelor.picto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
	/**
	 * The folder the editor reads drafts from and writes saved pictures into; the tests create and
	 * delete files here directly.
	 */
	private final File picto = new File(Environment.getExternalStorageDirectory(), "PICTO");
	private EditActivity edit;
	private DrawView drawView;
	private FrameView frameView;

	@Before
	public void setUp() throws Exception {
		Device.standIns();
		// Storage is reported as mounted so that the PICTO folder can be written during the tests.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The menu's first run copies the bundled images into the files dir and records their counts. */
	private void copyImages() throws Exception {
		Robolectric.buildActivity(MenuActivity.class).setup();
		// The copy finishes off the main thread, so the test waits until the completion alert is
		// the latest dialog and then dismisses it.
		Device.waitFor(() -> Device.dialog() instanceof CustomAlertDialog);
		Device.press(R.id.button_positive_dialog);
	}

	private EditActivity open(File image, String time) {
		Intent intent = new Intent(Device.context(), EditActivity.class).putExtra("image", Uri.fromFile(image))
				.putExtra("time", time).putExtra("isClear", false);
		ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
		// setup alone gives no window focus; the sizes asserted later are in place only after
		// focus is given and the looper is drained again.
		Device.idle();
		controller.windowFocusChanged(true);
		Device.idle();
		edit = controller.get();
		RelativeLayout frameLayout = (RelativeLayout) edit.findViewById(R.id.frame_layout);
		// The draw and frame views are only added when the photo opened; otherwise the fields keep
		// whatever an earlier open in the same test set.
		if (frameLayout.getChildCount() == 3) {
			drawView = (DrawView) frameLayout.getChildAt(1);
			frameView = (FrameView) frameLayout.getChildAt(2);
		}
		return edit;
	}

	@Test
	public void opensThePickedPhotoAndDeletesTheDraft() throws Exception {
		copyImages();
		// The draft name embeds the time passed to open, following the picto_<time>_druft.jpg
		// pattern the menu gives crops.
		File draft = Device.photo(new File(picto, "picto_123_druft.jpg"), 640, 480, Color.RED);
		open(draft, "123");
		// The editor removes the draft once it has read it.
		assertFalse(draft.exists());
		Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.image_view)).getDrawable()).getBitmap();
		assertEquals(640, shown.getWidth());
		// The 640 by 480 photo is shown at half size, so the frame box is 320 wide and the frame
		// view 240 high.
		assertEquals(320, edit.findViewById(R.id.frame_layout).getWidth());
		assertEquals(320, drawView.getWidth());
		assertEquals(240, frameView.getHeight());
		assertFalse(Device.dialog().isShowing());
	}

	@Test
	public void anUnreadablePhotoToastsAndFinishes() throws Exception {
		copyImages();
		// Tries a missing file first and then a three-byte file that is no image; both give the
		// same toast and finish the activity.
		open(new File(picto, "picto_missing_druft.jpg"), "missing");
		assertEquals("画像が見つかりません", Device.toast());
		assertTrue(edit.isFinishing());

		File broken = new File(picto, "picto_broken_druft.jpg");
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		open(broken, "broken");
		assertEquals("画像が見つかりません", Device.toast());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void missingImagesAskForTheNetworkSettings() throws Exception {
		// copyImages is skipped here, so the icon files are absent and the editor offers the
		// wireless settings instead of opening.
		File photo = new File(picto, "picto_1_druft.jpg");
		open(Device.photo(photo, 640, 640, Color.RED), "1");
		assertEquals("画像が見つかりません", Device.dialogTitle());
		Device.press(R.id.button_positive_dialog);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(edit).getNextStartedActivity().getAction());
		assertTrue(edit.isFinishing());

		// The draft is written again so the second open starts from the same file.
		open(Device.photo(photo, 640, 640, Color.RED), "1");
		Device.press(R.id.button_negative_dialog);
		assertNull(shadowOf(edit).getNextStartedActivity());
		assertTrue(edit.isFinishing());
	}

	private EditActivity openPhoto() throws Exception {
		copyImages();
		return open(Device.photo(new File(picto, "picto_9_druft.jpg"), 640, 640, Color.RED), "9");
	}

	private void click(int id) {
		edit.findViewById(id).performClick();
		Device.idle();
	}

	/** The i-th icon of the open picker: frames lie in one row, icons alternate between two. */
	private View icon(int i) {
		LinearLayout icons = (LinearLayout) edit.findViewById(R.id.icon_layout);
		boolean oneRow = icons.getChildCount() == 1;
		return ((LinearLayout) icons.getChildAt(oneRow ? 0 : i % 2)).getChildAt(oneRow ? i : i / 2);
	}

	private int icons() {
		int count = 0;
		// Walks i until getChildAt runs past the end of the row and returns null, counting only
		// slots whose ImageView has a drawable.
		for (int i = 0; icon(i) != null; i++) {
			count += ((ImageView) icon(i)).getDrawable() == null ? 0 : 1;
		}
		return count;
	}

	private static int pixel(View view, int x, int y) {
		// Renders the view into a fresh bitmap of its own size, so any pixel the view leaves
		// undrawn reads with alpha 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	private void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and the position matter
		// to the views under test.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void framesOpenByCategoryAndTheFirstThumbnailRemovesTheFrame() throws Exception {
		openPhoto();
		click(R.id.button_mode_frame);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.category_layout).getVisibility());
		// 12 icons come from the category shown first in this locale; 13 below come from the
		// season category.
		assertEquals(12, icons());
		// Icon 1 is the first real frame: it is drawn at the frame view's 320 width, and the
		// picker closes.
		icon(1).performClick();
		assertEquals(320, frameView.getFrameBitmap().getWidth());
		assertEquals(Color.parseColor("#7e57c2"), pixel(frameView, 5, 5));
		assertEquals(View.GONE, edit.findViewById(R.id.category_layout).getVisibility());

		click(R.id.button_mode_frame);
		click(R.id.button_category_frame_season);
		assertEquals(13, icons());
		// Icon 0 removes the frame, leaving the corner transparent.
		icon(0).performClick();
		assertEquals(0, Color.alpha(pixel(frameView, 5, 5)));
	}

	@Test
	public void chineseLocalesOpenTheSeasonFramesFirst() throws Exception {
		Locale locale = Locale.getDefault();
		// The locale is changed only around building the activity, and finally restores it so
		// later tests keep the default.
		Locale.setDefault(Locale.TAIWAN);
		try {
			openPhoto();
		} finally {
			Locale.setDefault(locale);
		}
		click(R.id.button_mode_frame);
		assertEquals(13, icons());
	}

	/** A move of the finger; the view lays its icon as the main looper runs. */
	private void move(float x, float y, boolean lays) throws InterruptedException {
		touch(drawView, MotionEvent.ACTION_MOVE, x, y);
		// Only a move expected to lay an icon waits for that icon's pixel; the other moves just
		// drain the looper.
		if (lays) {
			Device.waitFor(() -> pixel(drawView, (int) x, (int) y) == COROCORO);
		} else {
			Device.idle();
		}
	}

	private void dragCorocoro() throws Exception {
		click(R.id.button_mode_corocoro);
		assertEquals(10, icons());
		icon(0).performClick();
		touch(drawView, MotionEvent.ACTION_DOWN, 10, 10);
		// After the down at (10,10), (100,100) is far enough to lay an icon, (120,120) is about 28
		// from it and lays nothing, and (200,120) is about 102 away and lays again.
		move(100, 100, true);
		move(120, 120, false);
		move(200, 120, true);
		touch(drawView, MotionEvent.ACTION_UP, 200, 120);
	}

	/**
	 * Expected colours at the checked pixels: the first corocoro icon, and the kirakira stamp.
	 */
	private static final int COROCORO = Color.parseColor("#fdd835");
	private static final int KIRAKIRA = Color.parseColor("#fbc02d");

	@Test
	public void corocoroLaysItsIconEachTimeTheFingerMovesMoreThanItsSize() throws Exception {
		openPhoto();
		dragCorocoro();
		assertEquals(COROCORO, pixel(drawView, 100, 100));
		assertEquals(COROCORO, pixel(drawView, 200, 120));
		// (140,140) and (150,110) lie between the two laid icons, so icons are laid at points, not
		// along the stroke.
		assertEquals(0, Color.alpha(pixel(drawView, 140, 140)));
		assertEquals(0, Color.alpha(pixel(drawView, 150, 110)));
	}

	private void tap(int x, int y) {
		touch(drawView, MotionEvent.ACTION_DOWN, x, y);
		touch(drawView, MotionEvent.ACTION_UP, x, y);
	}

	/** Picks the first kirakira stamp and taps it onto the photo. */
	private void stamp(int x, int y) {
		click(R.id.button_mode_stamp);
		icon(0).performClick();
		tap(x, y);
	}

	private void touchArrow(int id) {
		View arrow = edit.findViewById(id);
		touch(arrow, MotionEvent.ACTION_DOWN, 5, 5);
		touch(arrow, MotionEvent.ACTION_UP, 5, 5);
		Device.idle();
	}

	private void assertStampPage(int... categories) {
		LinearLayout page = (LinearLayout) edit.findViewById(R.id.mode_stamp_layout);
		int shown = 0;
		for (int i = 0; i < page.getChildCount(); i++) {
			shown += page.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		// Each page shows exactly five visible children, the three given categories among them.
		assertEquals(5, shown);
		for (int id : categories) {
			assertEquals(View.VISIBLE, edit.findViewById(id).getVisibility());
		}
	}

	private static int openFiles() {
		// Counts this process's open descriptors through /proc/self/fd, which exists only on Linux
		// hosts.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void stampPagesCycleWithTheArrowsAndATapStampsTheIcon() throws Exception {
		openPhoto();
		int files = openFiles();
		click(R.id.button_mode_stamp);
		assertStampPage(R.id.button_category_kirakira, R.id.button_category_heart, R.id.button_category_season);
		assertEquals(49, icons());
		touchArrow(R.id.button_category_right);
		assertStampPage(R.id.button_category_pop, R.id.button_category_fuwafuwa, R.id.button_category_word);
		touchArrow(R.id.button_category_right);
		assertStampPage(R.id.button_category_animal, R.id.button_category_face, R.id.button_category_omoshiro);
		touchArrow(R.id.button_category_left);
		assertStampPage(R.id.button_category_pop, R.id.button_category_fuwafuwa, R.id.button_category_word);
		touchArrow(R.id.button_category_left);
		assertStampPage(R.id.button_category_kirakira, R.id.button_category_heart, R.id.button_category_season);
		assertEquals(49, icons());
		// Each list reads its icon files and lets them go.
		assertTrue(openFiles() < files + 20);

		// Tapping at (100,100) with icon 3 colours pixels 20 to the right but not 30, which bounds
		// the stamp's reach on that side.
		icon(3).performClick();
		tap(100, 100);
		assertEquals(KIRAKIRA, pixel(drawView, 100, 100));
		assertEquals(KIRAKIRA, pixel(drawView, 120, 100));
		assertEquals(0, Color.alpha(pixel(drawView, 130, 100)));
	}

	@Test
	public void theSeekbarSetsTheIconSize() throws Exception {
		openPhoto();
		click(R.id.button_mode_stamp);
		icon(0).performClick();
		SeekBar seekBar = (SeekBar) edit.findViewById(R.id.seekbar);
		// setProgress does not call the stop-tracking callback, so the test calls it directly;
		// progress 60 is expected to give size 80 in both the draw view and the preview.
		seekBar.setProgress(60);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals(80, drawView.getIconSize());
		ImageView preview = (ImageView) edit.findViewById(R.id.icon_preview);
		assertEquals(80, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void undoRemovesTheLastGestureAndClearAsksFirst() throws Exception {
		openPhoto();
		// One stamp tap and one drag are drawn; a single undo removes both of the drag's icons but
		// keeps the stamp.
		stamp(250, 250);
		dragCorocoro();
		click(R.id.button_undo);
		assertEquals(0, Color.alpha(pixel(drawView, 100, 100)));
		assertEquals(0, Color.alpha(pixel(drawView, 200, 120)));
		assertEquals(KIRAKIRA, pixel(drawView, 250, 250));

		// Each redone stamp comes back as a gesture of its own, which the next undo takes back.
		drawView.redo();
		drawView.redo();
		assertEquals(COROCORO, pixel(drawView, 200, 120));
		click(R.id.button_undo);
		click(R.id.button_undo);
		assertEquals(0, Color.alpha(pixel(drawView, 100, 100)));
		assertEquals(KIRAKIRA, pixel(drawView, 250, 250));

		// A move's icon is laid before the release that ends its gesture, so one undo takes it back.
		touch(drawView, MotionEvent.ACTION_DOWN, 10, 10);
		touch(drawView, MotionEvent.ACTION_MOVE, 300, 300);
		// The idle lets the move lay its icon before the release ends the gesture.
		Device.idle();
		touch(drawView, MotionEvent.ACTION_UP, 300, 300);
		assertEquals(COROCORO, pixel(drawView, 300, 300));
		click(R.id.button_undo);
		assertEquals(0, Color.alpha(pixel(drawView, 300, 300)));

		click(R.id.button_mode_frame);
		// A frame is set first so the test can see that confirming clear removes both drawing and
		// frame, while declining keeps them.
		icon(1).performClick();
		click(R.id.button_clear);
		assertEquals("リセット", Device.dialogTitle());
		Device.press(R.id.button_negative_dialog);
		assertEquals(KIRAKIRA, pixel(drawView, 250, 250));
		click(R.id.button_clear);
		Device.press(R.id.button_positive_dialog);
		assertEquals(0, Color.alpha(pixel(drawView, 250, 250)));
		assertEquals(0, Color.alpha(pixel(frameView, 5, 5)));
	}

	private void fling(View view, float fromX, float toX) {
		for (int i = 0; i <= 6; i++) {
			// Seven events 10 ms apart, a down, five moves and an up, with x stepping evenly; from
			// 300 to 60 each step is -40.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, fromX + (toX - fromX) * i / 6, 50, 0));
		}
		Device.idle();
	}

	private boolean largeDot(int page) {
		ImageView dot = (ImageView) ((LinearLayout) edit.findViewById(R.id.pager_layout)).getChildAt(page);
		// A page counts as current when its dot was created from img_pager_large.
		return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.img_pager_large;
	}

	@Test
	public void aFlingMovesBetweenTheListPages() throws Exception {
		openPhoto();
		click(R.id.button_mode_stamp);
		View list = edit.findViewById(R.id.horizontal_view);
		assertTrue(largeDot(0));
		fling(list, 300, 60);
		assertTrue(largeDot(1));
		assertFalse(largeDot(0));
		// One fling moves exactly one page, the list's 320 width.
		assertEquals(320, list.getScrollX());
		fling(list, 60, 300);
		assertTrue(largeDot(0));
		assertEquals(0, list.getScrollX());

		// A category without items has no pages to move between.
		PreferenceManager.getDefaultSharedPreferences(edit).edit().putInt("heart_stamp_size", 0).commit();
		click(R.id.button_category_heart);
		fling(list, 300, 60);
		assertEquals(0, list.getScrollX());
	}

	@Test
	public void anIconWhoseFileIsMissingChangesNothing() throws Exception {
		openPhoto();
		// Deleting the files behind the first corocoro icon and the first frame makes both picks
		// load nothing: stamp mode stays off and no frame is set, yet the frame picker still
		// closes.
		new File(edit.getFilesDir(), "picto_corocoro_kirakira_0.png").delete();
		new File(edit.getFilesDir(), "picto_frame_simple_1.png").delete();
		click(R.id.button_mode_corocoro);
		icon(0).performClick();
		assertNull(drawView.getIconBitmap());
		assertFalse(drawView.getStampMode());
		click(R.id.button_mode_frame);
		icon(1).performClick();
		assertNull(frameView.getFrameBitmap());
		assertEquals(View.GONE, edit.findViewById(R.id.category_layout).getVisibility());
	}

	private static void assertNear(int expected, int actual) {
		// Lets each channel differ by up to 15 to absorb JPEG loss; the failure message shows the
		// actual colour in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}

	@Test
	public void saveWritesThePhotoWithStampsAndFrameThenOpensShare() throws Exception {
		openPhoto();
		stamp(100, 100);
		click(R.id.button_mode_frame);
		icon(1).performClick();
		Device.idle();
		click(R.id.button_save);
		// The save dialog's text carries the file name: picto_, eight digits, an underscore, six
		// digits and .jpg.
		Matcher name = Pattern.compile("picto_\\d{8}_\\d{6}\\.jpg").matcher(Device.text(Device.dialog().getWindow().getDecorView(), R.id.dialog_text));
		assertTrue(name.find());
		File saved = new File(picto, name.group());
		Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(saved));
		// The saved picture keeps the photo's 640 width, twice the 320 view, so the stamp tapped
		// at (100,100) lands at (200,200) and the frame corner at (20,20).
		assertEquals(640, picture.getWidth());
		assertNear(KIRAKIRA, picture.getPixel(200, 200));
		assertNear(Color.parseColor("#7e57c2"), picture.getPixel(20, 20));
		assertNear(Color.RED, picture.getPixel(400, 400));

		Device.press(R.id.button_positive_dialog);
		Intent share = shadowOf(edit).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The share intent's share_image extra must point at a media row for the saved file with a
		// JPEG type.
		try (Cursor row = edit.getContentResolver().query((Uri) share.getParcelableExtra("share_image"), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(saved.getPath(), row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
			assertEquals("image/jpeg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
		}

		// Without the PICTO folder nothing is written, so nothing is said to be saved.
		saved.delete();
		picto.delete();
		Dialog dialog = Device.dialog();
		click(R.id.button_save);
		assertEquals("画像を保存できませんでした", Device.toast());
		// The same dialog object shows that no new save dialog was opened.
		assertSame(dialog, Device.dialog());
	}

	@Test
	public void homeAndBackAskBeforeLeaving() throws Exception {
		openPhoto();
		click(R.id.button_home);
		assertEquals("メニューに戻る", Device.dialogTitle());
		Device.press(R.id.button_negative_dialog);
		assertFalse(edit.isFinishing());
		// The back key leads to the same question as the home button.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("メニューに戻る", Device.dialogTitle());
		Device.press(R.id.button_positive_dialog);
		assertTrue(edit.isFinishing());
	}
}
