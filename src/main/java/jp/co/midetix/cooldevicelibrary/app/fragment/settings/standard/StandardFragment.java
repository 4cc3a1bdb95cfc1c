/*
 * Shows the simple-mode settings in three lists (settings, reset and maintenance) that share one
 * click listener, which switches on the item id. The starting values come from the fragment
 * arguments and live in four fields. Each edit to the nickname, blood pressure unit, start time,
 * CPG switch or my-position setting first changes its field. It then gives the updated object to
 * the parent SettingsFragment to hold, and rebuilds the settings rows from all four fields into
 * the one adapter this class keeps. Turning my position on runs a three-step flow with
 * MainActivity: start sending acceleration, read the stored angle, stop sending. Ids 7 and 8 only
 * pass 1 or 2 to the parent's handleChildFragment.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings.standard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.app.fragment.BaseFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.settings.SettingsFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.settings.dialog.EditTextDialogFragment;
import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;

/**
 * かんたんモードのフラグメントクラス.
 */
public class StandardFragment extends BaseFragment {

	/**
	 * タグ.
	 */
	public static final String TAG = StandardFragment.class.getSimpleName();

	/**
	 * Viewのリスト.
	 */
	private ListView settingsListView;
	
	/**
	 * Viewのリスト（リセット）.
	 */
	private ListView resetListView;
	
	/**
	 * Viewのリスト（メンテナンス）.
	 */
	private ListView maintenanceListView;

	/**
	 * 機器の設定項目.
	 */
	private AndCustomService.DeviceSettingsItem deviceSettingsItem;

	/**
	 * スタンドアローンモードの設定項目.
	 */
	private AndCustomService.StandaloneSettingsItem standaloneSettingsItem;

	/**
	 * 単位の設定項目.（血圧）
	 */
	private AndCustomService.BloodPressureUnitSettingsItem bloodPressureUnitSettingsItem;

	/**
	 * ニックネーム（ユーザー名）.
	 */
	private String userNickname;

	/**
	 * アダプター.
	 */
	private StandardAdapter standardAdapter;

	/**
	 * ルートビュー.
	 */
	private View rootView;

