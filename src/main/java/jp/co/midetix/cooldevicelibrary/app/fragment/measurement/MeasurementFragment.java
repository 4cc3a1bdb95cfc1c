/*
 * Shows the live cuff pressure during a blood pressure measurement and reacts to broadcasts from
 * the BLE service. A broadcast receiver is registered in onResume and removed in onPause. It
 * stores each received pressure through setPressureValue, shows and flashes the motion or cuff
 * error image the first time each error arrives, and opens a progress dialog when blood pressure
 * data reception starts. Separately, a timer started in onResume posts to the main thread every
 * 500 ms and redraws the donut view from the stored pressure in the unit currently set on the
 * activity. The stop button only asks the activity to stop measuring.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.measurement;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.app.fragment.BaseFragment;
import jp.co.midetix.cooldevicelibrary.ble.BleService;

/**
 * 血圧計測画面。
 */
public class MeasurementFragment extends BaseFragment {
    public static final String TAG = MeasurementFragment.class.getSimpleName();

    /**
     * Used as both the initial delay and the period of the refresh timer, in milliseconds: the
     * first redraw comes 500 ms after onResume, then one every 500 ms.
     */
    private static final long REFRESH_TIME = 500;
    private Handler uiHandler;
    private View rootView;
    private MeasurementDonutView measurementDonutView;
    /**
     * Written by setPressureValue and read by the refresh runnable on the main thread; the
     * runnable reads it without taking the lock.
     */
    private float pressure;
    /**
     * Created on the first start-of-reception broadcast; onPause only dismisses it and never sets
     * it back to null.
     */
    private ProgressDialog progressDialog;

    // 体動・カフエラー表示確認用フラグ
    public boolean isBodyMovement;
    /**
     * Each flag is set once its error image has been shown; nothing in this class clears them, so
     * each image flashes at most once per fragment instance.
     */
    private boolean isMotionErrorFlashed;
    private boolean isCuffErrorFlashed;

