/*
 * Shows a non-cancelable dialog holding the three-row JNC table. showJncTableDialog stores the
 * given BaseTableItem in the fragment arguments under KEY_ITEM and shows the fragment under TAG;
 * onCreateDialog later reads the item back and fills nine text views with its strings, using the
 * activity as Context. Which unit the table shows depends only on the item subclass passed in.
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
import android.widget.TextView;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * JNCテーブルダイアログ
 */
public class JncTableDialogFragment extends DialogFragment {
    public static final String TAG = JncTableDialogFragment.class.getSimpleName();
    /**
     * Bundle key shared by showJncTableDialog, which writes the item, and onCreateDialog, which
     * reads it.
     */
    public static final String KEY_ITEM = "JncTableDialogFragment.KEY_ITEM";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The item comes from the arguments rather than a field, since the framework keeps
        // arguments when it recreates the fragment.
        Bundle bundle = getArguments();
        BaseTableItem item = null;
        if (bundle != null) {
            // Whatever object is stored under KEY_ITEM must be a BaseTableItem or this cast throws
            // ClassCastException.
            item = (BaseTableItem) bundle.getSerializable(KEY_ITEM);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                R.style.CdlTheme_Dialog));

        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cdl_layout_jnc_table_dialog, (ViewGroup)getActivity().findViewById(R.id.cdl_jnc_table_dialog_root));
        builder.setView(view);

        TextView hypertensionSystolicTextView = (TextView) view.findViewById(R.id.cdl_jnc_table_dialog_systolic_text_view_hypertension);
        TextView hypertensionDiastolicTextView = (TextView) view.findViewById(R.id.cdl_jnc_table_dialog_diastolic_text_view_hypertension);
        TextView hypertensionConditionsTextView = (TextView) view.findViewById(R.id.cdl_jnc_table_dialog_conditions_text_view_hypertension);
        TextView preHypertensionSystolicTextView = (TextView) view.findViewById(R.id.cdl_jnc_table_dialog_systolic_text_view_prehypertension);
        TextView preHypertensionDiastolicTextView = (TextView) view.findViewById(R.id.cdl_jnc_table_dialog_diastolic_text_view_prehypertension);
        TextView preHypertensionConditionsTextView = (TextView) view.findViewById(R.id.cdl_jnc_table_dialog_conditions_text_view_prehypertension);
        TextView normalSystolicTextView = (TextView) view.findViewById(R.id.cdl_jnc_table_dialog_systolic_text_view_normal);
        TextView normalDiastolicTextView = (TextView) view.findViewById(R.id.cdl_jnc_table_dialog_diastolic_text_view_normal);
        TextView normalConditionsTextView = (TextView) view.findViewById(R.id.cdl_jnc_table_dialog_conditions_text_view_normal);

        // Without an item, for example when arguments are missing, the text views keep whatever
        // text the layout defines.
        if (item != null) {
            hypertensionSystolicTextView.setText(item.getHypertensionSystolic(getActivity()));
            hypertensionDiastolicTextView.setText(item.getHypertensionDiastolic(getActivity()));
            hypertensionConditionsTextView.setText(item.getHypertensionConditions(getActivity()));
            preHypertensionSystolicTextView.setText(item.getPrehypertensitonSystolic(getActivity()));
            preHypertensionDiastolicTextView.setText(item.getPrehypertensitonDiastolic(getActivity()));
            preHypertensionConditionsTextView.setText(item.getPrehypertensionConditions(getActivity()));
            normalSystolicTextView.setText(item.getNormalSystolic(getActivity()));
            normalDiastolicTextView.setText(item.getNormalDiastolic(getActivity()));
            normalConditionsTextView.setText(item.getNormalConditions(getActivity()));
        }

        // The close button is the only way to dismiss, because setCancelable(false) below blocks
        // back presses and outside touches.
        view.findViewById(R.id.cdl_jnc_table_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setCancelable(false);
        return builder.create();
    }

    /**
     * JNCテーブルダイアログ表示
     * @param fm FragmentManager
     * @param item JNC用アイテム
     */
    public static void showJncTableDialog(FragmentManager fm, BaseTableItem item) {
        // The fragment is created with the no-argument constructor and gets its data through
        // arguments, so the framework can recreate it.
        JncTableDialogFragment fragment = new JncTableDialogFragment();

        Bundle bundle = new Bundle();
        // A null item is stored as is and leads to the no-item path in onCreateDialog.
        bundle.putSerializable(KEY_ITEM, item);
        fragment.setArguments(bundle);

        // show commits the fragment asynchronously; onCreateDialog runs later, not inside this
        // call.
        fragment.show(fm, TAG);
    }
}
