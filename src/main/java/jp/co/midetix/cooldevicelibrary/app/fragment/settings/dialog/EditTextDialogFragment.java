/*
 * Shows a non-cancelable dialog with a single-line text field holding at most 10 characters,
 * prefilled with a nickname. When OK is pressed it reports the edited text together with the
 * caller's position. showEditTextDialog creates the fragment, attaches the listener, and packs the
 * title, nickname and position into arguments. onCreateDialog then reads them back to build the
 * dialog. Cancel closes it without calling the listener.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * <b>編集機能付きダイアログFragmentクラスです。</b><br />
 */
public class EditTextDialogFragment extends DialogFragment {

    public static final String TAG = EditTextDialogFragment.class.getSimpleName();
    /** タイトルのキーです。  */
    public static final String KEY_TITLE = "EditTextDialogFragment.KEY_TITLE";
    /** ニックネーム のキーです。 */
    public static final String KEY_NICKNAME = "EditTextDialogFragment.KEY_NICKNAME";
    /** 位置情報のキーです。 */
    public static final String KEY_POSITION = "EditTextDialogFragment.KEY_POSITION";

    /**
     * Held only in this field and not in the arguments, unlike the title, nickname and position.
     */
    private OnEditTextDialogListener onEditTextDialogListener;

    /**
     * 編集機能付きダイアログの入力完了時イベントリスナーを設定するメソッドです。
     *
     * @param onEditTextDialogListener 編集機能付きダイアログの入力完了時イベントリスナー
     */
    public void setOnEditTextDialogListener(OnEditTextDialogListener onEditTextDialogListener) {
        this.onEditTextDialogListener = onEditTextDialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        Bundle args = getArguments();
        String title = args.getString(KEY_TITLE);
        String nickname = args.getString(KEY_NICKNAME);
        // If the position key is missing, getInt returns 0.
        final int position = args.getInt(KEY_POSITION);
        final EditText editText = new EditText(getActivity());
        // The length filter also applies to setText below, so a prefilled nickname longer than 10
        // characters is cut to its first 10.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        editText.setText(nickname);
        editText.setSingleLine();
        // Set on the DialogFragment, so the back key and touches outside the dialog do not close
        // it; only the two buttons do.
        setCancelable(false);

        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(getString(R.string.cdl_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position given to showEditTextDialog is passed back unchanged, so
                        // the caller can tell which entry was edited.
                        onEditTextDialogListener.onEditText(position, editText.getText().toString());
                    }
                })
                .setNegativeButton(getString(R.string.cdl_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    /**
     * 編集機能付きダイアログの入力完了時イベントリスナーです。
     *
     */
    public interface OnEditTextDialogListener {
        /**
         * 編集機能付きダイアログの入力が完了されたときのイベントメソッドです。
         *
         * @param position 入力されたダイアログの位置
         * @param nickname 入力されたニックネーム
         */
        abstract void onEditText(int position, String nickname);
    }

    /**
     * 編集機能付きダイアログを表示する処理を実行します。
     * @param fragmentManager フラグメントマネージャー
     * @param position ダイアログの位置
     * @param title ダイアログのタイトル
     * @param nickname 現在設定中のニックネーム
     * @param onEditTextDialogListener 編集機能付きダイアログの入力完了時イベントリスナー
     */
    public static void showEditTextDialog(FragmentManager fragmentManager,
                                          int position, String title, String nickname,
                                          OnEditTextDialogListener onEditTextDialogListener) {
        EditTextDialogFragment dialog = new EditTextDialogFragment();
        dialog.setOnEditTextDialogListener(onEditTextDialogListener);
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_NICKNAME, nickname);
        args.putInt(KEY_POSITION, position);
        dialog.setArguments(args);
        // TAG is used as the fragment tag for the shown dialog.
        dialog.show(fragmentManager, TAG);
    }
}