    /**
     * Both are recreated in every onResume and cancelled and nulled in onPause, because a
     * cancelled Timer cannot be scheduled again.
     */
    private Timer donutViewRefreshTimer;
    private DonutViewRefreshTimerTask donutViewRefreshTimerTask;

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so onActivityCreated, the refresh task and the receiver can look up
        // child views.
        rootView = inflater.inflate(R.layout.cdl_fragment_measurement, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the Timer's background thread hand donut updates to the UI thread.
        uiHandler = new Handler(Looper.getMainLooper());
        // The activity is cast to MainActivity, so hosting this fragment in any other activity
        // throws ClassCastException here.
        byte unit = ((MainActivity) getActivity()).getRemoteBloodPressureUnitSettingsItem().getUnit();
        measurementDonutView = (MeasurementDonutView)rootView.findViewById(R.id.cdl_measurement_pressure_value);
        measurementDonutView.setUnit(unit);

        // 停止ボタンを押したときの動作
        rootView.findViewById(R.id.cdl_measurement_stop_button).setOnClickListener(onStopButtonClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 圧力表示更新用TimerTaskの起動
        donutViewRefreshTimerTask = new DonutViewRefreshTimerTask();
        donutViewRefreshTimer = new Timer();
        // Fixed-rate scheduling keeps ticks on a 500 ms grid, so a late tick is followed by
        // catch-up runs.
        donutViewRefreshTimer.scheduleAtFixedRate(donutViewRefreshTimerTask, REFRESH_TIME, REFRESH_TIME);

        // BroadcastReceiverの登録
        getActivity().registerReceiver(broadcastReceiver, BleService.getCdlBleServiceIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();

        // 圧力表示更新タイマタスクの削除
        donutViewRefreshTimer.cancel();
        donutViewRefreshTimer = null;
        donutViewRefreshTimerTask = null;

        // 受信中ダイアログが表示されていれば閉じる
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // BroadcastReceiverの登録解除
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    // ========================================================================
    // private methods
    // ========================================================================

    public synchronized void setPressureValue(float pressure) {
        this.pressure = pressure;
    }

    private void flashView(View view) {
        // Plays five 500 ms alpha steps in sequence: in, out, in, out, in. The view blinks twice
        // over 2.5 s and ends fully visible.
        List<Animator> Animators = new ArrayList<Animator>();
        final ObjectAnimator animOn1 = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        animOn1.setDuration(500);
        final ObjectAnimator animOff1 = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        animOff1.setDuration(500);
        final ObjectAnimator animOn2 = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        animOn2.setDuration(500);
        final ObjectAnimator animOff2 = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        animOff2.setDuration(500);
        final ObjectAnimator animOn3 = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        animOn3.setDuration(500);
        Animators.add(animOn1);
        Animators.add(animOff1);
        Animators.add(animOn2);
        Animators.add(animOff2);
        Animators.add(animOn3);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(Animators);
        animatorSet.start();
    }

    // ========================================================================
    // listeners and related methods
    // ========================================================================

    private View.OnClickListener onStopButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((MainActivity)getActivity()).requestStopMeasurement();
        }
    };

    // 圧力表示更新TimerTask
    private class DonutViewRefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask.run executes on the Timer thread, so view work is posted to the main
            // looper.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the redraw after the fragment is detached, when getActivity returns
                    // null.
                    if (rootView != null) {
                        if (getActivity() != null) {
                            // The unit is read again on every tick, so a unit change shows on the
                            // next redraw, within 500 ms.
                            byte unit = ((MainActivity) getActivity()).getRemoteBloodPressureUnitSettingsItem().getUnit();
                            measurementDonutView.setProgress(pressure, unit);
                        }
                    }
                }
            });
        }
    }

    /**
     * BroadcastReceiver。<br>
     * onResumeでレシーバ登録する事。<br>
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared as literal strings; which actions arrive at all depends on
            // BleService's intent filter.
            String action = intent.getAction();
            if (action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_RECEIVED_VALUES")) {
                String type = intent.getStringExtra("jp.co.midetix.cooldevicelibrary.ble.BleService.EXTRA_TYPE");
                Bundle bundle = intent.getBundleExtra("jp.co.midetix.cooldevicelibrary.ble.BleService.EXTRA_VALUES");
                // A broadcast with no values bundle is ignored for every type.
                if (bundle == null) {
                    return;
                }
                // Each of the four pressure types reads the pressure from its own bundle key, then
                // stores it the same way.
                if (type.equals("jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_CURRENT_PRESSURE")) {
                    // 圧力値の取得
                    float pressure = bundle.getFloat("jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_CURRENT_PRESSURE");
                    setPressureValue(pressure);
                } else if (type.equals("jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_CURRENT_PRESSURE_MOTION_ERROR")) {
                    // 圧力値の取得
                    float pressure = bundle.getFloat("jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_CURRENT_PRESSURE_MOTION_ERROR");
                    setPressureValue(pressure);
                    // 体動ピクトが非表示の場合、表示して点滅するアニメーション実行
                    if (!isMotionErrorFlashed) {
                        rootView.findViewById(R.id.cdl_measurement_motion_error_image_view).setVisibility(View.VISIBLE);
                        flashView(rootView.findViewById(R.id.cdl_measurement_motion_error_image_view));
                        isMotionErrorFlashed = true;
                        // isBodyMovement is public, and only the motion branches set it to true.
                        isBodyMovement = true;
                    }
                } else if (type.equals("jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_CURRENT_PRESSURE_CUFF_ERROR")) {
                    // 圧力値の取得
                    float pressure = (float)bundle.getFloat("jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_CURRENT_PRESSURE_CUFF_ERROR");
                    setPressureValue(pressure);
                    // カフエラーピクトが非表示の場合、表示して点滅するアニメーション実行
                    if (!isCuffErrorFlashed) {
                        rootView.findViewById(R.id.cdl_measurement_cuff_error_image_view).setVisibility(View.VISIBLE);
                        flashView(rootView.findViewById(R.id.cdl_measurement_cuff_error_image_view));
                        isCuffErrorFlashed = true;
                    }
                } else if (type.equals("jp.co.midetix.cooldevicelibrary.state.StateMachine.TYPE_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR")) {
                    // 圧力値の取得
                    float pressure = bundle.getFloat("jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR");
                    setPressureValue(pressure);
                    // 体動ピクトが非表示の場合、表示して点滅するアニメーション実行
                    if (!isMotionErrorFlashed) {
                        rootView.findViewById(R.id.cdl_measurement_motion_error_image_view).setVisibility(View.VISIBLE);
                        flashView(rootView.findViewById(R.id.cdl_measurement_motion_error_image_view));
                        isMotionErrorFlashed = true;
                        isBodyMovement = true;
                    }
                    // カフエラーピクトが非表示の場合、表示して点滅するアニメーション実行
                    if (!isCuffErrorFlashed) {
                        rootView.findViewById(R.id.cdl_measurement_cuff_error_image_view).setVisibility(View.VISIBLE);
                        flashView(rootView.findViewById(R.id.cdl_measurement_cuff_error_image_view));
                        isCuffErrorFlashed = true;
                    }
                }
            } else if (action.equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_START_RECEIVED_BLOOD_PRESSURE")) {
                // The null check means repeated start broadcasts open only one dialog.
                if (progressDialog == null) {
                    // The theme wrapper applies CdlTheme_Dialog, and setCancelable(false) keeps
                    // the back key from closing it; within this class only onPause dismisses it.
                    progressDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog));
                    progressDialog.setCancelable(false);
                    progressDialog.setTitle(R.string.cdl_measurement_received_data_title);
                    progressDialog.setMessage(getResources().getString(R.string.cdl_measurement_received_data_message));
                    progressDialog.show();
                }
            }
        }
    };
}
