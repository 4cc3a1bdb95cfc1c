/*
 * Shows one blood glucose reading on the dashboard. init caches the date, value, unit and meal
 * views, and setData fills them from a Lifetrack_infobean converted into the user's chosen glucose
 * unit. setDataNull blanks them for a slot with no reading. Both fill methods write to fields that
 * init assigns, and setDataNull calls init itself first. After filling the texts, setData asks the
 * application's MeasuDataManager where the reading sits in its list and sets the arrow images'
 * visibility from that.
 */
package jp.co.midetix.andconnect.view;

import android.content.Context;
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
import jp.co.midetix.andconnect.utilities.GlucoseUtilities;

public class GlucoseReadingDisplayLayout extends ADDisplayDataLinearLayout {

    private ImageView leftArrowImageView;
    private ImageView rightArrowImageView;
    private ImageView plusSign;

    private TextView text_date;
    private TextView text_value;
    private TextView text_unit;
    private TextView text_meal;
    /**
     * This is the context given to the constructor. setData casts it to DashboardActivity to reach
     * the application, so this view must be created inside that activity.
     */
    private Context mContext;


    public GlucoseReadingDisplayLayout(Context context) {
        super(context);
        this.mContext = context;
    }

    public GlucoseReadingDisplayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public GlucoseReadingDisplayLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    @Override
    protected void init() {
        super.init();

        // The value, unit and meal views are looked up inside this container only, so only its own
        // children with those ids are matched.
        LinearLayout valuelayout = (LinearLayout) findViewById(R.id.value_layout_glucose);

        text_date = (TextView) findViewById(R.id.text_date);
        leftArrowImageView = (ImageView) findViewById(R.id.image_left_arrow);
        rightArrowImageView = (ImageView) findViewById(R.id.image_right_arrow);
        plusSign = (ImageView) findViewById(R.id.button_plus);

        text_value = (TextView) valuelayout.findViewById(R.id.disp_data_gm_value_textview);
        text_unit = (TextView) valuelayout.findViewById(R.id.disp_data_gm_unit_textview);
        text_meal = (TextView) valuelayout.findViewById(R.id.disp_data_gm_meal_textview);

    }

    @Override
    public void setData(Lifetrack_infobean data) {
        super.setData(data);

        // The unit comes from the user's settings and both branches below use it. It may be null,
        // and the empty branch turns a null unit into blank text.
        String strViewUnit = GlucoseUtilities.getUsersGlucoseUnit(mContext);

        // With no reading, the date and value are cleared, but the unit label and the meal label
        // for code "0" are still shown.
        if (data == null) {
            text_date.setText("");

            text_value.setText("");

            if (strViewUnit != null) {
                text_unit.setText(strViewUnit);
            } else {
                text_unit.setText("");
            }

            text_meal.setText(String.valueOf(GlucoseUtilities.getMealString(getContext(), "0")));

        } else {
            // Date
            try {
                // The stored date and time are joined with "T" between them before formatting. If
                // formatting throws, the exception is swallowed and the date text keeps whatever
                // it showed before.
                String strdate = ANDMedicalUtilities.FormatDashboardDispDate(mContext, data.getDate() + "T" + data.getTime());
                text_date.setText(strdate);
            } catch (Exception e) {
            }


            // The stored value carries its own unit, and fixUnitValue converts it to the display
            // unit. The number of decimals then also follows the display unit, not the stored one.
            float floatValue = GlucoseUtilities.fixUnitValue(mContext, strViewUnit, data.getGlucoseUnit(), data.getGlucoseValue());

            String strValue = GlucoseUtilities.floatToString(floatValue, GlucoseUtilities.getUnitDecimal(getContext(), strViewUnit));
            text_value.setText(strValue);

            // Unit
            text_unit.setText(strViewUnit);

            String strmeal = data.getGlucoseMealTime();
            // The meal text for a real reading is upper-cased, while the empty-state label at the
            // null branch is not.
            String strViewMealinfo = GlucoseUtilities.getMealString(mContext, strmeal).toUpperCase();
            text_meal.setText(strViewMealinfo);
        }

        // Controller
        AndMedical_App_Global app = (AndMedical_App_Global) ((DashboardActivity) mContext).getApplication();
        MeasuDataManager measuDataManager = app.getMeasuDataManager();
        // This is the reading's position in list 4 of the manager. max_index is the last valid
        // position, so three readings give 2 and an empty list gives -1.
        int index = measuDataManager.getCurrentIndex(data, 4);
        int max_index = measuDataManager.getCountList(4) - 1;
        if (index > 0 && index <= max_index) {         // Prev DataExist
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
     * Every text is blanked and both arrows are hidden. isManual only decides whether the plus
     * button is visible.
     */
    public void setDataNull(Boolean isManual) {

        // Looks the child views up again before writing to them.
        init();

        if (isManual) {
            plusSign.setVisibility(View.VISIBLE);
        } else {
            plusSign.setVisibility(View.INVISIBLE);
        }

        text_date.setText("");
        text_value.setText("");
        text_unit.setText("");
        text_meal.setText("");

        leftArrowImageView.setVisibility(View.INVISIBLE);
        rightArrowImageView.setVisibility(View.INVISIBLE);

    }

}
