/*
 * Start screen for a measurement: once the base fragment has set up its view, it shows the restart
 * wording when the boolean argument under TYPE_VALUE is true, and the normal start wording when
 * that argument is false or there are no arguments.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.start;

import android.os.Bundle;
import android.widget.TextView;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * 計測開始画面(UA: 上腕式). CPG のガイドはなく、開始ボタンで計測を始める.
 */
public class StartMeasurementFragment extends StartBaseFragment {

    public static final String TAG = StartMeasurementFragment.class.getSimpleName(); // フラグメントのタグ.

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base class must run first, because rootView is used right after this call.
        super.onActivityCreated(savedInstanceState);

        // 再計測の場合は文言を変更する.
        boolean isRestart = getArguments() != null && getArguments().getBoolean(TYPE_VALUE);
        ((TextView) rootView.findViewById(R.id.cdl_start_measurement_message)).setText(
                isRestart ? R.string.cdl_message_start_init : R.string.cdl_message_start_measurement);
    }
}
