/*
 * Adds a menu icon to a screen's top bar and, on show(), slides a full-screen menu panel in over
 * the activity's content. init() and setHeaderImage() only store values, and each show() applies
 * them to the panel. init() must run before show(), because show() inflates the panel with the
 * stored activity. Tapping a row removes the panel and starts that row's screen, and tapping the
 * overlay only removes it. Sign out asks for confirmation, then clears the stored session and
 * restarts at the login screen in a new task.
 */
package com.brarivan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.midetix.andconnect.Add_New_User;
import jp.co.midetix.andconnect.DashboardActivity;
import jp.co.midetix.andconnect.DeviceSetUpActivity;
import jp.co.midetix.andconnect.HelpWebActivity;
import jp.co.midetix.andconnect.LoginActivity;
import jp.co.midetix.andconnect.Manage_user;
import jp.co.midetix.andconnect.PartnerActivity;
import jp.co.midetix.andconnect.Set_Reminder_Activity;
import jp.co.midetix.andconnect.SettingActivity;
import jp.co.midetix.andconnect.TutorialActivity;
import jp.co.midetix.andconnect.utilities.AndMedicalConstant;

/**
 * The menu button of a screen's top bar. show() slides the menu panel (R.layout.slidemenu_new)
 * in over the screen; each row opens its screen, sign out asks first and returns to log in.
 */
public class SlideMenu extends LinearLayout implements View.OnClickListener {

    /** Session keys that sign out clears. */
    private static final String[] SESSION_KEYS = {"login_username", "login_lastname", "login_email",
            "auth_token", "userId", "groupName", "measuringUnit"};

    /**
     * The host activity, set by init(). It is used to inflate the panel, to find the content root
     * the panel is attached to, and to start every screen.
     */
    private Activity act;
    /**
     * Length of the slide-in animation in milliseconds, passed to
     * TranslateAnimation.setDuration().
     */
    private int slideDuration;
    private String userName;
    private String userType;
    /**
     * Compared case-insensitively with the "no" string on each show(); any other value, null
     * included, leaves the row visible.
     */
    private String addNewUserVisibility;
    private String manageUserVisibility;
    private String lastName;
    private Drawable headerImage;
    /**
     * Inflated on the first show() and reused afterwards. It has a parent only while it is open,
     * which is what isShown() tests.
     */
    private View menu;

    public SlideMenu(Context context) {
        this(context, null);
    }

    /**
     * Only the icon is added here; the host makes it open the menu by setting a click listener on
     * this layout.
     */
    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageView button = new ImageView(context);
        button.setImageResource(R.drawable.list_menu_icon);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * userName or, when it is empty, userType names the user ("Guest" for the guest); a visibility
     * equal to the "no" text hides the add-user or manage-user row.
     */
    public void init(Activity act, Context context, int slideDuration, String userName, String userType,
            String addNewUserVisibility, String manageUserVisibility, String fromManageVisibility, String lastName) {
        // Only stores the values; nothing on screen changes until the next show() refills the
        // header and the row visibility.
        this.act = act;
        this.slideDuration = slideDuration;
        this.userName = userName;
        this.userType = userType;
        this.addNewUserVisibility = addNewUserVisibility;
        this.manageUserVisibility = manageUserVisibility;
        this.lastName = lastName;
    }

    public void setHeaderImage(Drawable drawable) {
        headerImage = drawable;
    }

    /**
     * Attaches the panel to the activity's content root and animates it in from the left.
     */
    public void show() {
        // Guards against attaching the panel twice; adding a view that already has a parent would
        // throw IllegalStateException.
        if (isShown()) {
            return;
        }
        // Listeners are set once on the first inflation, so later calls reuse the same wired
        // panel.
        if (menu == null) {
            menu = LayoutInflater.from(act).inflate(R.layout.slidemenu_new, null);
            for (int id : new int[] {R.id.ll_menu_dashboard, R.id.ll_menu_adduser, R.id.ll_menu_manage_user,
                    R.id.ll_menu_device_setup, R.id.ll_menu_signout, R.id.overlay,
                    R.id.ll_menu_reminder, R.id.ll_menu_settings, R.id.ll_menu_partners, R.id.ll_menu_help, R.id.ll_menu_tutorial}) {
                // The overlay is wired too: its id matches no branch in onClick(), so tapping it
                // only hides the panel.
                menu.findViewById(id).setOnClickListener(this);
            }
        }
        // Refilled on every show() so that values passed to a later init() or setHeaderImage()
        // appear.
        fillHeader();
        String no = getResources().getString(R.string.no);
        // The "no" string is the receiver, so a null visibility does not throw and counts as
        // visible.
        menu.findViewById(R.id.ll_menu_adduser).setVisibility(no.equalsIgnoreCase(addNewUserVisibility) ? GONE : VISIBLE);
        menu.findViewById(R.id.ll_menu_manage_user).setVisibility(no.equalsIgnoreCase(manageUserVisibility) ? GONE : VISIBLE);
        // The goal value row has no screen.
        menu.findViewById(R.id.ll_menu_goal_value_setting).setVisibility(GONE);

        ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
        content.addView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts one full content width to the left and ends at 0. If the content has not been
        // laid out yet, its width is 0 and no movement shows.
        TranslateAnimation slide = new TranslateAnimation(-content.getWidth(), 0, 0, 0);
        slide.setDuration(slideDuration);
        menu.startAnimation(slide);
    }

