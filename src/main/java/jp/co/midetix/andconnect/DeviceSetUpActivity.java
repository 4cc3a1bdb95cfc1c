package jp.co.midetix.andconnect;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.brarivan.SlideMenu;

/**
 * Device setup: the screen that lists and pairs the Bluetooth devices.
 */
public class DeviceSetUpActivity extends ADBaseActivity {

    private SlideMenu slidemenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.and_device_setup);
        ((TextView) findViewById(R.id.header)).setText(com.brarivan.R.string.side_menu_device_setup);
        // The activity tracker: its readings go up, then the popup leads to the dashboard.
        findViewById(R.id.tv_device_lifetracker).setOnClickListener(v -> startActivity(new android.content.Intent(this, LifeTracker.class)));

        slidemenu = initSlideMenu();
    }

    @Override
    public SlideMenu getSlideMenu() {
        return slidemenu;
    }
}
