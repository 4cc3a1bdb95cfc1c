/*
 * Screen for choosing which weekdays an alarm repeats on. It gets a ReminderItem from the
 * launching Intent, changes its repeat mask through the item's set and clear methods, and returns
 * the item as the result when back is pressed. The "every day" checkbox and the per-day rows are
 * kept in step: toggling one updates the mask, and the other is then refreshed from it.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.midetix.andconnect.ReminderManager.ReminderItem;

/**
 * 繰り返し設定の画面のアクティビティ
 *(月、火、水、、、、)のチェック部分
 *
 */
public class Reminder_Repeat_Activity extends Activity {

	ListView list_repeatdays;
	CheckBox cbEveryday;
	ArrayList<String> repeatdays=new ArrayList<String>();
	Repeat_Days_adapter adapter;
	ReminderItem item;
	Context context;

	@Override
    public void onBackPressed() {
    	// アクティビティを終了する際にitemのデータを返す
    	Intent intent = new Intent();
    	Bundle bundle = new Bundle();
    	// Back is the only way this screen returns the edited repeat mask to the caller.
    	bundle.putSerializable("item", item);
    	intent.putExtras(bundle);
    	setResult(Activity.RESULT_OK, intent);
    	finish();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_repeat);
		item = (ReminderItem) getIntent().getSerializableExtra("item");
		list_repeatdays = (ListView) findViewById(R.id.list_repeatdays);
		cbEveryday	=	(CheckBox) findViewById(R.id.cb_Everyday);
		// Checked only when all seven day bits are set.
		cbEveryday.setChecked(item.isRepeatCheckedAsEveryday());
		// Row positions become bit indexes in the repeat mask, so this array's order decides which
		// day each row sets, with bit 0 shown as Sunday elsewhere.
		String[] Repeat_Days_lst = getResources().getStringArray(R.array.every_day);
		for(String days : Repeat_Days_lst)
		repeatdays.add(days);
		
		adapter = new Repeat_Days_adapter(repeatdays);
		list_repeatdays.setAdapter(adapter);
		cbEveryday.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cbEveryday.isChecked()) {		
					// Sets or clears all seven days at once. notifyDataSetChanged then redraws the
					// rows so their checkboxes match the mask.
					item.setRepeatMaskAsEveryday();		
				} else {
					item.clearRepeatMaskAsEveryday();		
				}
				adapter.notifyDataSetChanged();
				
			}

			
		});

	}
	public class Repeat_Days_adapter extends BaseAdapter{
		
		ArrayList<String> mlstdays = new ArrayList<String>();
		String selecteddays;
		//constructor
		public Repeat_Days_adapter(ArrayList<String> mlstdays)
		{
			this.mlstdays=mlstdays;
			
		}

		@Override
		public int getCount() {
			return mlstdays.size();
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final String days = mlstdays.get(position);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is ignored, so no state is left
			// over from a recycled row.
			View rowView = inflater.inflate(R.layout.reminder_repeat_list, null);
			
			TextView labelText = (TextView) rowView.findViewById(R.id.label_text);
			final CheckBox cbLabelCheck = (CheckBox) rowView.findViewById(R.id.label_checkbox);
			
			cbLabelCheck.setTag(days);
			cbLabelCheck.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selecteddays = (String) cbLabelCheck.getTag();
					if(cbLabelCheck.isChecked()) {
						// position is used directly as the day bit: row 0 sets bit 0, row 6 sets
						// bit 6.
						item.setRepeatMask(position);
					} else {
						item.clearRepeatMask(position);
					}
					cbLabelCheck.setSelected(((Checkable)v).isChecked());
					// After each change the "every day" box is checked only if all seven bits are
					// now set, and unchecked otherwise.
					cbEveryday.setChecked(item.isRepeatCheckedAsEveryday());
				}
				 
			});

			labelText.setText(days);
			cbLabelCheck.setChecked(item.isRepeatChecked(position));
			
			return rowView;
		}
		@Override
		public Object getItem(int position) {
			// getItem and getItemId return placeholders, since rows take their data from mlstdays
			// and the item's mask.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
	
}
