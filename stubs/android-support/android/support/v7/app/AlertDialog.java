// Stands in for the Android support library; the framework AlertDialog does the real work.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Extends the framework AlertDialog, unlike the support library class, which extends
 * AppCompatDialog. Its Builder keeps only the title, message, cancelable flag and two buttons.
 */
public class AlertDialog extends android.app.AlertDialog {
	private AlertDialog(Context context) {
		super(context);
	}

	// records the settings and applies them to a new dialog in create()
	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private boolean cancelable = true;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			title = context.getText(titleId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getText(textId), listener);
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setCancelable(cancelable);
			dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			return dialog;
		}
	}
}
