package jp.co.midetix.andconnect.entities;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.midetix.andconnect.MeasuDataManager;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * The application: initialises the preferences and holds the shared reading cache and the dates
 * the monthly and weekly activity charts start from (today until a screen sets them).
 */
public class AndMedical_App_Global extends Application {

    private static AndMedical_App_Global app;

    private MeasuDataManager measuDataManager;
    private String maonthDate;
    private String activityDate;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        ADSharedPreferences.init(this);
        measuDataManager = new MeasuDataManager(this);
        maonthDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        activityDate = maonthDate;
    }

    public static AndMedical_App_Global getApp() {
        return app;
    }

    public MeasuDataManager getMeasuDataManager() {
        return measuDataManager;
    }

    public String getMaonthDate() {
        return maonthDate;
    }

    public void setMaonthDate(String maonthDate) {
        this.maonthDate = maonthDate;
    }

    public String getActivityDate() {
        return activityDate;
    }
}
