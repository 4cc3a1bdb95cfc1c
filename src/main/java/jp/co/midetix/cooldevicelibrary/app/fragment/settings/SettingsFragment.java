/*
 * Runs the settings screen. It loads a nickname and three settings items from its arguments or
 * saved state, and shows one of three child screens in a container. On a confirmed save it hands
 * the values to MainActivity and shows a progress dialog until a finish-settings broadcast
 * arrives. The values live in this fragment's fields; child screens get them through argument
 * bundles, and the public setters replace them. The back key and the back button go from a reset
 * or maintenance child to the standard child, and from the standard child out of settings.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.app.fragment.BaseFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.settings.maintenance.MaintenanceFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.settings.reset.ResetFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.settings.standard.StandardFragment;
import jp.co.midetix.cooldevicelibrary.ble.BleService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;

/**
 * <b>設定画面のFragmentクラスです。</b><br />
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Also returned by getFragmentTag as this fragment's tag.
     */
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /** ユーザニックネーム のキーです。 */
    public static final String KEY_USER_NICKNAME = "KEY_USER_NICKNAME";
    /** 機器設定項目 のキーです。 */
    public static final String KEY_DEVICE_SETTINGS = "KEY_DEVICE_SETTINGS";
    /** 単独測定用設定項目 のキーです。 */
    public static final String KEY_STANDALONE_SETTINGS = "KEY_STANDALONE_SETTINGS";
    /** 血圧単位設定項目 のキーです。 */
    public static final String KEY_BLOOD_PRESSURE_UNIT_SETTINGS = "KEY_BLOOD_PRESSURE_UNIT_SETTINGS";
    /** 標準設定画面を示すIDです（子Fragment用）。 */
    public static final int ID_STANDARD = 0;
    /** リセット設定画面を示すIDです（子Fragment用）。 */
    public static final int ID_RESET = 1;
    /** メンテナンス設定画面を示すIDです（子Fragment用）。 */
    public static final int ID_MAINTENANCE = 2;
    /** ユーザニックネームです。 */
    private String userNickname;
    /** 機器設定項目です。 */
    private AndCustomService.DeviceSettingsItem deviceSettingsItem;
    /** 単独測定用設定項目です。 */
    private AndCustomService.StandaloneSettingsItem standaloneSettingsItem;
    /** 血圧単位設定項目です。 */
    private AndCustomService.BloodPressureUnitSettingsItem bloodPressureUnitSettingsItem;
    private View rootView;
    /**
     * Tracks which child screen is shown; onBackKeyDown and the save button both branch on it, and
     * it starts at the standard screen.
     */
    private int currentChildFragmentId = ID_STANDARD;
    /**
     * A new dialog is created on each confirmed save and is dismissed by the receiver when saving
     * finishes.
     */
    private ProgressDialog progressDialog;
    
    /** BLEからのブロードキャストを受信するBroadcastReceiver */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the finish-settings action is handled; any other action matched by the
            // service's intent filter is ignored.
            if (intent.getAction().equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FINISH_SETTINGS")) {
                progressDialog.dismiss();
                // The completion dialog cannot be cancelled, so leaving it always goes through OK,
                // which reports the nickname and then asks the activity to end settings.
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
		                .setTitle(R.string.cdl_settings_save_complete_title)
		                .setMessage(getResources().getString(R.string.cdl_settings_save_complete_message))
		                .setCancelable(false)
		                .setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        ((MainActivity) getActivity()).sendBroadcastNicknameChanged(userNickname);
		                        ((MainActivity) getActivity()).requestEndSettings();
		                    }
		                })
		                .create()
		                .show();
            }
        }
    };
    
    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cdl_fragment_settings, container, false);
        return rootView;
    }

    /* (非 Javadoc)
     * 各設定項目を子Fragmentに引き渡す処理を実行します。
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments take priority: when they exist, saved state is ignored even if present, and
        // when neither exists the four fields stay null.
        Bundle bundle = getArguments();
        if(bundle != null) {
            this.deviceSettingsItem = (AndCustomService.DeviceSettingsItem) bundle.getSerializable(KEY_DEVICE_SETTINGS);
            this.standaloneSettingsItem = (AndCustomService.StandaloneSettingsItem) bundle.getSerializable(KEY_STANDALONE_SETTINGS);
            this.bloodPressureUnitSettingsItem = (AndCustomService.BloodPressureUnitSettingsItem) bundle
                    .getSerializable(KEY_BLOOD_PRESSURE_UNIT_SETTINGS);
            this.userNickname = bundle.getString(KEY_USER_NICKNAME);
        } else if(savedInstanceState != null) {
            this.deviceSettingsItem = (AndCustomService.DeviceSettingsItem) savedInstanceState.getSerializable(KEY_DEVICE_SETTINGS);
            this.standaloneSettingsItem = (AndCustomService.StandaloneSettingsItem) savedInstanceState
                    .getSerializable(KEY_STANDALONE_SETTINGS);
            this.bloodPressureUnitSettingsItem = (AndCustomService.BloodPressureUnitSettingsItem) savedInstanceState
                    .getSerializable(KEY_BLOOD_PRESSURE_UNIT_SETTINGS);
            this.userNickname = savedInstanceState.getString(KEY_USER_NICKNAME);
        }

        // イベントリスナー管理
        rootView.findViewById(R.id.cdl_title_bar_settings_back).setOnClickListener(exitTextViewOnClickListener);
        // Both listeners are field initializers, so they are already set when this runs.
        rootView.findViewById(R.id.cdl_title_bar_settings_save).setOnClickListener(saveTextViewOnClickListener);

        // 標準設定画面(子)を表示
        this.handleChildFragment(ID_STANDARD);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, so a finish broadcast sent while the
        // fragment is paused is not handled here.
        this.getActivity().registerReceiver(broadcastReceiver, BleService.getCdlBleServiceIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the two must stay balanced.
        this.getActivity().unregisterReceiver(broadcastReceiver);
    }

    /*
     * (非 Javadoc) 設定済みの各項目を保存する処理を実行します。
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the arguments, so onActivityCreated reads either bundle the same
        // way.
        outState.putString(KEY_USER_NICKNAME, this.userNickname);
        outState.putSerializable(KEY_DEVICE_SETTINGS, this.deviceSettingsItem);
        outState.putSerializable(KEY_STANDALONE_SETTINGS, this.standaloneSettingsItem);
        outState.putSerializable(KEY_BLOOD_PRESSURE_UNIT_SETTINGS, this.bloodPressureUnitSettingsItem);
    }

    /*
     * (非 Javadoc) 戻るキー押下時の処理
     */
    @Override
    public void onBackKeyDown() {
        // An ID outside the three known values does nothing here.
        if (currentChildFragmentId == ID_STANDARD) {
            // 標準設定(親)の場合

            // 機器設定画面の終了を要求します。
            ((MainActivity) getActivity()).requestEndSettings();

        } else if (currentChildFragmentId == ID_RESET) {
            // リセット設定の場合

            // 標準設定画面(子)に切り替えます。
            handleChildFragment(ID_STANDARD);

        } else if (currentChildFragmentId == ID_MAINTENANCE) {
            // メンテナンス設定の場合

            // 標準設定画面(子)に切り替えます。
            handleChildFragment(ID_STANDARD);
        }
    }

    /**
     * 指定されたIDに対応する子Fragmentを画面に表示します。
     * 
     * @param fragmentId - 子FragmentのID
     */
    public void handleChildFragment(int fragmentId) {

        // The ID is stored before the swap. The standard child gets all four values, the reset
        // child gets none, and the maintenance child gets only the standalone item. For example,
        // opening ID_MAINTENANCE passes a bundle holding just KEY_STANDALONE_SETTINGS. Any other
        // ID changes nothing.
        if (fragmentId == ID_STANDARD) {
            this.currentChildFragmentId = fragmentId;
            BaseFragment fragment = new StandardFragment();
            Bundle bundle = new Bundle();
            bundle.putString(KEY_USER_NICKNAME, this.userNickname);
            bundle.putSerializable(KEY_DEVICE_SETTINGS, this.deviceSettingsItem);
            bundle.putSerializable(KEY_STANDALONE_SETTINGS, this.standaloneSettingsItem);
            bundle.putSerializable(KEY_BLOOD_PRESSURE_UNIT_SETTINGS, this.bloodPressureUnitSettingsItem);
            fragment.setArguments(bundle);
            replaceChildFragment(fragment);

        } else if (fragmentId == ID_RESET) {
            this.currentChildFragmentId = fragmentId;
            BaseFragment fragment = new ResetFragment();
            replaceChildFragment(fragment);

        } else if (fragmentId == ID_MAINTENANCE) {
            this.currentChildFragmentId = fragmentId;
            BaseFragment fragment = new MaintenanceFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_STANDALONE_SETTINGS, this.standaloneSettingsItem);
            fragment.setArguments(bundle);
            replaceChildFragment(fragment);
        }
    }

    /**
     * 指定されたFragmentを子Fragmentとして表示させる処理を実行します。
     * 
     * @param next - 子Fragment
     */
    private void replaceChildFragment(BaseFragment next) {
        FragmentManager fm = this.getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replacing removes whatever child is in the container, and the child's own tag is used so
        // it can be found by tag later.
        ft.replace(R.id.cdl_settings_container, next, next.getFragmentTag());
        // No back-stack entry is added, so returning to the standard child relies on onBackKeyDown
        // rather than popping a transaction.
        ft.commit();
    }

    /** Exitが押下されたときのイベントリスナーです。 */
    private View.OnClickListener exitTextViewOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The title-bar back button behaves exactly like the back key.
            onBackKeyDown();
        }
    };

    /** 保存が押下されたときのイベントリスナーです。 */
    private View.OnClickListener saveTextViewOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // まず標準設定画面か否か判断し、標準設定画面の場合のみ保存処理を許可します
            if (currentChildFragmentId == ID_STANDARD) {
            	// A save can start only from the standard screen; on the reset or maintenance
            	// screens the tap does nothing.
            	new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cdl_settings_title)
                .setMessage(R.string.cdl_settings_check_save)
                .setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
                    // All four values are pushed to the activity before requestSaveSettings, so
                    // the activity holds the current values when the save is requested; the
                    // progress dialog then waits for the finish broadcast.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ((MainActivity) getActivity()).setCurrentUserNickname(userNickname);
                        ((MainActivity) getActivity()).setCurrentDeviceSettingsItem(deviceSettingsItem);
                        ((MainActivity) getActivity()).setCurrentStandaloneSettingsItem(standaloneSettingsItem);
                        ((MainActivity) getActivity()).setCurrentBloodPressureUnitSettingsItem(bloodPressureUnitSettingsItem);
                        ((MainActivity) getActivity()).requestSaveSettings();
                        
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(R.string.cdl_settings_saving_title);
                        progressDialog.setMessage(getResources().getString(R.string.cdl_settings_saving_message));
                        progressDialog.show();
                    }
                })
                .setNegativeButton(R.string.cdl_cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the confirmation; nothing is saved.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
            }
        }
    };

    /**
     * 機器設定項目を設定するメソッドです。
     * 
     * @param deviceSettingsItem 機器設定項目
     */
    public void setCurrentDeviceSettingsItem(AndCustomService.DeviceSettingsItem deviceSettingsItem){
    	// These setters only replace fields; the new values take effect on the next save and the
    	// next time the standard child is shown.
    	this.deviceSettingsItem = deviceSettingsItem;
    }
    
    /**
     * ユーザニックネームを設定するメソッドです。
     * 
     * @param userNickname ユーザニックネーム
     */
    public void setCurrentUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    /**
     * 単独測定用設定項目を設定するメソッドです。
     * 
     * @param standaloneSettingsItem 単独測定用設定項目
     */
    public void setCurrentStandaloneSettingsItem(AndCustomService.StandaloneSettingsItem standaloneSettingsItem) {
        this.standaloneSettingsItem = standaloneSettingsItem;
    }
    
    /**
     * 血圧単位設定項目を設定するメソッドです。
     * 
     * @param bloodPressureUnitSettingsItem 血圧単位設定項目
     */
    public void setCurrentBloodPressureUnitSettings(AndCustomService.BloodPressureUnitSettingsItem bloodPressureUnitSettingsItem) {
        this.bloodPressureUnitSettingsItem = bloodPressureUnitSettingsItem;
    }
}
