/*
 * Holds a static tree of places with gravity values, shows one level of it as a list and passes
 * each tap to the host activity through SelectItemListener. The items to show arrive as a
 * Parcelable array in the fragment arguments. Parent items carry a child array and the placeholder
 * value -1; leaf items carry a value. The activity decides what a tap does, and the adapter only
 * marks parents with an arrow. In the static tree, the Asia list holds a Japan parent, so that
 * branch is three levels deep.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 重力加速度リスト画面
 */
public class SelectAccelerationGravityFragment extends Fragment {

    /**
     * 指定した重力加速度を無効とする値
     */
    static final float DISABLE_ACCELERATION_GRAVITY_VALUE = -1.0f;

    /**
     * リストに表示する重力加速度アイテム
     */
    static final String KEY_SHOW_ACCELERATION_GRAVITY_ITEMS = "ACCELERATION_GRAVITY_ITEMS";

    /**
     * Used both as the ArrayAdapter's base resource and as the layout inflated for each row.
     */
    private static final int RES_LIST_LAYOUT_ID = R.layout.list_acceleration_gravity_item;

    /**
     * 重力加速度のリスト
     */
    static final AccelerationGravityItem[] ACCELERATION_GRAVITY_LIST;

    static {
        /**
         * 日本の重力加速度
         */
        AccelerationGravityItem[] childrenOfJapanList = new AccelerationGravityItem[]{
                new AccelerationGravityItem(R.string.area_tokyo_osaka, 9.798f),
                new AccelerationGravityItem(R.string.area_sapporo, 9.805f),
                new AccelerationGravityItem(R.string.area_sendai, 9.801f),
                new AccelerationGravityItem(R.string.area_kagoshima, 9.795f),
                new AccelerationGravityItem(R.string.area_naha, 9.791f)
        };

        /**
         * アフリカの重力加速度
         */
        AccelerationGravityItem[] childrenOfAfricaList = new AccelerationGravityItem[]{
                new AccelerationGravityItem(R.string.area_cape_town, 9.796f),
        };

        /**
         * アジアの重力加速度
         */
        AccelerationGravityItem[] childrenOfAsiaList = new AccelerationGravityItem[]{
                new AccelerationGravityItem(R.string.area_bangkok, 9.783f),
                new AccelerationGravityItem(R.string.area_calcutta, 9.788f),
                new AccelerationGravityItem(R.string.area_jakarta, 9.781f),
                new AccelerationGravityItem(R.string.area_manila, 9.784f),
                new AccelerationGravityItem(R.string.area_new_delhi, 9.791f),
                new AccelerationGravityItem(R.string.area_singapore, 9.781f),
                new AccelerationGravityItem(R.string.area_taipei, 9.790f),
                new ParentItem(R.string.area_japan, childrenOfJapanList)
        };

        /**
         * ヨーロッパの重力加速度
         */
        AccelerationGravityItem[] childrenOfEuropeList = new AccelerationGravityItem[]{
                new AccelerationGravityItem(R.string.area_amsterdam, 9.813f),
                new AccelerationGravityItem(R.string.area_athens, 9.807f),
                new AccelerationGravityItem(R.string.area_birmingham, 9.813f),
                new AccelerationGravityItem(R.string.area_brussels, 9.811f),
                new AccelerationGravityItem(R.string.area_copenhagen, 9.815f),
                new AccelerationGravityItem(R.string.area_cyprus, 9.797f),
                new AccelerationGravityItem(R.string.area_frankfurt, 9.810f),
                new AccelerationGravityItem(R.string.area_glasgow, 9.816f),
                new AccelerationGravityItem(R.string.area_helsinki, 9.819f),
                new AccelerationGravityItem(R.string.area_lisbon, 9.801f),
                new AccelerationGravityItem(R.string.area_london, 9.812f),
                new AccelerationGravityItem(R.string.area_milan, 9.806f),
                new AccelerationGravityItem(R.string.area_oslo, 9.819f),
                new AccelerationGravityItem(R.string.area_paris, 9.809f),
                new AccelerationGravityItem(R.string.area_roma, 9.803f),
                new AccelerationGravityItem(R.string.area_stockholm, 9.818f),
                new AccelerationGravityItem(R.string.area_zurich, 9.807f)
        };

        /**
         * 中東の重力加速度
         */
        AccelerationGravityItem[] childrenOfMideastList = new AccelerationGravityItem[]{
                new AccelerationGravityItem(R.string.area_kuwait, 9.793f),
        };

        /**
         * 北アメリカの重力加速度
         */
        AccelerationGravityItem[] childrenOfNorthAmericaList = new AccelerationGravityItem[]{
                new AccelerationGravityItem(R.string.area_chicago, 9.803f),
                new AccelerationGravityItem(R.string.area_havana, 9.788f),
                new AccelerationGravityItem(R.string.area_los_angeles, 9.796f),
                new AccelerationGravityItem(R.string.area_mexico, 9.779f),
                new AccelerationGravityItem(R.string.area_new_york, 9.802f),
                new AccelerationGravityItem(R.string.area_ottawa, 9.806f),
                new AccelerationGravityItem(R.string.area_san_francisco, 9.800f),
                new AccelerationGravityItem(R.string.area_vancouver, 9.809f),
                new AccelerationGravityItem(R.string.area_washington_dc, 9.801f)
        };

        /**
         * オセアニアの重力加速度
         */
        AccelerationGravityItem[] childrenOfOceaniaList = new AccelerationGravityItem[]{
                new AccelerationGravityItem(R.string.area_oakland, 9.799f),
                new AccelerationGravityItem(R.string.area_melbourne, 9.800f),
                new AccelerationGravityItem(R.string.area_sydney, 9.797f),
                new AccelerationGravityItem(R.string.area_wellington, 9.803f)
        };

        /**
         * 南アメリカの重力加速度
         */
        AccelerationGravityItem[] childrenOfSouthAmericaList = new AccelerationGravityItem[]{
                new AccelerationGravityItem(R.string.area_buenos_aires, 9.797f),
                new AccelerationGravityItem(R.string.area_rio_de_janeiro, 9.788f),
        };

        // 重力加速度リスト
        ACCELERATION_GRAVITY_LIST = new AccelerationGravityItem[]{
                new ParentItem(R.string.area_africa, childrenOfAfricaList),
                new ParentItem(R.string.area_asia, childrenOfAsiaList),
                new ParentItem(R.string.area_europe, childrenOfEuropeList),
                new ParentItem(R.string.area_mideast, childrenOfMideastList),
                new ParentItem(R.string.area_north_america, childrenOfNorthAmericaList),
                new ParentItem(R.string.area_oceania, childrenOfOceaniaList),
                new ParentItem(R.string.area_south_america, childrenOfSouthAmericaList),
                new AccelerationGravityItem(R.string.default_acceleration_gravity, 9.813f) // 既定の重力加速度
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code and fills its container; no fragment layout file is used.
        ListView listView = new ListView(getActivity());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Bundle bundle = getArguments();
        // The arguments must contain this key; without it the array is null and the next line
        // fails.
        Parcelable[] shown = bundle.getParcelableArray(KEY_SHOW_ACCELERATION_GRAVITY_ITEMS);
        // getParcelableArray returns Parcelable[]. Copying with the target class gives a typed
        // array, and any element that is not an AccelerationGravityItem throws
        // ArrayStoreException.
        AccelerationGravityItem[] showList = Arrays.copyOf(shown, shown.length, AccelerationGravityItem[].class);

        final SelectAccelerationGravityAdapter adapter = new SelectAccelerationGravityAdapter(getActivity(), showList);
        listView.setAdapter(adapter);

        // リストの選択項目
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // リストアイテムのクリックイベントは、Activityへ通知し、さらに動作を変更する
                Activity parentActivity = getActivity();
                // Only a host implementing SelectItemListener is told about taps; in any other
                // activity a tap does nothing.
                if (parentActivity instanceof SelectItemListener) {
                    SelectItemListener listner = (SelectItemListener)parentActivity;
                    listner.onSelectItem(adapter.getItem(position));
                }
            }
        });
        return listView;
    }

    /**
     * リストアイテムの種類<br>
     * 親項目以外は子項目
     */
    static class AccelerationGravityItem implements Parcelable {
        /** 地名のリソースID */
        protected int mResNameId;
        /** 重力加速度の値 */
        private float mAccelerationGravity = -1.0f;

        /**
         * Leaf constructor; the value is passed to the device unchanged when this item is
         * selected.
         */
        AccelerationGravityItem(int resNameId, float accelerationGravity) {
            mResNameId = resNameId;
            mAccelerationGravity = accelerationGravity;
        }

        public int getResNameId() {
            return mResNameId;
        }

        /**
         * 重力加速度を取得する
         * @return 重力加速度
         */
        public float getAccelerationGravity() {
            return mAccelerationGravity;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel layout is the resource id and then the value; CREATOR reads them in the same
            // order.
            dest.writeInt(mResNameId);
            dest.writeFloat(mAccelerationGravity);
        }

        public static final Parcelable.Creator<AccelerationGravityItem> CREATOR = new Parcelable.Creator<AccelerationGravityItem>() {

            @Override
            public AccelerationGravityItem createFromParcel(Parcel source) {
                // Always rebuilds a plain leaf; parents use their own CREATOR and layout.
                return new AccelerationGravityItem(source.readInt(), source.readFloat());
            }

            @Override
            public AccelerationGravityItem[] newArray(int size) {
                return new AccelerationGravityItem[size];
            }
        };
    }

    /**
     * 親子など階層を持つリストアイテム
     */
    static class ParentItem extends AccelerationGravityItem implements Parcelable {

        /** 子項目のリスト */
        private AccelerationGravityItem[] mChildList;

        /**
         * Parents use -1, equal to DISABLE_ACCELERATION_GRAVITY_VALUE, so onDiscoveredService
         * would never write a parent's value.
         */
        ParentItem(int resNameId, AccelerationGravityItem[] childList) {
            // 子項目が持つ値は、親項目では存在しない値のため「-1」を指定する
            super(resNameId, -1f);
            mChildList = childList;
        }

        public AccelerationGravityItem[] getChildList() {
            return mChildList;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The layout is the resource id followed by the child array, with no float.
            // writeParcelableArray records each child's class name, so nested parents are restored
            // as ParentItem.
            dest.writeInt(mResNameId);
            dest.writeParcelableArray(mChildList, flags);
        }

        public static final Parcelable.Creator<ParentItem> CREATOR = new Parcelable.Creator<ParentItem>() {

            @Override
            public ParentItem createFromParcel(Parcel source) {
                int resId = source.readInt();
                // The class loader lets readParcelableArray find the CREATOR of each child's
                // class.
                Parcelable[] read = source.readParcelableArray(AccelerationGravityItem.class.getClassLoader());
                // Gives a typed child array, as in onCreateView, for the constructor.
                AccelerationGravityItem[] children = Arrays.copyOf(read, read.length, AccelerationGravityItem[].class);
                return new ParentItem(resId, children);
            }

            @Override
            public ParentItem[] newArray(int size) {
                return new ParentItem[size];
            }
        };
    }

    /**
     * リストアイテム選択のイベントリスナ
     */
    interface SelectItemListener {
        void onSelectItem(AccelerationGravityItem item);
    }

    /**
     * リストアダプタ
     */
    private class SelectAccelerationGravityAdapter extends ArrayAdapter<AccelerationGravityItem> {

        private LayoutInflater mInflater;

        public SelectAccelerationGravityAdapter(Context context, AccelerationGravityItem[] items) {
            super(context, RES_LIST_LAYOUT_ID, items);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated only when none is supplied.
            if (convertView == null) {
                convertView = mInflater.inflate(RES_LIST_LAYOUT_ID, null);
            }

            AccelerationGravityItem item = getItem(position);

            TextView resName = (TextView)convertView.findViewById(R.id.tv_acceleration_gravity_text);
            // setText with an int looks up the string resource, so the stored id must be a string
            // resource.
            resName.setText(item.getResNameId());

            ImageView rightView = (ImageView)convertView.findViewById(R.id.iv_right_arrow);
            // The arrow appears only on parents, telling the user the row opens another list.
            if (item instanceof ParentItem) {
                rightView.setVisibility(View.VISIBLE);
            } else {
                rightView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
