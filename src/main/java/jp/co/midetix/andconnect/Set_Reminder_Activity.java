/*
 * Lists every reminder held by the ReminderManager singleton and lets the user add, open, enable
 * or disable, and delete them, with a slide menu set up from stored preferences. The inner adapter
 * reads its count and rows straight from the manager, so a refresh is just notifyDataSetChanged.
 * That happens on resume, on an OK result from the editor, after a delete, and when the
 * alarm-service CHANGED broadcast arrives while the screen is resumed. Adding stores a new item
 * first and opens Set_Alarm_Reminder_Activity with its index. Swiping a row left or right marks or
 * unmarks it for deletion.
 */
package jp.co.midetix.andconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brarivan.SlideMenu;

import java.util.Set;
import java.util.TreeSet;

import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

public class Set_Reminder_Activity extends ADBaseActivity {
    private ImageView mAddReminderButton;

    private ListView mRemindersListView;
    private ImageButton mDashboardImageButton;

    private Context mContext;
    private SlideMenu mSlideMenu;
    private String mLoginUserName;
 
    private Alarm_List adapter;

    /**
     * Registered in onResume and unregistered in onPause. A change broadcast while the screen is
     * in the background is picked up by the refresh in onResume instead.
     */
    private BroadcastReceiver onItemChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_reminder_setting);
        
        mAddReminderButton = (ImageView)findViewById(R.id.plus_btn);
        mRemindersListView = (ListView)findViewById(R.id.listview_reminders);
        mDashboardImageButton = (ImageButton)findViewById(R.id.ib_dashboard);

        mContext = this;

        // The result is discarded; the call only makes getInstance run before the adapter first
        // queries it.
        ReminderManager.getInstance();
        adapter = new Alarm_List();
        mRemindersListView.setAdapter(adapter);

        mAddReminderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Set_Reminder_Activity.this, Set_Alarm_Reminder_Activity.class);
                // The new item is stored before the editor opens, because the editor loads its
                // item by index from the manager. The index returned by addItem tells it which
                // item to edit.
                ReminderManager.ReminderItem item = ReminderManager.getInstance().newItem();
                int indexOfItem = ReminderManager.getInstance().addItem(item);
                i.putExtra("index", indexOfItem);
                // Request code 0 is also used for row taps; onActivityResult does not look at the
                // code.
                startActivityForResult(i, 0);
            }
        });

        mDashboardImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Set_Reminder_Activity.this, DashboardActivity.class);
                startActivity(i);
            }
        });

		mSlideMenu = (SlideMenu) findViewById(R.id.slideMenu);
		String mVisibilityAddNewUser = ADSharedPreferences.getString("addnewuservisiblity", "");
		String mVisibilityManageUser = ADSharedPreferences.getString("manageuservisibility", "");
		String mVisibilityFromManage = ADSharedPreferences.getString("frommanagevisibility", "");
		String loginLastName = ADSharedPreferences.getString("login_lastname", "");
		mLoginUserName = ADSharedPreferences.getString("login_username", "");
		mSlideMenu.init(this, this, 333, mLoginUserName, mLoginUserName, mVisibilityAddNewUser, mVisibilityManageUser, mVisibilityFromManage, loginLastName);
		mSlideMenu.setHeaderImage(getResources().getDrawable(R.drawable.logo_small));

		mSlideMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSlideMenu.show();
			}
		});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any OK return clears every pending delete mark, so all revealed delete buttons are
        // hidden on the redraw.
        if (resultCode == RESULT_OK) {
            adapter.deleteIds.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        
        // Only broadcasts with this action string trigger a refresh of the list.
        IntentFilter filter = new IntentFilter("jp.co.midetix.andconnect.alarmservice.action.CHANGED");
        registerReceiver(onItemChangedReceiver, filter);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Must stay paired with the registration in onResume, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(onItemChangedReceiver);
    }
    
    @Override
    public SlideMenu getSlideMenu() {
		return mSlideMenu;
	}

    /**
     * Rows are positions in the manager's list; getItem and getItemId both return the position
     * itself.
     */
    public class Alarm_List extends BaseAdapter {
        /**
         * Holds item.id values of rows swiped left. Marks are keyed by id rather than position so
         * each bind can check the item actually shown, even when a recycled view comes from
         * another row.
         */
        private Set<Long> deleteIds;

        public Alarm_List() {
            this.deleteIds = new TreeSet<Long>();
        }

        public int getCount() {
            return ReminderManager.getInstance().getNumberOfItems();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Row views are recycled, so every listener, check state and visibility is set again on
         * each call. Listeners capture position, and the swipe handlers also capture this call's
         * item.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            final ReminderManager.ReminderItem item = ReminderManager.getInstance().getItem(position);

            if (view == null) {
                LayoutInflater vi = (LayoutInflater)Set_Reminder_Activity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.custom_list_reminders, null);
            }

            final TextView tv_alarm_time = (TextView)view.findViewById(R.id.tv_alarm_time);
            final TextView tv_lable = (TextView)view.findViewById(R.id.tv_label);
            final TextView tv_repeat_days = (TextView)view.findViewById(R.id.tv_repeat_days);
            final ToggleButton slide_btn = (ToggleButton)view.findViewById(R.id.slide_btn);
            final TextView btn_delete = (TextView)view.findViewById(R.id.btn_delete);
            LinearLayout ll_custom_reminder = (LinearLayout)view.findViewById(R.id.ll_custom_reminder);

            tv_alarm_time.setText(item.getAlarmTime());
            tv_lable.setText(item.label);
            
            if (item.isRepeatCheckedAsEveryday()) {
            	tv_repeat_days.setText(R.string.text_everyday);
            } else {
                tv_repeat_days.setText(item.getRepeatText());
            }
            btn_delete.setTag(position);
            // Visibility comes from deleteIds, not from the recycled view's last state; e.g. a
            // reused view bound to an unmarked row gets GONE.
            if (deleteIds.contains(item.id)) {
                btn_delete.setVisibility(View.VISIBLE);
            } else {
                btn_delete.setVisibility(View.GONE);
            }
            slide_btn.setTag(position);
            // A click listener rather than a checked-change listener, so the setChecked call below
            // does not write back into the manager while the row is being bound.
            slide_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Re-reads the item by position at click time and stores the new checked state
                    // through updateItem.
                    ReminderManager.ReminderItem item = ReminderManager.getInstance().getItem(position);
                    item.isEnabled = ((CompoundButton)view).isChecked();

                    ReminderManager.getInstance().updateItem(position, item);
                }
            });
            
            btn_delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Removes by position, then clears the id mark and redraws. Later rows shift
                    // up one position, and notifyDataSetChanged rebinds them with their new
                    // positions.
                    ReminderManager.ReminderItem item = ReminderManager.getInstance().getItem(position);
                    ReminderManager.getInstance().removeItem(position, item);

                    btn_delete.setVisibility(View.GONE);

                    deleteIds.remove(item.id);
                    notifyDataSetChanged();
                }
            });
            if (item.isEnabled) {
                slide_btn.setChecked(true);
            } else {
                slide_btn.setChecked(false);
            }
            ll_custom_reminder.setTag(position);
            // Swipes change only deleteIds and this row's delete button, with no redraw; a tap
            // opens the editor for this position.
            ll_custom_reminder.setOnTouchListener(new OnSwipeTouchListener(mContext) {
                public void onSwipeTop() {
                }

                public void onSwipeRight() {
                    deleteIds.remove(item.id);
                    btn_delete.setVisibility(View.GONE);
                }

                public void onSwipeLeft() {
                    // A TreeSet keeps one copy of each id, so repeated left swipes leave a single
                    // mark.
                    deleteIds.add(item.id);
                    btn_delete.setVisibility(View.VISIBLE);
                }

                public void onSwipeBottom() {
                }

                public void onTap() {
                    Intent i = new Intent(Set_Reminder_Activity.this, Set_Alarm_Reminder_Activity.class);
                    i.putExtra("index", position);
                    startActivityForResult(i, 0);
                }
            });

            return view;
        }
    }
}
