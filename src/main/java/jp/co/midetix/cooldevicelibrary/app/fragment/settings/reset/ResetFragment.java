/*
 * Presents a list of reset actions and runs the confirm, wait and finish sequence for the items
 * with ids 2 and 3. Confirming either one asks MainActivity to unpair or to remove the user, then
 * shows a progress dialog that cannot be cancelled. A receiver registered from onResume to onPause
 * listens for the matching finish actions from BleService. It closes that dialog and offers a
 * completion dialog whose OK asks the activity to disconnect the device. The progressDialog field
 * links the two halves: the receiver acts only while it is non-null, so a finish broadcast with no
 * pending request from this screen is ignored.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings.reset;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.app.fragment.BaseFragment;
import jp.co.midetix.cooldevicelibrary.ble.BleService;

/**
 * Resetのフラグメントクラス.
 */
public class ResetFragment extends BaseFragment {

	/**
	 * タグ.
	 */
	public static final String TAG = ResetFragment.class.getSimpleName();

	/**
	 * Viewのリスト.
	 */
	private ListView resetListView;

	/**
	 * リスト.
	 */
	private ArrayList<ResetItem> resetItemList;

	/**
	 * アダプター.
	 */
	private ResetAdapter resetAdapter;

	/**
	 * ProgressDialog.
	 */
	private ProgressDialog progressDialog;

	/**
	 * ルートビュー.
	 */
	private View rootView;

	/**
	 * リスト項目をクリックするイベントリスナー.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Tapping disables the list for 300 ms, so a quick double tap cannot open two
			// confirmation dialogs; the re-enable is posted to the current thread's looper.
			resetListView.setEnabled(false);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					resetListView.setEnabled(true);
				}
			}, 300);

			// Branches on the item id, not the position. Any id other than 2 or 3 only causes the
			// brief disable.
			if (id == 2L) { // 連携解除
				new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
						.setTitle(R.string.cdl_settings_reset_unpair_title)
						.setMessage(R.string.cdl_settings_reset_unpair_message)
						.setCancelable(false)
						.setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MainActivity) getActivity()).requestUnpair();

								// The dialog is kept in the field so the receiver can close it
								// later. Because it cannot be cancelled, it stays up until a
								// finish broadcast arrives.
								progressDialog = new ProgressDialog(getActivity());
								progressDialog.setTitle(R.string.cdl_settings_reset_unpairing_title);
								progressDialog.setMessage(getResources().getString(R.string.cdl_settings_reset_unpairing_message));
								progressDialog.setCancelable(false);
								progressDialog.show();
							}
						})
						.setNegativeButton(R.string.cdl_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create().show();
			} else if (id == 3L) { // ユーザー情報の削除
				new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
						.setTitle(R.string.cdl_settings_reset_remove_user_title)
						.setMessage(R.string.cdl_settings_reset_remove_user_message)
						.setCancelable(false)
						.setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MainActivity) getActivity()).requestRemoveUser();

								progressDialog = new ProgressDialog(getActivity());
								progressDialog.setTitle(R.string.cdl_settings_reset_removing_user_title);
								progressDialog.setMessage(getResources().getString(R.string.cdl_settings_reset_removing_user_message));
								progressDialog.setCancelable(false);
								progressDialog.show();
							}
						})
						.setNegativeButton(R.string.cdl_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create().show();
			}
		}
	};

	// region BroadcastReceiver
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only actions that pass BleService's intent filter arrive here; actions not matched
			// below fall through with no effect.
			final String action = intent.getAction();
			if (action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_UNPAIR")) { // 連携解除の完了
				// Clearing the field after dismissing means a repeated finish broadcast does not
				// stack a second completion dialog.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;

					new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
							.setTitle(R.string.cdl_settings_reset_unpair_finish_title)
							.setMessage(getResources().getString(R.string.cdl_settings_reset_unpair_finish_message))
							.setCancelable(false)
							.setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((MainActivity) getActivity()).requestDisconnectDevice();
								}
							})
							.create().show();
				}
			} else if (action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_REMOVE_USER")) { // ユーザー削除の完了
				// Same guard as the unpair case: the removal dialog shows only if a request from
				// this screen is pending.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;

					new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
							.setTitle(R.string.cdl_settings_reset_remove_user_finish_title)
							.setMessage(getResources().getString(R.string.cdl_settings_reset_remove_user_finish_message))
							.setCancelable(false)
							.setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((MainActivity) getActivity()).requestDisconnectDevice();
								}
							})
							.create().show();
				}
			}
		}
	};
	// endregion

	/**
	 * コンストラクタ.
	 */
	public ResetFragment() {
		super();
	}

	/**
	 * フラグメントタグを返す.
	 * @return フラグメントタグ.
	 */
	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is kept because onActivityCreated looks up the list inside it.
		rootView = inflater.inflate(R.layout.cdl_fragment_settings_reset, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The click listener is set before the adapter. The items come from ResetItem, and their
		// ids drive the branches in the listener.
		resetListView = (ListView) rootView.findViewById(R.id.cdl_settings_reset_list_view);
		resetListView.setOnItemClickListener(onItemClickListener);

		resetItemList = ResetItem.createResetItemList();

		resetAdapter = new ResetAdapter(getActivity(), resetItemList);
		resetListView.setAdapter(resetAdapter);

		// Hides the parent's save button because nothing on this screen is saved; StandardFragment
		// makes it visible again.
		getParentFragment().getView().findViewById(R.id.cdl_title_bar_settings_save).setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration lasts only while the fragment is resumed.
		getActivity().registerReceiver(broadcastReceiver, BleService.getCdlBleServiceIntentFilter());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Paired with the register call in onResume, so each unregister matches exactly one
		// registration.
		getActivity().unregisterReceiver(broadcastReceiver);
	}
}
