/*
 * Builds a simple alert dialog from a title, a message and up to two buttons that callers set
 * through the setters before the dialog is shown. onCreateDialog reads these fields once and adds
 * only the parts that are non-null, so an unset button is left off the dialog entirely.
 */
package jp.co.midetix.andconnect.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ADAlertDialogFragment extends DialogFragment {
	private String title;
	private String message;
	private String positive;
	private String negative;
	
	private DialogInterface.OnClickListener onPositiveListener;
	private DialogInterface.OnClickListener onNegativeListener;
	
	public ADAlertDialogFragment(){
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if(title != null){
			builder.setTitle(title);
		}

		if(message != null){
			builder.setMessage(message);
		}
		
		if(positive != null){
			// The listener may be null; the button is still added, and pressing it just closes the
			// dialog.
			builder.setPositiveButton(positive, onPositiveListener);
		}

		if(negative != null){
			builder.setNegativeButton(negative, onNegativeListener);
		}
		
		return builder.create();
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPositive(String positive) {
		this.positive = positive;
	}

	public void setNegative(String negative) {
		this.negative = negative;
	}

	public void setOnPositiveListener(DialogInterface.OnClickListener onPositiveListener) {
		this.onPositiveListener = onPositiveListener;
	}

	public void setOnNegativeListener(DialogInterface.OnClickListener onNegativeListener) {
		this.onNegativeListener = onNegativeListener;
	}


}
