/*
 * Shows each RingstoneInfoBean as a row with its ring name and a radio button, and keeps
 * single-choice selection in the beans themselves rather than in the row views. A click copies the
 * chosen entry's name and URI into two static fields, marks only that bean selected and asks the
 * list to redraw. Each later bind then sets every radio button from its bean's flag.
 */
package jp.co.midetix.andconnect.entities;

import android.content.Context;
import android.media.RingtoneManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.midetix.andconnect.R;

/**
 * List adapter showing ringtones with a single-choice radio button.
 */
public class RingstoneAdapter extends BaseAdapter {
    RingstoneInfoBean infobeanObj;

    ArrayList<RingstoneInfoBean> mlstInfobean;
    Context mContext;
    LayoutInflater inflatorObj;
    RingtoneManager ringtoneMgr;
    /**
     * Static, so other code can read the last clicked name and URI without holding the adapter;
     * both stay empty strings until a row is clicked.
     */
    public static String ringToneValue = "", ringToneUri = "";

    public RingstoneAdapter(Context context, ArrayList<RingstoneInfoBean> lstInfobean, RingtoneManager ringtonmanager) {

        mContext = context;
        mlstInfobean = lstInfobean;
        inflatorObj = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ringtoneMgr = ringtonmanager;

    }

    public int getCount() {

        return mlstInfobean.size();
    }

    public Object getItem(int position) {

        return null;
    }

    public long getItemId(int position) {

        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A field overwritten on every bind, so it only holds this call's entry; the click
        // listener reads the list by tag instead of using it.
        infobeanObj = mlstInfobean.get(position);
        View rowView = convertView;
        final ViewHolder holder;

        // A row is inflated only when there is no recycled view; the holder kept in the view's tag
        // saves repeated findViewById lookups on reuse.
        if (convertView == null) {
            convertView = inflatorObj.inflate(R.layout.custom_ringtone_list,
                    null);
            holder = new ViewHolder();
            holder.tvRingToneName = (TextView) convertView
                    .findViewById(R.id.tv_ringtone_name);
            holder.tonechkbox = (RadioButton) convertView
                    .findViewById(R.id.tone_radiobutton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Re-set on every bind because a recycled row may last have shown another position; the
        // listener reads this tag at click time, not at bind time.
        holder.tonechkbox.setTag(position);

        holder.tonechkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ringToneValue = mlstInfobean
                        .get((int) holder.tonechkbox.getTag()).getRingName();
                ringToneUri = mlstInfobean.get((int) holder.tonechkbox.getTag())
                        .getRingUri();

                // only the clicked entry stays selected
                for (int k = 0; k < mlstInfobean.size(); k++) {
                    // With five entries and a click on position 2, entry 2 becomes selected and
                    // entries 0, 1, 3 and 4 are cleared.
                    if ((int) holder.tonechkbox.getTag() == k) {
                        mlstInfobean.get(k).setSelected(true);
                    } else {
                        mlstInfobean.get(k).setSelected(false);
                    }
                }
                // Redrawing makes the other visible rows run the setChecked line below and lose
                // their checked state.
                RingstoneAdapter.this.notifyDataSetChanged();
            }
        });

        holder.tvRingToneName.setText(infobeanObj.getRingName());
        // Taken from the bean, so a recycled radio button never keeps the checked state of the
        // entry it showed before.
        holder.tonechkbox.setChecked(mlstInfobean.get(position).isSelected());
        rowView = convertView;
        return rowView;
    }

    class ViewHolder {

        TextView tvRingToneName;
        RadioButton tonechkbox;

    }
}
