/*
 * Screen for choosing an alarm's label from a list that can also be edited. It gets a ReminderItem
 * in the launching Intent, stores the chosen label text in item.label, and returns the item as the
 * result when back is pressed. Labels are read, added and removed through the ReminderManager
 * singleton. A typed label can be added only when it is non-empty and not already in the list, and
 * a left swipe reveals a delete button on deletable rows only.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.co.midetix.andconnect.ReminderManager.ReminderItem;
import jp.co.midetix.andconnect.ReminderManager.ReminderLabel;

/**
 * アラームのラベルに関するアクティビティ。
 *　スワイプで削除、、、など
 */
public class Reminder_Label_Activity extends Activity
{
    /**
     * This static field is not read or written by any code in this class.
     */
    public static String lableValue = "";
    EditText et_custom_label;
    ListView listview_label;
    TextView btn_add;
    /**
     * getInstance is static, so remindManager.getInstance() calls go through the class whatever
     * value this field holds.
     */
    ReminderManager remindManager;
    ReminderItem item;
   
    Label_adapter adapter;
    String login_username;
    Context context;
    String custom_label="";
    ArrayList<String> staticlabels = new ArrayList<String>();
    @Override
    public void onBackPressed() {
    	// アクティビティを終了する際にitemのデータを返す
    	Intent intent = new Intent();
    	Bundle bundle = new Bundle();
    	bundle.putSerializable("item", item);
    	intent.putExtras(bundle);
    	setResult(Activity.RESULT_OK, intent);
    	finish();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_label);
		item = (ReminderItem) getIntent().getSerializableExtra("item");

		et_custom_label = (EditText) findViewById(R.id.et_custom_label);
		listview_label	=	(ListView) findViewById(R.id.list_label);
		btn_add	=	(TextView) findViewById(R.id.btn_add);
		context = this;
		// This makes sure the singleton exists and has the current user's labels before the
		// adapter first asks for the count.
		ReminderManager.getInstance();
		adapter = new Label_adapter();
		listview_label.setAdapter(adapter);
		
		
		et_custom_label.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				enableSubmitIfReady();
				
			}
		});
		
		// ラベルを追加し、ListViewに反映
		btn_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new label goes to the top of the list. A fresh adapter then redraws the
				// list, and clearing the text triggers afterTextChanged, which hides the button
				// again.
				remindManager.getInstance().addLabel(et_custom_label.getText().toString());
				adapter = new Label_adapter();
				listview_label.setAdapter(adapter);
				et_custom_label.setText("");
				
			}
		});

	}
	protected void enableSubmitIfReady() {
		// The Add button is shown only for non-empty text that matches no label exactly. The loop
		// stops at the first match; if the label list is empty, the button's visibility stays as
		// it was.
		boolean isReady = et_custom_label.getText().toString().length() > 0;
		String customText = et_custom_label.getText().toString();
		List<ReminderLabel> labels = remindManager.getInstance().getLabels();
		if(isReady){
			
			for(int i=0;i < labels.size();i++){
				if(remindManager.getInstance().getLabel(i).text.equals(customText)){
					btn_add.setVisibility(View.GONE);
					break;
				}
				else{
					
					btn_add.setVisibility(View.VISIBLE);
					}
				}
		}
		else{
			btn_add.setVisibility(View.GONE);
		}
		
	}

public class Label_adapter extends BaseAdapter {
		
		/**
		 * Holds the texts of rows whose delete button is showing, so the button survives row
		 * recycling. Rows with the same text share one entry.
		 */
		private Set<String> deleteLabels = new TreeSet<String>();
		String selectedValue;
		@Override
		public int getCount() {
			return remindManager.getInstance().getNumberOfLabels();
			
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final ReminderLabel label = remindManager.getInstance().getLabel(position);
			View rowView	=	convertView;
			
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Reuses a recycled row when one is given, so each view must be fully reset below
				// for the current position.
				rowView = inflater.inflate(R.layout.reminder_label_custom_list, null);
			}
			final TextView labelText = (TextView) rowView.findViewById(R.id.label_text);
			RadioButton rbLabelCheck = (RadioButton) rowView.findViewById(R.id.label_checkbox);
			final Button btn_delete = (Button) rowView.findViewById(R.id.btn_delete);
			View ll_reminder_custom = (View) rowView.findViewById(R.id.ll_custom_reminder);
			labelText.setText(label.text);
			btn_delete.setTag(position);
			// Exactly the rows whose text equals the item's current label show as checked.
			rbLabelCheck.setChecked(item.label.equals(label.text));
			rbLabelCheck.setTag(position);
			if(deleteLabels.contains(label.text))
				btn_delete.setVisibility(View.VISIBLE);
			else
				btn_delete.setVisibility(View.GONE);
			
			rbLabelCheck.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					item.label = remindManager.getInstance().getLabel(position).text;
					// Redrawing all rows unchecks the radio button that was selected before.
					notifyDataSetChanged();
				}
			});
			btn_delete.setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
						
					// Removes the label from both the database and the manager's list, then clears
					// its delete flag so another row with the same text does not show the button.
					ReminderLabel deleteLabel = remindManager.getInstance().getLabel(position);
					remindManager.getInstance().removeLabel(position,deleteLabel);
					btn_delete.setVisibility(View.GONE);
					deleteLabels.remove(deleteLabel.text);
					notifyDataSetChanged();
			}
			});
			
			//for swipe
			ll_reminder_custom.setTag(position);
			ll_reminder_custom.setOnTouchListener(new OnSwipeTouchListener(context) {
				public void onSwipeTop() {
				}
				public void onSwipeRight() {
					deleteLabels.remove(label.text);
					btn_delete.setVisibility(View.GONE);
				}
				public void onSwipeLeft() {
					// Built-in labels (canDelete false) never show the delete button; a right
					// swipe hides it again.
					if(remindManager.getInstance().getLabel(position).canDelete)
					{
						btn_delete.setVisibility(View.VISIBLE);
						deleteLabels.add(label.text);
					}
					else
					{
						btn_delete.setVisibility(View.GONE);
						deleteLabels.remove(label.text);
					}
			}
				public void onSwipeBottom() {
				}

				public void onTap() {
				}
			});

			return rowView;
		}
		
	}
	
}
