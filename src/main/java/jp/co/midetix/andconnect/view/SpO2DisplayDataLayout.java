/*
 * Shows one pulse oximeter reading on the dashboard in three blocks: SpO2, pulse rate and PI. Each
 * block uses the same value, unit and title view ids inside its own container. init finds these
 * views and writes the fixed units and titles, and both setData and setDataNull call init again
 * before filling the values. setData formats the date and shows "Err" in all three values when
 * AndMedicalLogic.checkSPO2Error reports an error. Otherwise it shows the raw strings and hides PI
 * for manual entries or a missing PI. It then asks the application's MeasuDataManager for the
 * reading's position to set the arrow visibility.
 */
package jp.co.midetix.andconnect.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.midetix.andconnect.DashboardActivity;
import jp.co.midetix.andconnect.MeasuDataManager;
import jp.co.midetix.andconnect.R;
import jp.co.midetix.andconnect.base.ADDisplayDataLinearLayout;
import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.Lifetrack_infobean;
import jp.co.midetix.andconnect.utilities.ANDMedicalUtilities;
import jp.co.midetix.andconnect.utilities.AndMedicalLogic;

public class SpO2DisplayDataLayout extends ADDisplayDataLinearLayout {

    private ImageView leftArrowImageView;
    private ImageView rightArrowImageView;
    private ImageView plusSign;

    private TextView spo2DateTextView, spo2ValueTextView, spo2UnitTextView, spo2TitleTextView;
    private TextView prValueTextView, prUnitTextView, prTitleTextView;
    private TextView piValueTextView, piUnitTextView, piTitleTextView;

    /**
     * This is the context given to the constructor. setData casts it to DashboardActivity, so this
     * view must be created inside that activity.
     */
    private Context mContext;

    public SpO2DisplayDataLayout(Context context) {
        super(context);
        this.mContext = context;
    }

    public SpO2DisplayDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public SpO2DisplayDataLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    @Override
    protected void init() {
        super.init();

        spo2DateTextView = (TextView) findViewById(R.id.text_date);
        leftArrowImageView = (ImageView) findViewById(R.id.image_left_arrow);
        rightArrowImageView = (ImageView) findViewById(R.id.image_right_arrow);
        plusSign = (ImageView) findViewById(R.id.button_plus);

        // The three containers reuse the same child ids, so each lookup is limited to its own
        // container. A search of the whole layout would return only the first match.
        LinearLayout valuelayout = (LinearLayout) findViewById(R.id.value_layout_spo2);
        spo2ValueTextView = (TextView) valuelayout.findViewById(R.id.disp_data_spo2_value_textview);
        spo2UnitTextView = (TextView) valuelayout.findViewById(R.id.disp_data_spo2_unit_textview);
        spo2TitleTextView = (TextView) valuelayout.findViewById(R.id.disp_data_spo2_title_textview);

        LinearLayout pr_value_layout = (LinearLayout) findViewById(R.id.value_layout_pr);
        prValueTextView = (TextView) pr_value_layout.findViewById(R.id.disp_data_spo2_value_textview);
        prUnitTextView = (TextView) pr_value_layout.findViewById(R.id.disp_data_spo2_unit_textview);
        prTitleTextView = (TextView) pr_value_layout.findViewById(R.id.disp_data_spo2_title_textview);

        LinearLayout pi_value_layout = (LinearLayout) findViewById(R.id.value_layout_pi);
        piValueTextView = (TextView) pi_value_layout.findViewById(R.id.disp_data_spo2_value_textview);
        piUnitTextView = (TextView) pi_value_layout.findViewById(R.id.disp_data_spo2_unit_textview);
        piTitleTextView = (TextView) pi_value_layout.findViewById(R.id.disp_data_spo2_title_textview);

        Resources resouce = getContext().getResources();
        // Percent and bpm are fixed strings rather than resources. PI has no unit, so its unit
        // view is set to empty text.
        String strSpO2Unit  = "%" ;
        String strSpO2Title = resouce.getString(R.string.spo2_title_spo2);
        String strPRUnit    = "bpm" ;
        String strPRTitle   = resouce.getString(R.string.spo2_title_pr);
        String strPIUnit    = "" ;
        String strPITitle   = resouce.getString(R.string.spo2_title_pi);

        spo2UnitTextView.setText(strSpO2Unit);
        spo2TitleTextView.setText(strSpO2Title);
        prUnitTextView.setText(strPRUnit);
        prTitleTextView.setText(strPRTitle);
        piUnitTextView.setText(strPIUnit);
        piTitleTextView.setText(strPITitle);

    }

