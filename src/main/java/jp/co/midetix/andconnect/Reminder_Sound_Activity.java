/*
 * Lets the user pick a ringtone for a reminder and hands the reminder back to the caller. onCreate
 * reads the reminder from the "item" extra and keeps its current sound title. GettingRingtone
 * lists every ringtone RingtoneManager offers, marks the rows whose title matches that sound, and
 * shows them through RingstoneAdapter. Pressing back copies the first selected row's name and URI
 * into the reminder and returns it as the activity result.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.midetix.andconnect.entities.RingstoneAdapter;
import jp.co.midetix.andconnect.entities.RingstoneInfoBean;

public class Reminder_Sound_Activity extends Activity {

    ListView list_ringtones;
    RingtoneManager ringtoneMgr;
    Context context;
    /**
     * One bean per ringtone row, in cursor order; onBackPressed scans it for the selection.
     */
    ArrayList<RingstoneInfoBean> lstRingstoneList;
    RingstoneInfoBean ringstoneInfoBeanObj;
    Ringtone rt;
    /**
     * The reminder passed in by the caller; it is changed in place and sent back.
     */
    ReminderManager.ReminderItem item;
    String sound;

    @Override
    public void onBackPressed() {

        // Both fields are cleared first, so if no row is selected the caller gets a reminder with
        // no sound rather than the old one.
        item.sound = null;
        item.alarmRingtoneUri = null;
        // Only the first selected bean is used, so if several rows carry the same matching title
        // the earliest one wins.
        for (RingstoneInfoBean bean : lstRingstoneList) {
            if (bean.isSelected()) {
                item.sound = bean.getRingName();
                item.alarmRingtoneUri = bean.getRingUri();
                break;
            }
        }

        Intent alarmIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", item);
        alarmIntent.putExtras(bundle);

        // The reminder goes back under the same "item" key it arrived under, with RESULT_OK, and
        // finish() replaces the default back handling.
        setResult(RESULT_OK, alarmIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.reminder_sound);

        Intent intent = getIntent();
        item = (ReminderManager.ReminderItem) intent.getSerializableExtra("item");
        // The incoming title must be read before GettingRingtone runs, because that method
        // compares each ringtone title with it to preselect a row.
        sound  = item.sound;
        list_ringtones = (ListView) findViewById(R.id.listringtones);

        context = this;

        // The list must exist before GettingRingtone adds to it.
        lstRingstoneList = new ArrayList<RingstoneInfoBean>();

        GettingRingtone();
    }

    private void GettingRingtone() {

        ringtoneMgr = new RingtoneManager(this);

        ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);

        Cursor alarmCursor = ringtoneMgr.getCursor();
        if(alarmCursor.getCount()==0) {
            alarmCursor.moveToFirst();
        }


        if (alarmCursor != null &&  alarmCursor.moveToFirst()) {
            do {
                // A new bean per row keeps every list entry distinct even though the field is
                // reused.
                ringstoneInfoBeanObj = new RingstoneInfoBean();

                // Get the current position
                int currentPosition = alarmCursor.getPosition();

                // Fetch the ringtone title
                rt = ringtoneMgr.getRingtone(currentPosition);
                // Rows whose Ringtone can't be built are skipped; inside do-while, continue still
                // evaluates moveToNext, so the loop advances.
                if (rt == null)
                    continue;
                String title = rt.getTitle(getApplicationContext());

                // Fetch the ringtone's internal content provider uri
                Uri AlarmRingtoneUri = ringtoneMgr.getRingtoneUri(currentPosition);

                ringstoneInfoBeanObj.setRingName(title);
                ringstoneInfoBeanObj.setRingUri(AlarmRingtoneUri.toString());
                // Selection matches by title text only, not by URI.
                ringstoneInfoBeanObj.setSelected(title.equals(sound));
                lstRingstoneList.add(ringstoneInfoBeanObj);

            } while (alarmCursor.moveToNext());
        }


        RingstoneAdapter aDapter = new RingstoneAdapter(context,lstRingstoneList,ringtoneMgr);
        list_ringtones.setAdapter(aDapter);


        list_ringtones.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

            }
        });
    }
}
