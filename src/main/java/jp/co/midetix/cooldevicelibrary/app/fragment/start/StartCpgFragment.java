/*
 * Shows the wrist-position guide of the start screen and updates it from BLE broadcasts. The
 * receiver is registered in onResume and unregistered in onPause. It passes current-acceleration
 * values to setAccelerationValue and passes the user-event-waiting action to initCpg.
 * setAccelerationValue hides the start button, turns the item's angle into a level from -5 to 5
 * using a per-device offset, and picks a high, just or low image and message. initCpg brings back
 * the wrist image and the start button, and onActivityCreated sets the first image and message
 * before any broadcast arrives.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.ble.BleService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;

public class StartCpgFragment extends StartBaseFragment {

    public static final String TAG = StartCpgFragment.class.getSimpleName(); // フラグメントのタグ.

    /**
     * Runs on the main thread for each broadcast that matches BleService's filter; it reacts only
     * to the two actions below and does nothing for any other action.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Action, type and extra keys are matched as literal strings, so they must equal
            // exactly what BleService puts into the intent.
            if (action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES")) {

                String type = intent.getStringExtra("jp.co.midetix.cooldevicelibrary.ble.BleService.EXTRA_TYPE");
                Bundle extra = intent.getBundleExtra("jp.co.midetix.cooldevicelibrary.ble.BleService.EXTRA_VALUES");

                // A values broadcast without the values bundle is dropped before its type is
                // looked at.
                if (extra == null) {
                    return;
                }

                if (type.equals("jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_CURRENT_ACCELERATION")) { // 加速度の場合.
                    // The acceleration item travels as a Serializable inside the bundle; a missing
                    // key gives null and the update is skipped.
                    AndCustomService.AccelerationValueItem item =
                            (AndCustomService.AccelerationValueItem)extra.getSerializable("jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_CURRENT_ACCELERATION");

                    if (item != null) {
                        setAccelerationValue(item);
                    }
                }
            }
            else if (action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_USER_EVENT_WAITING")) {
                // 測定開始待ち受け.
                initCpg();
            }
        }
    };

    /**
     * フラグメントのタグを返します.
     * @return フラグメントのタグ.
     */
    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Runs once the view exists, so rootView can be searched, and sets the screen's state before
     * any broadcast arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageView startMeasurementImageView = (ImageView) rootView.findViewById(R.id.cdl_start_measurement_image_view);
        startMeasurementImageView.setImageResource(R.drawable.wrist);

        // inflate領域を非表示にしておく.
        View inflateView = rootView.findViewById(R.id.cdl_inflate_message);
        // The inflate message stays hidden until the first acceleration value arrives and
        // setAccelerationValue shows it.
        inflateView.setVisibility(View.INVISIBLE);

        // Any arguments bundle, even an empty one, selects the initial-setup wording; only a null
        // bundle gives the normal wording.
        if (getArguments() != null) {
            // 初期設定の場合は、文言を変更する.
            TextView messageTextView = (TextView) rootView.findViewById(R.id.cdl_start_measurement_message);
            messageTextView.setText(R.string.cdl_message_start_init);
        }
        else {
            // 引数がない場合は、通常の文言を表示する.
            TextView messageTextView = (TextView) rootView.findViewById(R.id.cdl_start_measurement_message);
            messageTextView.setText(R.string.cdl_message_start_cpg);
        }
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause keeps the two calls paired, so broadcasts
        // update the views only while the fragment is resumed.
        super.onResume();

        // イベントの登録.
        getActivity().registerReceiver(broadcastReceiver, BleService.getCdlBleServiceIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();

        // イベント受信停止.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * 初期化（測定開始待ち）.
     */
    private void initCpg() {
        // Returns the screen to its waiting state: the same wrist image that onActivityCreated
        // sets, and the start layout made visible again after setAccelerationValue hid it.
        ImageView imageView = (ImageView) rootView.findViewById(R.id.cdl_start_measurement_image_view);
        imageView.setImageResource(R.drawable.wrist);

        // ボタンを表示する.
        rootView.findViewById(R.id.cdl_start_measurement_start_layout).setVisibility(View.VISIBLE);
    }

    /**
     * 角度を表示します.
     * @param item 加速度情報.
     */
    private void setAccelerationValue(AndCustomService.AccelerationValueItem item) {
        if (item == null) {
            return;
        }

        // ボタンを消す.
        rootView.findViewById(R.id.cdl_start_measurement_start_layout).setVisibility(View.INVISIBLE);

        // テキストを表示する.
        View inflateView = rootView.findViewById(R.id.cdl_inflate_message);
        // Each value shows the inflate message that onActivityCreated hid; initCpg does not hide
        // it again.
        inflateView.setVisibility(View.VISIBLE);

        if (rootView == null) {
            return;
        }

        // 手の画像.
        ImageView imageView = (ImageView) rootView.findViewById(R.id.cdl_start_measurement_image_view);

        // 角度.
        int angle = item.getAngle();
        // Stays 0 when the angle falls in none of the ranges below, so such angles get the middle
        // level.
        int level = 0;

        // 個体差.
        AndCustomService.DeviceSettingsItem deviceSettingsItem = ((MainActivity)getActivity()).getRemoteDeviceSettingsItem();
        // Offset added to the range bounds below; 33 is used unless the remote device settings
        // enable a my-position angle, which then replaces it. The cast expects the host activity
        // to be MainActivity.
        int adjustmentAngle = 33;
        if (deviceSettingsItem.isMyPositionEnabled()) {
            adjustmentAngle = deviceSettingsItem.getMyPositionAngle();
        }

        // 値による判定.
        if (58 + adjustmentAngle <= angle && angle <= 147 + adjustmentAngle) {
            // The first matching range wins. With the default offset 33, an angle of 100 lies in
            // 91..180 and gives level 5, while 60 misses 91..180 and 67..90 and lands in 57..66,
            // giving level 3.
            level = 5;
        }
        else if (34 + adjustmentAngle <= angle && angle <= 57 + adjustmentAngle) {
            level = 4;
        }
        else if (24 + adjustmentAngle <= angle && angle <= 33 + adjustmentAngle) {
            level = 3;
        }
        else if (14 + adjustmentAngle <= angle && angle <= 23 + adjustmentAngle) {
            level = 2;
        }
        else if (9 + adjustmentAngle <= angle && angle <= 13 + adjustmentAngle) {
            level = 1;
        }
        else if (-7 + adjustmentAngle <= angle && angle <= 8) {
            level = 0;
        }
        else if (-12 + adjustmentAngle <= angle && angle <= -8 + adjustmentAngle) {
            level = -1;
        }
        else if (-17 + adjustmentAngle <= angle && angle <= -13 + adjustmentAngle) {
            level = -2;
        }
        else if (-22 + adjustmentAngle <= angle && angle <= -18 + adjustmentAngle) {
            level = -3;
        }
        else if (-27 + adjustmentAngle <= angle && angle <= -23 + adjustmentAngle) {
            level = -4;
        }
        else if (148 + adjustmentAngle <= angle && angle <= 327 + adjustmentAngle) {
            // The range for this -5 level starts just past the level 5 range: with offset 33 it
            // covers 181..360, and the next branch covers 0..5, so both ends of the scale give
            // level -5.
            level = -5;
        }
        else if (-33 + adjustmentAngle <= angle && angle <= -28 + adjustmentAngle) {
            level = -5;
        }

        // 判定位置と角度のレベルが一致する場合は、レベルに応じた表示にする.
        if ((level == 0 && item.getJudgePosition() == 1) ||
                (level > 0 && item.getJudgePosition() == 2) ||
                (level < 0 && item.getJudgePosition() == 0)) {
            // Reached only when the level agrees with the item's judge position: 0 with a negative
            // level, 1 with level 0, 2 with a positive level. Otherwise the branches after this
            // block use the judge position alone and show its mildest image. For example, level 5
            // with judge position 0 shows the level -1 low image, and a judge position outside
            // 0..2 shows the middle image.
            if (level == 5) {
                // level 5.
                imageView.setImageResource(R.drawable.cdl_cpg_h_5);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_high);
            }
            else if (level == 4) {
                // level 4.
                imageView.setImageResource(R.drawable.cdl_cpg_h_4);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_high);
            }
            else if (level == 3) {
                // level 3.
                imageView.setImageResource(R.drawable.cdl_cpg_h_3);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_high);
            }
            else if (level == 2) {
                // level 2.
                imageView.setImageResource(R.drawable.cdl_cpg_h_2);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_high);
            }
            else if (level == 1) {
                // level 1.
                imageView.setImageResource(R.drawable.cdl_cpg_h_1);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_high);
            }
            else if (level == 0) {
                // level 0.
                imageView.setImageResource(R.drawable.cdl_cpg_m);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_just);
            }
            else if (level == -1) {
                // level -1.
                imageView.setImageResource(R.drawable.cdl_cpg_l_1);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_low);
            }
            else if (level == -2) {
                // level -2.
                imageView.setImageResource(R.drawable.cdl_cpg_l_2);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_low);
            }
            else if (level == -3) {
                // level -3.
                imageView.setImageResource(R.drawable.cdl_cpg_l_3);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_low);
            }
            else if (level == -4) {
                // level -4.
                imageView.setImageResource(R.drawable.cdl_cpg_l_4);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_low);
            }
            else {
                // level -5.
                imageView.setImageResource(R.drawable.cdl_cpg_l_5);
                ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_low);
            }
        }
        else if (item.getJudgePosition() == 0) {
            // level -1.
            imageView.setImageResource(R.drawable.cdl_cpg_l_1);
            ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_low);
        }
        else if (item.getJudgePosition() == 2) {
            // level 1.
            imageView.setImageResource(R.drawable.cdl_cpg_h_1);
            ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_high);
        }
        else {
            // level 0.
            imageView.setImageResource(R.drawable.cdl_cpg_m);
            ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(R.string.cdl_cpg_just);
        }
    }
}