    @Override
    public void setData(Lifetrack_infobean data) {
        super.setData(data);

        // The views are looked up again, and the titles and units rewritten, before each fill.
        init();

        // data must not be null here, because its getters are called without a check.
        String date = data.getDate();
        String time = data.getTime();
        String spo2 = data.getSpO2();
        String spo2pi = data.getSpO2PI();
        String spo2pr = data.getSpO2PR();

        String deviceId = data.getDeviceId();


        // Date
        String strdate = ANDMedicalUtilities.FormatDashboardDispDate(mContext, date + "T" + time);
        spo2DateTextView.setText(strdate);


        // The error check gets the three raw strings from data. On error, the values become "Err"
        // and the PI and plus sign visibility are left as they were.
        boolean spo2Error = AndMedicalLogic.checkSPO2Error(data.getSpO2(), data.getSpO2PR(), data.getSpO2PI());


        if ( spo2Error ) {
            spo2ValueTextView.setText("Err");
            prValueTextView.setText("Err");
            piValueTextView.setText("Err");

        } else {

            // A device id of "manual", in any letter case, marks a hand-entered reading. For such
            // a reading the plus sign is shown and the PI value is hidden.
            if ("manual".equalsIgnoreCase(deviceId)) {
                plusSign.setVisibility(View.VISIBLE);
                piValueTextView.setVisibility(View.INVISIBLE);
            } else {
                // A PI of null or "0" counts as absent and is hidden. Any other string, such as
                // "2.5", is shown.
                if (spo2pi == null || spo2pi.equalsIgnoreCase ( "0" ))
                    piValueTextView.setVisibility(View.INVISIBLE);
                else
                    piValueTextView.setVisibility(View.VISIBLE);
            }

            // Value
            spo2ValueTextView.setText(spo2);
            // The values are shown exactly as stored, with no rounding or unit conversion.
            prValueTextView.setText(spo2pr);
            piValueTextView.setText(spo2pi);

        }


        // Controller
        AndMedical_App_Global app = (AndMedical_App_Global) ((DashboardActivity) mContext).getApplication();
        MeasuDataManager measuDataManager = app.getMeasuDataManager();
        // This is the reading's position in list 5 of the manager. max_index is the list count
        // minus 1, so an empty list gives -1.
        int index = measuDataManager.getCurrentIndex(data, 5);
        int max_index = measuDataManager.getCountList(5) - 1;
        if (index > 0 && index <= max_index) {            // Prev DataExist
            leftArrowImageView.setVisibility(View.INVISIBLE);
        } else {
            leftArrowImageView.setVisibility(View.INVISIBLE);
        }
        if (index >= 0 && index < max_index) {    // Next DataExist
            rightArrowImageView.setVisibility(View.INVISIBLE);
        } else {
            rightArrowImageView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Unlike setData, this method makes PI visible again for non-manual slots, so a PI hidden by
     * an earlier reading is restored. The plus sign is shown only when isManual is true.
     */
    public void setDataNull(Boolean isManual) {

        init();

        if (isManual) {
            plusSign.setVisibility(View.VISIBLE);
            piValueTextView.setVisibility(View.INVISIBLE);
        } else {
            plusSign.setVisibility(View.INVISIBLE);
            piValueTextView.setVisibility(View.VISIBLE);
        }



        // Only the date and value texts are cleared, so the units and titles written by init stay
        // on screen.
        spo2DateTextView.setText("");
        spo2ValueTextView.setText("");
        prValueTextView.setText("");
        piValueTextView.setText("");

        leftArrowImageView.setVisibility(View.INVISIBLE);
        rightArrowImageView.setVisibility(View.INVISIBLE);
    }

}
