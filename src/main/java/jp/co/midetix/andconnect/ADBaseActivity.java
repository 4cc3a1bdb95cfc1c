package jp.co.midetix.andconnect;

import android.app.Activity;

import com.brarivan.SlideMenu;

/**
 * Base of the screens that carry the slide menu in their top bar.
 */
public abstract class ADBaseActivity extends Activity {

    public abstract SlideMenu getSlideMenu();
}