	/**
	 * リスト項目をクリックするイベントリスナー.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
			// All three lists are disabled together for 300 ms because one listener serves them
			// all; this stops a double tap from opening two dialogs, even across lists.
			settingsListView.setEnabled(false);
			resetListView.setEnabled(false);
			maintenanceListView.setEnabled(false);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					settingsListView.setEnabled(true);
					resetListView.setEnabled(true);
					maintenanceListView.setEnabled(true);
				}
			}, 300);

			// One chain of ids covers all three lists, so ids must not clash between them. An id
			// with no branch, such as 6, only causes the brief disable.
			if (id == 1L) { // ニックネーム
				// The row position is passed as the request code, but the callback below does not
				// use it. The current nickname pre-fills the field.
				EditTextDialogFragment.showEditTextDialog(getChildFragmentManager(), position,
						getResources().getString(R.string.cdl_settings_nickname),
						userNickname, new EditTextDialogFragment.OnEditTextDialogListener() {
					@Override
					public void onEditText(int requestCode, String editText) {
						// The field must be updated before createSettingsArrayList runs, because
						// that method rebuilds every row from the fields.
						userNickname = editText;

						((SettingsFragment) getParentFragment()).setCurrentUserNickname(userNickname); // 設定画面のフラグメントに状態を保持する

						ArrayList<StandardItem> standardItemListArraylist = createSettingsArrayList();
						refreshSettingsListView(standardItemListArraylist);
					}
				});
			} else if (id == 2L) { // 単位
				// Converts the stored unit value to a row index so the dialog opens with the
				// current choice selected; StandardItem.Unit maps values to indexes and back.
				final int checkedItem = StandardItem.Unit
						.getUnitIndexFromValue(bloodPressureUnitSettingsItem.getUnit());
				new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
						.setTitle(R.string.cdl_settings_unit)
						.setCancelable(false)
						.setSingleChoiceItems(R.array.cdl_units, checkedItem,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// A selection takes effect at once and closes the dialog,
										// since there is no OK button; Cancel leaves the setting
										// unchanged.
										bloodPressureUnitSettingsItem.setUnit(
												StandardItem.Unit.getUnitValueFromIndex(which));

										((SettingsFragment) getParentFragment()).setCurrentBloodPressureUnitSettings(bloodPressureUnitSettingsItem); // 設定画面のフラグメントに状態を保持する

										ArrayList<StandardItem> standardItemListArraylist = createSettingsArrayList();
										refreshSettingsListView(standardItemListArraylist);

										dialog.dismiss();
									}
								})
						.setNegativeButton(getString(R.string.cdl_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create()
						.show();
			} else if (id == 3L) { // 開始時刻
				// Same pattern as the unit dialog, using the start-time mapping in
				// StandardItem.StartTime and the standalone settings object.
				final int checkedItem = StandardItem.StartTime
						.getStartTimeIndexFromValue(standaloneSettingsItem.getStandaloneTime());
				new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
						.setTitle(R.string.cdl_settings_start_time)
						.setCancelable(false)
						.setSingleChoiceItems(R.array.cdl_start_time, checkedItem,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										standaloneSettingsItem.setStandaloneTime(
												StandardItem.StartTime.getStartTimeValueFromIndex(which));

										((SettingsFragment) getParentFragment()).setCurrentStandaloneSettingsItem(standaloneSettingsItem); // 設定画面のフラグメントに状態を保持する

										ArrayList<StandardItem> standardItemListArraylist = createSettingsArrayList();
										refreshSettingsListView(standardItemListArraylist);

										dialog.dismiss();
									}
								})
						.setNegativeButton(getString(R.string.cdl_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create()
						.show();
			} else if (id == 4L) { // CPG
				Log.d(TAG, "ID_CPG");
				// The switch is looked up inside the tapped row and flipped by hand; rebuilding
				// the list afterwards redraws the row from deviceSettingsItem.
				Switch cpgSwitch = (Switch) view.findViewById(R.id.cdl_settings_list_item_switch);

				boolean checked = cpgSwitch.isChecked();
				cpgSwitch.setChecked(!checked);

				// Uses the state read before the flip, so the switch and the setting end with the
				// same value.
				deviceSettingsItem.setCpgEnabled(!checked);

				((SettingsFragment) getParentFragment()).setCurrentDeviceSettingsItem(deviceSettingsItem); // 設定画面のフラグメントに状態を保持する

				ArrayList<StandardItem> standardItemListArraylist = createSettingsArrayList();
				refreshSettingsListView(standardItemListArraylist);
			} else if (id == 5L) { // マイポジション
				// Row 1 means enabled and row 0 means disabled, which fixes the order the
				// cdl_my_position array must keep.
				final int checkedItem = deviceSettingsItem.isMyPositionEnabled() ? 1 : 0;
				new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
						.setTitle(R.string.cdl_settings_my_position)
						.setCancelable(false)
						.setSingleChoiceItems(R.array.cdl_my_position, checkedItem,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Picking row 1 does not turn the feature on by itself. It
										// starts the angle measurement, and the setting changes
										// only if a valid angle comes back.
										if (which == 1) {
											dialog.dismiss();
											new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
													.setTitle(R.string.cdl_settings_my_position)
													.setMessage(R.string.cdl_my_position_prior_explanation)
													.setCancelable(false)
													.setPositiveButton(R.string.cdl_next, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															((MainActivity) getActivity()).requestStartSendAcceleration(); // 加速度の送信を開始する

															new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
																	.setTitle(R.string.cdl_settings_my_position)
																	.setMessage(R.string.cdl_my_position_received_acceleration_message)
																	.setCancelable(false)
																	.setPositiveButton(R.string.cdl_set, new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			((MainActivity) getActivity()).requestStopSendAcceleration(); // 加速度の送信を停止する

																			// Reads the latest angle the activity stored. A null
																			// item means nothing was received, and the setting
																			// then stays as it was.
																			AndCustomService.AccelerationValueItem tempAccelerationValueItem = ((MainActivity) getActivity()).getTempAccelerationValueItem();
																			if (tempAccelerationValueItem != null) {
																				// 角度をセットする
																				int angle = tempAccelerationValueItem.getAngle();
																				// Only angles from 1 to 360 are taken. For example,
																				// 90 turns the feature on with angle 90, while 0 or
																				// 361 leaves the setting unchanged.
																				if (angle > 0 && angle <= 360) {
																					deviceSettingsItem.setMyPositionEnabled(true);
																					deviceSettingsItem.setMyPositionAngle(angle);

																					((SettingsFragment) getParentFragment()).setCurrentDeviceSettingsItem(deviceSettingsItem); // 設定画面のフラグメントに状態を保持する

																					ArrayList<StandardItem> standardItemListArraylist = createSettingsArrayList();
																					refreshSettingsListView(standardItemListArraylist);
																				}
																			}
																		}
																	}).setNegativeButton(R.string.cdl_cancel, new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			((MainActivity) getActivity()).requestStopSendAcceleration(); // 加速度の送信を停止する
																		}
																	}).create().show();
														}
													}).setNegativeButton(R.string.cdl_cancel, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
														}
													}).create().show();
										} else {
											// Picking row 0 turns the feature off at once, with no
											// measurement step.
											deviceSettingsItem.setMyPositionEnabled(false);

											((SettingsFragment) getParentFragment()).setCurrentDeviceSettingsItem(deviceSettingsItem); // 設定画面のフラグメントに状態を保持する

											ArrayList<StandardItem> standardItemListArraylist = createSettingsArrayList();
											refreshSettingsListView(standardItemListArraylist);

											dialog.dismiss();
										}
									}
								})
						.setNegativeButton(getString(R.string.cdl_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create()
						.show();
			} else if (id == 7L) { // いろいろリセット
				((SettingsFragment) getParentFragment()).handleChildFragment(1);
			} else if (id == 8L) { // メンテナンスモード
				((SettingsFragment) getParentFragment()).handleChildFragment(2);
			}
		}
	};

	/**
	 * コンストラクタ.
	 */
	public StandardFragment() {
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
		rootView = inflater.inflate(R.layout.cdl_fragment_settings_standard, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without arguments, all four fields stay null and are passed on as null to
		// StandardItem.createSettingsItemList.
		Bundle bundle = getArguments();
		if (bundle != null) {
			deviceSettingsItem = (AndCustomService.DeviceSettingsItem) bundle.getSerializable("KEY_DEVICE_SETTINGS");
			standaloneSettingsItem = (AndCustomService.StandaloneSettingsItem) bundle.getSerializable("KEY_STANDALONE_SETTINGS");
			bloodPressureUnitSettingsItem = (AndCustomService.BloodPressureUnitSettingsItem) bundle.getSerializable("KEY_BLOOD_PRESSURE_UNIT_SETTINGS");
			userNickname = bundle.getString("KEY_USER_NICKNAME");
		}

		settingsListView = (ListView) rootView.findViewById(R.id.cdl_settings_list_view);
		settingsListView.setOnItemClickListener(onItemClickListener);

		// Only the main list's adapter is kept in a field, because only its rows are rebuilt after
		// edits; the reset and maintenance adapters are local since their items are never
		// refreshed here.
		ArrayList<StandardItem> standardItemListArraylist = createSettingsArrayList();
		standardAdapter = new StandardAdapter(getActivity(), standardItemListArraylist);
		settingsListView.setAdapter(standardAdapter);

		resetListView = (ListView) rootView.findViewById(R.id.cdl_settings_list_view_reset);
		resetListView.setOnItemClickListener(onItemClickListener);

		ArrayList<StandardItem> standardItemListReset = StandardItem.createSettingsItemListReset();
		StandardAdapter standardAdapterReset = new StandardAdapter(getActivity(), standardItemListReset);
		resetListView.setAdapter(standardAdapterReset);

		maintenanceListView = (ListView) rootView.findViewById(R.id.cdl_settings_list_view_maintenance);
		maintenanceListView.setOnItemClickListener(onItemClickListener);

		ArrayList<StandardItem> standardItemListMaintenance = StandardItem.createSettingsItemListMaintenance();
		StandardAdapter standardAdapterMaintenance = new StandardAdapter(getActivity(), standardItemListMaintenance);
		maintenanceListView.setAdapter(standardAdapterMaintenance);
		
		// Makes the parent's save button visible, which ResetFragment hides.
		getParentFragment().getView().findViewById(R.id.cdl_title_bar_settings_save).setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * リスト用のArrayListを作成する。
	 * @return ArrayList.
	 */
	private ArrayList<StandardItem> createSettingsArrayList() {
		// Rows are always built fresh from the current nickname and settings objects, so each edit
		// path calls this after updating its field.
		return StandardItem.createSettingsItemList(userNickname, deviceSettingsItem, standaloneSettingsItem, bloodPressureUnitSettingsItem);
	}

	/**
	 * リスト表示を更新する。
	 * @param standardItemListArraylist アイテムのArrayList.
	 */
	private void refreshSettingsListView(ArrayList<StandardItem> standardItemListArraylist) {
		// A null list is ignored. If no adapter exists, one is created, and then the items are
		// replaced and notifyDataSetChanged redraws the rows.
		if (standardItemListArraylist != null) {
			if (standardAdapter == null) {
				standardAdapter = new StandardAdapter(getActivity(), standardItemListArraylist);
			}
			standardAdapter.refreshStandardItemListArrayList(standardItemListArraylist);
			standardAdapter.notifyDataSetChanged();
		}
	}
}
