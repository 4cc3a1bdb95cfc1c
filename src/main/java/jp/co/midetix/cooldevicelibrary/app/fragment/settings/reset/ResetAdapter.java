/*
 * Feeds the reset rows from ResetItem to a list in the shared settings row layout, filling in only
 * the title. getItemId returns each row's ID, so clicks can be matched to ID_UNPAIR or
 * ID_REMOVE_USER.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings.reset;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * いろいろリセットのリストのアダプター. getItemId は項目IDを返す.
 */
public class ResetAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Final, and no method replaces it, so this adapter has no way to swap its rows.
     */
    private final ArrayList<ResetItem> resetItemList;

    public ResetAdapter(Context context, ArrayList<ResetItem> resetItemList) {
        this.context = context;
        this.resetItemList = resetItemList;
    }

    @Override
    public int getCount() {
        return resetItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return resetItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return resetItemList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. The value text of the shared layout is never set here, so it
        // keeps the layout's own text.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.cdl_settings_list_item, parent, false);
        ((TextView) view.findViewById(R.id.cdl_settings_list_item_title)).setText(resetItemList.get(position).titleId);
        return view;
    }
}
