package jp.co.midetix.andconnect;

import android.app.Activity;
import android.view.View;

import com.brarivan.SlideMenu;

import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * Base of the screens that carry the slide menu in their top bar.
 */
public abstract class ADBaseActivity extends Activity {

    public abstract SlideMenu getSlideMenu();

    /** Sets up the layout's slide menu for the logged-in user; the menu button opens it. */
    protected SlideMenu initSlideMenu() {
        final SlideMenu menu = (SlideMenu) findViewById(R.id.slideMenu);
        String userName = ADSharedPreferences.getString("login_username", "");
        menu.init(this, this, 333, userName, userName,
                ADSharedPreferences.getString("addnewuservisiblity", ""),
                ADSharedPreferences.getString("manageuservisibility", ""),
                ADSharedPreferences.getString("frommanagevisibility", ""),
                ADSharedPreferences.getString("login_lastname", ""));
        menu.setHeaderImage(getResources().getDrawable(R.drawable.logo_small));
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
        return menu;
    }
}
