/*
 * Feeds the simple-mode settings rows from StandardItem to a list in the shared row layout. It
 * fills the title, a value text taken from a plain string or from a string array, and a switch for
 * rows that have one. getItemId returns the item's ID, not its position.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings.standard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * かんたんモードの設定リストのアダプター. getItemId は項目IDを返す.
 */
public class StandardAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<StandardItem> standardItemList;

    public StandardAdapter(Context context, ArrayList<StandardItem> standardItemList) {
        this.context = context;
        this.standardItemList = standardItemList;
    }

    /**
     * Only swaps the backing list; the list redraws with it after notifyDataSetChanged.
     */
    public void refreshStandardItemListArrayList(ArrayList<StandardItem> standardItemList) {
        this.standardItemList = standardItemList;
    }

    @Override
    public int getCount() {
        return standardItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return standardItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return standardItemList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.cdl_settings_list_item, parent, false);
        StandardItem item = standardItemList.get(position);
        ((TextView) view.findViewById(R.id.cdl_settings_list_item_title)).setText(item.titleId);
        String value = item.value;
        // The plain value wins. Otherwise, when valueArrayId is nonzero, the text is that array's
        // entry at valueIndex, so cdl_units with index 1 gives its second entry. With neither,
        // null is set and the value shows empty.
        if (value == null && item.valueArrayId != 0) {
            value = context.getResources().getStringArray(item.valueArrayId)[item.valueIndex];
        }
        ((TextView) view.findViewById(R.id.cdl_settings_list_item_value)).setText(value);
        Switch itemSwitch = (Switch) view.findViewById(R.id.cdl_settings_list_item_switch);
        // Visibility and checked state are both set on every call because a recycled row may still
        // carry another item's switch; a null checked hides the switch and reads as off.
        itemSwitch.setVisibility(item.checked != null ? View.VISIBLE : View.GONE);
        itemSwitch.setChecked(item.checked != null && item.checked);
        return view;
    }
}
