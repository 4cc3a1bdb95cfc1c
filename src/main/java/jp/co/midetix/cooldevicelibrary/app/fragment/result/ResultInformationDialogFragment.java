/*
 * Shows one explanation for a result icon as a full-screen, untitled dialog with a transparent
 * window background. The type byte in the arguments selects the icon, title and message, and only
 * the close button dismisses it.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.result;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.midetix.cooldevicelibrary.R;

public class ResultInformationDialogFragment extends DialogFragment {
    public static final String TAG = ResultInformationDialogFragment.class.getSimpleName();

    /**
     * Argument key read in onCreateDialog. Bundle.getByte returns 0 when the key is absent, so a
     * bundle without it shows the cuff error texts.
     */
    public static final String KEY_DIALOG_TYPE = "ResultInformationDialogFragment.KEY_DIALOG_TYPE";

    /**
     * Type bytes sent by ResultFragment's icon listeners, one per icon it can show.
     */
    public static final byte TYPE_CUFF_ERROR = 0x00;
    public static final byte TYPE_MOTION_ERROR = 0x01;
    public static final byte TYPE_IHB = 0x02;
    public static final byte TYPE_CPG_SUCCESS = 0x03;
    public static final byte TYPE_CPG_FAILURE = 0x04;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());

        // hide to default title for Dialog
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.cdl_fragment_result_information_dialog);

        // Replaces the window's default background so only the layout's own drawing is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Back and outside touches do not close the dialog, leaving the close button as the only
        // way out.
        dialog.setCancelable(false);

        Bundle args = getArguments();
        if (args != null) {
            byte type = args.getByte(KEY_DIALOG_TYPE);
            ImageView iconImage = (ImageView) dialog.findViewById(R.id.cdl_result_icon_image);
            TextView textTitle = (TextView) dialog.findViewById(R.id.cdl_result_icon_title);
            TextView textMessage = (TextView) dialog.findViewById(R.id.cdl_result_icon_message);

            // A type outside the five constants, or missing arguments, leaves the layout's default
            // icon and texts.
            if (type == TYPE_CUFF_ERROR) {
                iconImage.setImageResource(R.drawable.cdl_cuff_error);
                textTitle.setText(R.string.cdl_result_icon_title_cuff_error);
                textMessage.setText(R.string.cdl_result_icon_message_cuff_error);
            } else if (type == TYPE_MOTION_ERROR) {
                iconImage.setImageResource(R.drawable.cdl_motion_error);
                textTitle.setText(R.string.cdl_result_icon_title_motion_error);
                textMessage.setText(R.string.cdl_result_icon_message_motion_error);
            } else if (type == TYPE_IHB) {
                iconImage.setImageResource(R.drawable.cdl_ihb);
                textTitle.setText(R.string.cdl_result_icon_title_ihb);
                textMessage.setText(R.string.cdl_result_icon_message_ihb);
            } else if (type == TYPE_CPG_SUCCESS) {
                iconImage.setImageResource(R.drawable.cdl_cpg_success);
                textTitle.setText(R.string.cdl_result_icon_title_position_success);
                textMessage.setText(R.string.cdl_result_icon_message_position_success);
            } else if (type == TYPE_CPG_FAILURE) {
                iconImage.setImageResource(R.drawable.cdl_cpg_failure);
                textTitle.setText(R.string.cdl_result_icon_title_position_failure);
                textMessage.setText(R.string.cdl_result_icon_message_position_failure);
            }
        }

        dialog.findViewById(R.id.cdl_result_information_dialog_close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing through the DialogFragment also removes it from the fragment
                        // manager that ResultFragment showed it with.
                        dismiss();
                    }
                });

        return dialog;
    }
}
