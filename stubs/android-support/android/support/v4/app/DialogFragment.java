// Stands in for the Android support library; a framework Dialog does the real work.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DialogFragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	private AppCompatActivity activity;
	private Dialog dialog;

	// creates the dialog (and its content view, if any) and shows it
	public void show(FragmentManager manager, String tag) {
		activity = manager.activity;
		onCreate(null);
		dialog = onCreateDialog(null);
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);
		View view = onCreateView(activity.getLayoutInflater(), null, null);
		if (view != null) {
			dialog.setContentView(view);
		}
		dialog.show();
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(activity);
	}

	// no view by default: the dialog from onCreateDialog is shown as it is
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public Dialog getDialog() {
		return dialog;
	}

	public AppCompatActivity getActivity() {
		return activity;
	}

	public void startActivity(Intent intent) {
		activity.startActivity(intent);
	}
}
