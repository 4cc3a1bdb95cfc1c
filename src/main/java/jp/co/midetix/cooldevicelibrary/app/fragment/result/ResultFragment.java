/*
 * Shows one finished blood pressure reading and the warnings raised with it. onCreateView keeps
 * the inflated root in rootView, and every later lookup goes through it. onActivityCreated then
 * fills the date, values and units from the argument bundle. It also colours the classification
 * bar and shows the status icons; tapping an icon opens a ResultInformationDialogFragment of the
 * matching type. A device measurement error can come from the activity when the fragment is
 * created, or by broadcast while it is resumed. Either way it ends in one non-cancelable alert,
 * and the two buttons hand control back to MainActivity.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.result;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.app.activity.MainActivity;
import jp.co.midetix.cooldevicelibrary.app.fragment.BaseFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.AhaBaseTableItem;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.AhaKpaTageItem;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.AhaMmhgTableItem;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.BaseTableItem;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.ImageClassificationDialogFragment;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.JncKpaTableItem;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.JncMmhgTableItem;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.JncTableDialogFragment;
import jp.co.midetix.cooldevicelibrary.ble.BleService;
import jp.co.midetix.cooldevicelibrary.ble.gatt.BloodPressureService.BloodPressureItem;
import jp.co.midetix.cooldevicelibrary.ble.gatt.BloodPressureService.MeasurementStatusFlagItem;
import jp.co.midetix.cooldevicelibrary.ble.gatt.BloodPressureService.PulseRateItem;
import jp.co.midetix.cooldevicelibrary.ble.gatt.BloodPressureService.TimeStampItem;
import jp.co.midetix.cooldevicelibrary.state.model.MeasurementError;
import jp.co.midetix.cooldevicelibrary.utilities.ANDMedicalUtilities;

public class ResultFragment extends BaseFragment {
    private static final String TAG = ResultFragment.class.getSimpleName();
    /**
     * Sentinel compared by exact float equality against systolic, diastolic and pulse. A field
     * equal to it shows the measurement-error string instead of a number.
     */
    public static final float ERROR_VALUE = 2047.0f;
    /**
     * Second sentinel, checked only for the pulse rate; it also shows the measurement-error
     * string.
     */
    private static final float PUL_NRES_VALUE = -2048f;

    public String getFragmentTag() {
        return TAG;
    }

    private View rootView;

    /**
     * Set only by setJncBar, which runs on the non-US path, and read by onJncBarClickListener. It
     * stays null when no reading was displayed.
     */
    private BaseTableItem baseTableItem;
    /**
     * Set by setAhaBar and read only there, right after being chosen by unit.
     */
    private AhaBaseTableItem ahaBaseTableItem;

    /**
     * Evaluated once when the fragment instance is created. It picks the AHA bar and the image
     * dialog (true) or the JNC bar and the table dialog (false).
     */
    boolean isUS = ANDMedicalUtilities.isDeviceRegionUs();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because onActivityCreated, setResultValue and showMeasurementErrorDialog
        // all find views through it. They must therefore run after this method.
        rootView = inflater.inflate(R.layout.cdl_fragment_result, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView titleTextView = (TextView) rootView.findViewById(R.id.cdl_header_text_view);
        titleTextView.setText(getResources().getString(R.string.cdl_header_title_result));

        rootView.findViewById(R.id.cdl_result_take_again_view).setOnClickListener(onTakeAgainViewClickListener);
        rootView.findViewById(R.id.cdl_result_done_view).setOnClickListener(onDoneViewClickListener);

        // Without arguments, or without a reading under this key, the text and image views keep
        // their layout defaults. baseTableItem then stays unset.
        Bundle args = getArguments();
        if (args != null) {
            BloodPressureItem bloodPressureItem = (BloodPressureItem) args.getSerializable(
                    "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_BlOOD_PRESSURE");
            setResultValue(bloodPressureItem);
        }

        // The bar listener is attached even when no reading was shown.
        rootView.findViewById(R.id.cdl_result_bp_bar_image_view).setOnClickListener(onJncBarClickListener);

        // An error the activity already holds is shown as soon as the view is ready. Errors
        // arriving later come through broadcastReceiver instead.
        if (getActivity() != null) {
            MeasurementError measurementError = ((MainActivity) getActivity()).getMeasurementError();
            if (measurementError != null) {
                showMeasurementErrorDialog(measurementError);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver only listens while the fragment
        // is resumed. Unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(broadcastReceiver, BleService.getCdlBleServiceIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * This and the four listeners below each build a fresh dialog whose only argument is the type
     * byte. ResultInformationDialogFragment picks its icon and texts from that byte, and all five
     * use the same tag.
     */
    private View.OnClickListener onPositionDetectionProperListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ResultInformationDialogFragment fragment = new ResultInformationDialogFragment();
            Bundle args = new Bundle();
            args.putByte(ResultInformationDialogFragment.KEY_DIALOG_TYPE, ResultInformationDialogFragment.TYPE_CPG_SUCCESS);
            fragment.setArguments(args);
            fragment.show(getChildFragmentManager(), ResultInformationDialogFragment.TAG);
        }
    };

    private View.OnClickListener onPositionDetectionImproperListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ResultInformationDialogFragment fragment = new ResultInformationDialogFragment();
            Bundle args = new Bundle();
            args.putByte(ResultInformationDialogFragment.KEY_DIALOG_TYPE, ResultInformationDialogFragment.TYPE_CPG_FAILURE);
            fragment.setArguments(args);
            fragment.show(getChildFragmentManager(), ResultInformationDialogFragment.TAG);
        }
    };

    private View.OnClickListener onIhbViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ResultInformationDialogFragment fragment = new ResultInformationDialogFragment();
            Bundle args = new Bundle();
            args.putByte(ResultInformationDialogFragment.KEY_DIALOG_TYPE, ResultInformationDialogFragment.TYPE_IHB);
            fragment.setArguments(args);
            fragment.show(getChildFragmentManager(), ResultInformationDialogFragment.TAG);
        }
    };

    private View.OnClickListener onCuffErrorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ResultInformationDialogFragment fragment = new ResultInformationDialogFragment();
            Bundle args = new Bundle();
            args.putByte(ResultInformationDialogFragment.KEY_DIALOG_TYPE, ResultInformationDialogFragment.TYPE_CUFF_ERROR);
            fragment.setArguments(args);
            fragment.show(getChildFragmentManager(), ResultInformationDialogFragment.TAG);
        }
    };

    private View.OnClickListener onMotionErrorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ResultInformationDialogFragment fragment = new ResultInformationDialogFragment();
            Bundle args = new Bundle();
            args.putByte(ResultInformationDialogFragment.KEY_DIALOG_TYPE, ResultInformationDialogFragment.TYPE_MOTION_ERROR);
            fragment.setArguments(args);
            fragment.show(getChildFragmentManager(), ResultInformationDialogFragment.TAG);
        }
    };

    /**
     * Done hands control to the activity to disconnect the device.
     */
    private View.OnClickListener onDoneViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).requestDisconnectDevice();
        }
    };

    /**
     * Take again asks the activity to restart the measurement instead of disconnecting.
     */
    private View.OnClickListener onTakeAgainViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).requestRestartMeasurement();
        }
    };

    /**
     * In the US the bar opens an image-based classification dialog. Elsewhere it opens the JNC
     * table built for the unit of the displayed reading, stored by setJncBar.
     */
    private View.OnClickListener onJncBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getChildFragmentManager();
            if (isUS) {
                ImageClassificationDialogFragment.showImageTableDialog(fragmentManager);
            } else {
                JncTableDialogFragment.showJncTableDialog(fragmentManager, baseTableItem);
            }
        }
    };


    /**
     * Returns at once on a null reading. Otherwise it fills each part in turn: timestamp, unit and
     * formatter, systolic and diastolic, pulse, bar colour, then status-flag icons.
     */
    private void setResultValue(BloodPressureItem bloodPressureItem) {
        if (bloodPressureItem == null) {
            return;
        }

        TextView resultDate = (TextView) rootView.findViewById(R.id.cdl_result_date_text_view);
        TextView resultSystolic = (TextView) rootView.findViewById(R.id.cdl_result_systolic_text_view);
        TextView resultDiastolic = (TextView) rootView.findViewById(R.id.cdl_result_diastolic_text_view);
        TextView resultPulse = (TextView) rootView.findViewById(R.id.cdl_result_pulse_text_view);
        TextView resultSystolicUnit = (TextView) rootView.findViewById(R.id.cdl_result_systolic_unit_view);
        TextView resultDiastolicUnit = (TextView) rootView.findViewById(R.id.cdl_result_diastolic_unit_view);
        ImageView bp_jnc_bar = (ImageView) rootView.findViewById(R.id.cdl_result_bp_bar_image_view);

        TimeStampItem timeStampItem = bloodPressureItem.getTimeStamp();
        if (timeStampItem != null) {
            int year = timeStampItem.getYear();
            int month = timeStampItem.getMonth();
            int day = timeStampItem.getDay();
            int hours = timeStampItem.getHours();
            int minutes = timeStampItem.getMinutes();
            int seconds = timeStampItem.getSeconds();

            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            // Calendar months are zero-based while the timestamp month is one-based, so a month of
            // 3 becomes 2 (March). clear() beforehand zeroes the milliseconds and fields that
            // set() does not touch.
            calendar.set(year, month - 1, day, hours, minutes, seconds);

            // Both formats follow the device locale and 12/24-hour setting; the date and time are
            // joined by one space.
            DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getActivity());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            resultDate.setText(dateFormat.format(calendar.getTime()) + " " + timeFormat.format(calendar.getTime()));
        }

        byte unit = bloodPressureItem.getUnit();
        String unitString;
        DecimalFormat formatter;
        // unit 0 is mmHg, anything else kPa
        if (unit == 0) {
            unitString = getResources().getString(R.string.cdl_unit_mmhg);
            // mmHg values are shown as whole numbers, e.g. 120.4 becomes "120". The kPa branch
            // keeps one decimal, e.g. 16.04 becomes "16.0".
            formatter = new DecimalFormat("##0");
        } else {
            unitString = getResources().getString(R.string.cdl_unit_kpa);
            formatter = new DecimalFormat("0.0");
        }

        float systolic = bloodPressureItem.getSystolic();
        // The unit label is set below whether or not the value was an error.
        if (systolic == ERROR_VALUE) {
            resultSystolic.setText(R.string.cdl_result_measurement_error);
        } else {
            resultSystolic.setText(formatter.format(systolic));
        }
        resultSystolicUnit.setText(unitString);

        float diastolic = bloodPressureItem.getDiastolic();
        if (diastolic == ERROR_VALUE) {
            resultDiastolic.setText(R.string.cdl_result_measurement_error);
        } else {
            resultDiastolic.setText(formatter.format(diastolic));
        }
        resultDiastolicUnit.setText(unitString);

        // If the reading carries no pulse item, the pulse text view is left untouched.
        PulseRateItem pulseRateItem = bloodPressureItem.getPulseRate();
        if (pulseRateItem != null) {
            float pulseRate = pulseRateItem.getPulseRate();
            if (pulseRate == ERROR_VALUE) {
                resultPulse.setText(R.string.cdl_result_measurement_error);
            } else if (pulseRate == PUL_NRES_VALUE) {
                resultPulse.setText(R.string.cdl_result_measurement_error);
            } else {
                // The cast truncates, e.g. 72.9 shows as "72".
                resultPulse.setText(String.valueOf((int) pulseRate));
            }
        }

        // The raw systolic and diastolic go to the table classes even when they equal ERROR_VALUE.
        // The table classes decide the bar type from them.
        if (isUS) {
            setAhaBar(bp_jnc_bar, unit, systolic, diastolic);
        } else {
            setJncBar(bp_jnc_bar, unit, systolic, diastolic);
        }

        MeasurementStatusFlagItem measurementStatusFlagItem = bloodPressureItem.getMeasurementStatusFlag();
        if (measurementStatusFlagItem != null) {
            int measurementPositionDetection = measurementStatusFlagItem.getMeasurementPositionDetection();

            // Device type and the CPG setting come from the activity, not from the reading.
            int deviceType = ((MainActivity) getActivity()).getDeviceType();

            // The position check appears only when both conditions hold. Detection 0 gives the
            // success icon and dialog; any other value gives the failure pair.
            if (deviceType == 2
                    && ((MainActivity) getActivity()).getRemoteDeviceSettingsItem().isCpgEnabled()) {
                rootView.findViewById(R.id.cdl_result_check_layout).setVisibility(View.VISIBLE);

                if (measurementPositionDetection == 0) {
                    rootView.findViewById(R.id.cdl_result_check_layout).setOnClickListener(
                            onPositionDetectionProperListener);
                    ((ImageView) rootView.findViewById(R.id.cdl_result_check_view)).setImageResource(
                            R.drawable.cdl_cpg_success);
                } else {
                    rootView.findViewById(R.id.cdl_result_check_layout).setOnClickListener(
                            onPositionDetectionImproperListener);
                    ((ImageView) rootView.findViewById(R.id.cdl_result_check_view)).setImageResource(
                            R.drawable.cdl_cpg_failure);
                }
            }


            // Each flag below shows its layout only when it equals 1, with the listener on the
            // inner icon view. Any other value leaves the layout's default visibility.
            int irregularPulseDetection = measurementStatusFlagItem.getIrregularPulseDetection();
            if (irregularPulseDetection == 1) {
                rootView.findViewById(R.id.cdl_result_irb_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.cdl_result_irb_view).setOnClickListener(onIhbViewClickListener);
            }

            int cuffFitDetection = measurementStatusFlagItem.getCuffFitDetection();
            if (cuffFitDetection == 1) {
                rootView.findViewById(R.id.cdl_result_cuff_error_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.cdl_result_cuff_error_view).setOnClickListener(onCuffErrorClickListener);
            }

            int bodyMovementDetecttion = measurementStatusFlagItem.getBodyMovementDetection();
            if (bodyMovementDetecttion == 1) {
                rootView.findViewById(R.id.cdl_result_motion_error_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.cdl_result_motion_error_view).setOnClickListener(onMotionErrorClickListener);
            }

        }
    }

    /**
     * Chooses the mmHg or kPa JNC table by unit and keeps it in baseTableItem for the bar click.
     * Types 1, 2 and 3 map to red, yellow and green; any other type leaves the image as it was.
     */
    private void setJncBar(ImageView bp_bar_image, byte unit, float systolic, float diastolic) {

        if (unit == 0) {
            baseTableItem = new JncMmhgTableItem();
        } else {
            baseTableItem = new JncKpaTableItem();
        }
        byte bpStageJNCType = baseTableItem.getJncBarType(unit, systolic, diastolic);
        if (bpStageJNCType == 1) {
            bp_bar_image.setImageResource(R.drawable.cdl_jnc_bar_red);
        } else if (bpStageJNCType == 2) {
            bp_bar_image.setImageResource(R.drawable.cdl_jnc_bar_yellow);
        } else if (bpStageJNCType == 3) {
            bp_bar_image.setImageResource(R.drawable.cdl_jnc_bar_green);
        }

    }

    /**
     * Chooses the mmHg or kPa AHA table by unit. Types 1 to 5 map to the five stage images, and
     * any other type sets the no-indication image.
     */
    private void setAhaBar(ImageView bp_bar_image, byte unit, float systolic, float diastolic) {

        if (unit == 0) {
            ahaBaseTableItem = new AhaMmhgTableItem();
        } else {
            ahaBaseTableItem = new AhaKpaTageItem();
        }
        byte bpStageAHAType = ahaBaseTableItem.getAhaBarType(unit, systolic, diastolic);
        switch (bpStageAHAType) {
            case 1:
                bp_bar_image.setImageResource(R.drawable.bpbar_aha_crisis);
                break;
            case 2:
                bp_bar_image.setImageResource(R.drawable.bpbar_aha_stage2);
                break;
            case 3:
                bp_bar_image.setImageResource(R.drawable.bpbar_aha_stage1);
                break;
            case 4:
                bp_bar_image.setImageResource(R.drawable.bpbar_aha_elevated);
                break;
            case 5:
                bp_bar_image.setImageResource(R.drawable.bpbar_aha_normal);
                break;
            default:
                bp_bar_image.setImageResource(R.drawable.bpbar_aha_noindicate);
                break;
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the device measurement error action is handled. Other actions in the BleService
            // filter are ignored here, and an intent without the extras bundle is dropped.
            if (intent.getAction().equals("jp.co.midetix.cooldevicelibrary.ble.BleService.ACTION_DEVICE_ERROR_MEASUREMENT")) {
                Bundle extras = intent.getBundleExtra("jp.co.midetix.cooldevicelibrary.ble.BleService.EXTRA_VALUES");
                if (extras == null) {
                    return;
                }

                MeasurementError measurementError = (MeasurementError) extras.getSerializable(
                        "jp.co.midetix.cooldevicelibrary.state.StateMachine.KEY_DEVICE_ERROR_MEASUREMENT");

                showMeasurementErrorDialog(measurementError);
            }
        }
    };

    /**
     * Error statuses 0, 1 and 2 pick a message and hide the position-check layout. Any other
     * status throws IllegalArgumentException before a dialog is built.
     */
    private void showMeasurementErrorDialog(MeasurementError measurementError) {
        int errorStatus = measurementError.getErrorStatus();

        String message;
        switch (errorStatus) {
            case 0:
                message = getString(R.string.cdl_error_err1);
                rootView.findViewById(R.id.cdl_result_check_layout).setVisibility(View.INVISIBLE);
                break;
            case 1:
                message = getString(R.string.cdl_error_err2);
                rootView.findViewById(R.id.cdl_result_check_layout).setVisibility(View.INVISIBLE);
                break;
            case 2:
                message = getString(R.string.cdl_error_err3);
                rootView.findViewById(R.id.cdl_result_check_layout).setVisibility(View.INVISIBLE);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown Error Status: " + errorStatus);
        }

        // The wrapper applies the library's dialog style to the builder without changing the
        // activity's own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.CdlTheme_Dialog));

        // Being non-cancelable, the alert closes only through OK. OK asks the activity to reset
        // the error that onActivityCreated reads.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.cdl_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).resetMeasurementError();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
