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
        initTutorialRows();
        ((TextView) findViewById(R.id.header)).setText(com.brarivan.R.string.side_menu_device_setup);
        // The activity tracker: its readings go up, then the popup leads to the dashboard.
        findViewById(R.id.tv_device_lifetracker).setOnClickListener(v -> startActivity(new android.content.Intent(this, LifeTracker.class)));

        slidemenu = initSlideMenu();
    }

    /** Each device kind's row (device types 1, 6, 7) opens its tutorial pop-up. */
    private void initTutorialRows() {
        int[] rows = {R.id.tv_tutorial_device_1, R.id.tv_tutorial_device_6, R.id.tv_tutorial_device_7};
        int[] types = {1, 6, 7};
        for (int i = 0; i < rows.length; i++) {
            final int type = types[i];
            final TextView row = (TextView) findViewById(rows[i]);
            row.setOnClickListener(v -> showTutorial(type, row.getText().toString()));
        }
    }

    /** Opens TutorialDialog for a device kind, for a result (TutorialDialog.REQUEST_CODE). */
    public void showTutorial(int deviceType, String deviceName) {
        android.content.Intent intent = new android.content.Intent(this, TutorialDialog.class);
        intent.putExtra(TutorialDialog.INTENT_KEY_TITLE_TUTORIAL, getString(R.string.tutorial_how_to));
        intent.putExtra(TutorialDialog.INTENT_KEY_MESSAGE_TUTORIAL, deviceName);
        intent.putExtra(TutorialDialog.INTENT_KEY_DEVICE_TYPE, deviceType);
        startActivityForResult(intent, TutorialDialog.REQUEST_CODE);
    }

    @Override
    public SlideMenu getSlideMenu() {
        return slidemenu;
    }
}
