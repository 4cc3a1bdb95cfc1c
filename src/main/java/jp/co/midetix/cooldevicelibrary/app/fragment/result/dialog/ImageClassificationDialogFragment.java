/*
 * Shows a dialog, themed with CdlTheme_Dialog, that displays the AHA guideline image and closes
 * only through its close button. showImageTableDialog creates the fragment and shows it under TAG,
 * and the framework then calls onCreateDialog to build the view.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * Image Classificationダイアログ
 */
public class ImageClassificationDialogFragment extends DialogFragment {
    public static final String TAG = ImageClassificationDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                R.style.CdlTheme_Dialog));

        // With a null parent, inflate returns the layout's own root, which becomes the dialog
        // content.
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cdl_layout_bpimage_table_dialog, (ViewGroup)getActivity().findViewById(R.id.cdl_image_table_dialog_root));
        builder.setView(view);

        ImageView imageView = (ImageView) view.findViewById(R.id.bp_guideline_image);
        imageView.setImageResource(R.drawable.cdl_aha_guideline);

        // This close button is the only way out, because the dialog is made non-cancelable below.
        view.findViewById(R.id.cdl_jnc_table_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Back presses and touches outside the dialog do not dismiss it.
        setCancelable(false);
        return builder.create();
    }

    /**
     * Image Classificationダイアログ表示
     * @param fm FragmentManager
     */
    public static void showImageTableDialog(FragmentManager fm) {
        // No arguments are set; the image is fixed in onCreateDialog.
        ImageClassificationDialogFragment fragment = new ImageClassificationDialogFragment();
        fragment.show(fm, TAG);
    }
}
