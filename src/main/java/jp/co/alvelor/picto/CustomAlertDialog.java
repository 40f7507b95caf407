/*
 * Builds a dialog in the custom alert theme that shows a title from a string resource and a
 * message. A message given as a resource id uses the short layout, and a message given as a String
 * uses the long layout.
 */
package jp.co.alvelor.picto;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class CustomAlertDialog extends Dialog {
	public CustomAlertDialog(Context context, int title, int message) {
		super(context, R.style.Theme_CustomAlertDialog);
		setContentView(R.layout.custom_alert_dialog);
		TextView dialogTitle = (TextView)findViewById(R.id.dialog_title);
		dialogTitle.setText(title);
		TextView dialogMessage = (TextView)findViewById(R.id.dialog_text);
		dialogMessage.setText(message);
	}
	public CustomAlertDialog(Context context, int title, String message) {
		super(context, R.style.Theme_CustomAlertDialog);
		setContentView(R.layout.custom_alert_long_dialog);
		TextView dialogTitle = (TextView)findViewById(R.id.dialog_title);
		dialogTitle.setText(title);
		TextView dialogMessage = (TextView)findViewById(R.id.dialog_text);
		dialogMessage.setText(message);
	}
}
