/*
 * Lists the members of the logged-in account's group from "Allaccount.db", one row per member. The
 * list is rebuilt in onResume, so it reflects changes made on other screens. Tapping any row opens
 * the graph board, and the tap passes no data about which member was chosen.
 */
package jp.co.midetix.andconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivan.SlideMenu;

import java.util.ArrayList;

import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.GroupInfoBean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * Lists the users of the logged-in account's group.
 */
public class Manage_user extends ADBaseActivity {

    private SlideMenu slidemenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.and_manage_user);
        ((TextView) findViewById(R.id.header)).setText(com.brarivan.R.string.side_menu_manage_user);

        // Kept so that getSlideMenu can return it.
        slidemenu = initSlideMenu();
        // A member's row opens the graph board.
        ((ListView) findViewById(R.id.list_users)).setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, User_graphboard1.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataBase db = new DataBase(this, "Allaccount.db");
        ArrayList<String> rows = new ArrayList<String>();
        // For a guest, LoginActivity left groupName empty, so this query asks for the group with
        // an empty name.
        for (GroupInfoBean member : db.getUserbyGroup(ADSharedPreferences.getString("groupName", ""))) {
            // Each row shows the user name on the first line and the e-mail on the second.
            rows.add(member.getUsername() + "\n" + member.getEmail());
        }
        db.close();
        ((ListView) findViewById(R.id.list_users)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public SlideMenu getSlideMenu() {
        return slidemenu;
    }
}
