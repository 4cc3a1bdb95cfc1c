/*
 * Feeds the maintenance-mode rows built by MaintenanceItem to a list, inflating the shared
 * settings row layout for each item. Each row shows the item's title, and the display order row
 * also shows its chosen order as the value text. Because getItemId returns the item's own ID, a
 * click handler can tell rows apart without relying on their position.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings.maintenance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * メンテナンスモードのリストのアダプター. getItemId は項目IDを返す.
 */
public class MaintenanceAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<MaintenanceItem> maintenanceItemList;

    public MaintenanceAdapter(Context context, ArrayList<MaintenanceItem> maintenanceItemList) {
        this.context = context;
        this.maintenanceItemList = maintenanceItemList;
    }

    /**
     * Only swaps the backing list; the list view shows the new rows after notifyDataSetChanged is
     * called on this adapter.
     */
    public void refreshMaintenanceListArrayList(ArrayList<MaintenanceItem> maintenanceItemList) {
        this.maintenanceItemList = maintenanceItemList;
    }

    @Override
    public int getCount() {
        return maintenanceItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return maintenanceItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return maintenanceItemList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and the layout is inflated only when there is none to reuse.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.cdl_settings_list_item, parent, false);
        // A displayOrderIndex below zero gives an empty value; otherwise it picks that entry of
        // cdl_display_orders, so 2 shows the third entry.
        MaintenanceItem item = maintenanceItemList.get(position);
        ((TextView) view.findViewById(R.id.cdl_settings_list_item_title)).setText(item.titleId);
        ((TextView) view.findViewById(R.id.cdl_settings_list_item_value)).setText(item.displayOrderIndex < 0 ? ""
                : context.getResources().getStringArray(R.array.cdl_display_orders)[item.displayOrderIndex]);
        return view;
    }
}
