/*
 * Edits one reminder picked by the "index" extra. It takes a clone of that item from the
 * ReminderManager singleton and shows its time, repeat days, label, sound and snooze flag.
 * Sub-screens for repeat, label and sound each receive the current item as the "item" extra. On
 * RESULT_OK each returns a replacement item, which becomes the working copy and is redrawn by
 * updateStatus. Save and back both write the copy into the manager at the same index and return
 * RESULT_OK, while cancel returns RESULT_CANCELED without writing.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

public class Set_Alarm_Reminder_Activity extends Activity {
    Context context;
    String Alarm_Time;
    TextView save_btn, cancel_btn, tv_repeat_days,
           tv_time, tv_Label, tv_soundlabel;
    LinearLayout ll_repeat, ll_sound;
    TimePicker timePicker;
    RelativeLayout ll_label;
    DatePicker dp_date;
    String repeateddays = "";
    ToggleButton btn_snooze;
    String login_username;
    /**
     * Position of the edited item in ReminderManager; it falls back to 0 when the launching intent
     * has no "index" extra.
     */
    private int indexOfItem = 0;
    /**
     * Working copy edited by this screen. Each OK result from a sub-screen replaces the whole
     * object, so a reference taken to the old object no longer sees later edits.
     */
    private ReminderManager.ReminderItem item;
    
	TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		
		@Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
        {
		}
    };
	
    /**
     * Request codes that onActivityResult uses to tell which sub-screen returned; they must stay
     * distinct from each other.
     */
    private static final int ACTIVITY_ID_REPEAT = 1;
    private static final int ACTIVITY_ID_LABEL = 2;
    private static final int ACTIVITY_ID_SOUND = 3;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_alarm_reminder);
        this.context = this;

        indexOfItem = this.getIntent().getIntExtra("index", 0);
        // Edits are made on this clone and are written back through updateItem only on save or
        // back.
        item = ReminderManager.getInstance().getItem(indexOfItem).clone();
        
        save_btn = (TextView) this.findViewById(R.id.save_btn);
        cancel_btn = (TextView) this.findViewById(R.id.cancel_btn);
        ll_repeat = (LinearLayout) findViewById(R.id.ll_repeat);
        ll_label = (RelativeLayout) findViewById(R.id.ll_label);
        tv_Label = (TextView) findViewById(R.id.tv_Label);
        ll_sound = (LinearLayout) findViewById(R.id.ll_sound);
        tv_repeat_days = (TextView) findViewById(R.id.tv_repeat_days);
        tv_soundlabel = (TextView) findViewById(R.id.tv_soundlabel);
        tv_time = (TextView) this.findViewById(R.id.tv_time);
        btn_snooze = (ToggleButton) this.findViewById(R.id.btn_snooze);
         
        timePicker = (TimePicker) this.findViewById(R.id.timePicker);
        dp_date = (DatePicker) this.findViewById(R.id.dp_date);
        
        // Fills the views from the item; updateStatus repeats these same steps after a sub-screen
        // returns.
        tv_time.setText(item.getAlarmTime());
        if (item.isRepeatCheckedAsEveryday()){
        	tv_repeat_days.setText(R.string.text_everyday);
        } else {
            tv_repeat_days.setText(item.getRepeatText());
        }
        tv_Label.setText(item.label);
        tv_soundlabel.setText(item.sound);
        btn_snooze.setChecked(item.isSnooze);

        // In 24-hour mode item.hour (0-23) goes into the picker unchanged, e.g. hour 18 shows as
        // 18 rather than 6 PM.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(item.hour);
        timePicker.setCurrentMinute(item.minute);
        timePicker.setOnTimeChangedListener(onTimeChangedListener);

        //Go to Reminder_Repeat_Activity
        ll_repeat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Set_Alarm_Reminder_Activity.this, Reminder_Repeat_Activity.class);
                // The current working copy is passed, so changes already made here, such as a new
                // label, carry into the repeat screen.
                i.putExtra("item", item);
                startActivityForResult(i, ACTIVITY_ID_REPEAT);
            }
        });

        //Go to Reminder_Sound_Activity
        ll_sound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Set_Alarm_Reminder_Activity.this, Reminder_Sound_Activity.class);
                i.putExtra("item", item);
                startActivityForResult(i, ACTIVITY_ID_SOUND);
            }
        });

        //Go to Reminder_Label_Activity
        ll_label.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Set_Alarm_Reminder_Activity.this, Reminder_Label_Activity.class);
                i.putExtra("item", item);
                startActivityForResult(i, ACTIVITY_ID_LABEL);
            }
        });

        // Snooze changes only the working copy; it reaches the manager on save or back.
        btn_snooze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
                item.isSnooze = flag;
            }
        });
        
        //Cancel the changes
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                // Nothing is written to the manager, so the stored item stays as it was before
                // this screen opened.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        //Save the changes 
        save_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                // Hour and minute are taken from the picker at save time, because moving the
                // picker does not update item.
                item.hour = timePicker.getCurrentHour();
                item.minute = timePicker.getCurrentMinute();
                // isEnabled is re-read from the stored item, so the stored enabled state is kept
                // instead of the value copied when this screen opened.
                item.isEnabled = ReminderManager.getInstance().getItem(indexOfItem).isEnabled;
                ReminderManager.getInstance().updateItem(indexOfItem, item);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
    
    /**
     * Back saves exactly like the save button instead of discarding edits as cancel does; finish()
     * closes the screen in place of the default back handling.
     */
    @Override
    public void onBackPressed() {
        ReminderManager.ReminderItem oldItem = ReminderManager.getInstance().getItem(indexOfItem);
        
        item.isEnabled = oldItem.isEnabled;

        item.hour = timePicker.getCurrentHour();
        item.minute = timePicker.getCurrentMinute();

        ReminderManager.getInstance().updateItem(indexOfItem, item);

        setResult(RESULT_OK);
        finish();
    }
    
    /**
     * Redraws every text field and the snooze toggle from item after a sub-screen replaces it. The
     * TimePicker is not touched here, so it keeps the time the user last set.
     */
    private void updateStatus(){
        
        tv_time.setText(item.getAlarmTime());
        if (item.isRepeatCheckedAsEveryday()){
            tv_repeat_days.setText(R.string.text_everyday);
        } else {
            tv_repeat_days.setText(item.getRepeatText());
        }
        tv_Label.setText(item.label);
        tv_soundlabel.setText(item.sound);
        btn_snooze.setChecked(item.isSnooze);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Every case is handled the same way: on RESULT_OK the returned "item" extra replaces the
        // working copy, and any other result keeps the current copy.
        switch(requestCode) {
            case ACTIVITY_ID_REPEAT:
                if (resultCode == RESULT_OK){
                    // On RESULT_OK the sub-screen must have set the "item" extra, because
                    // getExtras() is dereferenced without a null check.
                    item = (ReminderManager.ReminderItem)intent.getExtras().getSerializable("item");
                    updateStatus();
                }
                break;
            case ACTIVITY_ID_LABEL:
                if (resultCode == RESULT_OK){
                    item = (ReminderManager.ReminderItem)intent.getExtras().getSerializable("item");
                    updateStatus();
                }
                break;
            case ACTIVITY_ID_SOUND:
                if (resultCode == RESULT_OK){
                    item = (ReminderManager.ReminderItem)intent.getExtras().getSerializable("item");
                    updateStatus();
                }
                break;
        }
    }
}
