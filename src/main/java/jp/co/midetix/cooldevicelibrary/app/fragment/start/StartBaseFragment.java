/*
 * Base for the measurement start screen: it inflates the screen's layout and forwards each of the
 * four buttons to the hosting MainActivity. While resumed, it listens to BleService broadcasts and
 * asks the user about a needed firmware update or a request to add a user. Each answer goes back
 * to MainActivity as a request. The receiver lives from onResume to onPause, and onPause also
 * dismisses any open dialog, so no question outlives the visible screen.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.start;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.app.fragment.BaseFragment;
import jp.co.midetix.cooldevicelibrary.ble.BleService;

/**
 * 計測開始画面の基底クラス. 開始画面のレイアウトとボタン(開始・キャンセル・設定・ヘルプ)、
 * 接続時の問い合わせ(ファームウェア更新・ユーザー追加)を受け持つ.
 */
public abstract class StartBaseFragment extends BaseFragment {

    /** 開始画面のルートビュー. */
    protected View rootView;

    /** 表示中のダイアログ. */
    private AlertDialog alertDialog;

    /**
     * Only two actions are handled; any other action matched by the filter is ignored.
     */
    private BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With withCancel false this dialog has a single skip button, so skipping is the only
            // way to close it.
            if (action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_FIRMWARE_UPDATE_IS_NEED")) {
                // 更新はメンテナンスから行う. ここでは読み飛ばして接続を続ける.
                showDialog(R.string.cdl_start_firmware_update_is_need_title,
                        R.string.cdl_start_firmware_update_is_need_message, R.string.cdl_skip,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).requestSkipFirmwareUpdate();
                            }
                        }, false);
            } else if (action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_ADD_USER_REQUEST")) {
                // 新しいユーザーとして登録する. キャンセルの場合は切断する.
                showDialog(R.string.cdl_start_add_user_title, R.string.cdl_start_add_user_message,
                        R.string.cdl_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).requestAddUser();
                            }
                        }, true);
            }
        }
    };

    /**
     * Every handler casts getActivity() to MainActivity, so the fragment needs that activity as
     * its host.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept in the protected field so subclasses can reach the inflated views.
        rootView = inflater.inflate(R.layout.cdl_fragment_start, container, false);
        rootView.findViewById(R.id.cdl_start_measurement_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).requestStartMeasurement();
            }
        });
        rootView.findViewById(R.id.cdl_start_measurement_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).requestCancelButton();
            }
        });
        rootView.findViewById(R.id.cdl_start_measurement_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).requestStartSettings();
            }
        });
        rootView.findViewById(R.id.cdl_start_measurement_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).requestStartHelp();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // From API 33 the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out; older
        // releases lack the flag and register without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(startReceiver, BleService.getCdlBleServiceIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(startReceiver, BleService.getCdlBleServiceIntentFilter());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        getActivity().unregisterReceiver(startReceiver);
        // The dialog is dismissed and forgotten so it is not left showing while the screen is
        // paused.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private void showDialog(int titleId, int messageId, int positiveId,
                            DialogInterface.OnClickListener positive, boolean withCancel) {
        // A second broadcast replaces the open dialog rather than stacking a new one on top of it.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // Not cancelable, so neither the back key nor an outside touch can close it; the user must
        // press a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog))
                .setTitle(titleId).setMessage(messageId).setCancelable(false)
                .setPositiveButton(positiveId, positive);
        // The negative button is added only when asked for, as it is for the add-user question.
        if (withCancel) {
            builder.setNegativeButton(R.string.cdl_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).requestDisconnectDevice();
                }
            });
        }
        // The field keeps the shown dialog so the next showDialog call or onPause can dismiss it.
        alertDialog = builder.create();
        alertDialog.show();
    }
}