    /**
     * Detaches the panel from whatever parent it was added to; does nothing when it is closed.
     */
    public void hide() {
        if (isShown()) {
            ((ViewGroup) menu.getParent()).removeView(menu);
        }
    }

    /** Whether the menu panel is open (not whether the button shows). */
    @Override
    public boolean isShown() {
        return menu != null && menu.getParent() != null;
    }

    private void fillHeader() {
        // Falls back to userType only when userName is null or empty. For example, userName ""
        // with userType "Guest" gives the guest header "G".
        String name = userName == null || userName.isEmpty() ? userType : userName;
        if (name == null) {
            name = "";
        }
        TextView initials = (TextView) menu.findViewById(R.id.user_initials);
        TextView title = (TextView) menu.findViewById(R.id.user_name);
        if (name.equalsIgnoreCase("Guest")) {
            initials.setText("G");
            title.setText(R.string.side_menu_account_title_guest);
        } else {
            String last = lastName == null ? "" : lastName;
            // One letter from each part, upper-cased. For example, name "sky" and last "blue" give
            // "SB" and the title "sky blue"; an empty last name gives "S" and "sky", because of
            // trim().
            initials.setText((initial(name) + initial(last)).toUpperCase());
            title.setText((name + " " + last).trim());
        }
        ((ImageView) menu.findViewById(R.id.menu_header)).setImageDrawable(headerImage);
    }

    private static String initial(String text) {
        // First character, or "" for an empty string, so an empty last name adds nothing.
        return text.isEmpty() ? "" : text.substring(0, 1);
    }

    @Override
    public void onClick(View v) {
        // Sign out returns before hide(), so the panel stays open behind the dialog; every other
        // id closes it first.
        int id = v.getId();
        if (id == R.id.ll_menu_signout) {
            confirmSignOut();
            return;
        }
        hide();
        if (id == R.id.ll_menu_dashboard) {
            open(DashboardActivity.class);
        } else if (id == R.id.ll_menu_adduser) {
            open(Add_New_User.class);
        } else if (id == R.id.ll_menu_manage_user) {
            open(Manage_user.class);
        } else if (id == R.id.ll_menu_reminder) {
            open(Set_Reminder_Activity.class);
        } else if (id == R.id.ll_menu_device_setup) {
            open(DeviceSetUpActivity.class);
        } else if (id == R.id.ll_menu_settings) {
            open(SettingActivity.class);
        } else if (id == R.id.ll_menu_partners) {
            open(PartnerActivity.class);
        } else if (id == R.id.ll_menu_help) {
            // The help screen gets its title and page address as the "keyTitle" and "keyURL"
            // extras.
            Intent help = new Intent(act, HelpWebActivity.class);
            help.putExtra("keyTitle", getResources().getString(R.string.side_menu_help));
            help.putExtra("keyURL", AndMedicalConstant.HELP_URL);
            act.startActivity(help);
        } else if (id == R.id.ll_menu_tutorial) {
            open(TutorialActivity.class);
        }
    }

    private void open(Class<? extends Activity> screen) {
        act.startActivity(new Intent(act, screen));
    }

    /**
     * A null listener on the negative button only dismisses the dialog, leaving the panel open.
     */
    private void confirmSignOut() {
        new AlertDialog.Builder(act)
                .setTitle(R.string.side_menu_signout)
                .setMessage(R.string.side_menu_message_signout)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signOut();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Removes the panel, deletes each session key from the "ANDMEDICAL" preferences and commit()s
     * synchronously, so the keys are gone before the login screen starts. The new-task and
     * clear-task flags drop the existing back stack, and finish() ends this screen.
     */
    private void signOut() {
        hide();
        SharedPreferences.Editor editor = act.getSharedPreferences("ANDMEDICAL", Context.MODE_PRIVATE).edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.commit();
        Intent login = new Intent(act, LoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(login);
        act.finish();
    }
}
