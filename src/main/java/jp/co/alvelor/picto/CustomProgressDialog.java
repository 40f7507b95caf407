/*
 * Builds a progress dialog with Theme_CustomProgressDialog and picks its content layout when it is
 * made: the one-argument constructor passes false and gets the image-update layout, while true
 * gives the posting layout.
 */
package jp.co.alvelor.picto;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog with Theme_CustomProgressDialog. Its layout holds the title, the message and the spinner.
 */
public class CustomProgressDialog extends Dialog {
	/**
	 * 画像更新中のダイアログです（custom_progress_dialog）．
	 */
	public CustomProgressDialog(Context context) {
		this(context, false);
	}
	/**
	 * isShare が true なら投稿中のダイアログです（share_progress_dialog）．
	 */
	public CustomProgressDialog(Context context, boolean isShare) {
		super(context, R.style.Theme_CustomProgressDialog);
		setContentView(isShare ? R.layout.share_progress_dialog : R.layout.custom_progress_dialog);
	}
}
