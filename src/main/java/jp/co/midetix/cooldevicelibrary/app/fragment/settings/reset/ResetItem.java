/*
 * Builds the two fixed rows of the reset list, each an ID with a title string, for ResetAdapter.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings.reset;

import java.util.ArrayList;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * いろいろリセットの項目(1行). id: 2 ペアリング解除, 3 ユーザー削除.
 */
public class ResetItem {

    static final long ID_UNPAIR = 2;
    static final long ID_REMOVE_USER = 3;

    final long id;
    final int titleId;

    private ResetItem(long id, int titleId) {
        this.id = id;
        this.titleId = titleId;
    }

    /**
     * Unpair comes first, then remove user; their IDs are 2 and 3, and no row uses 1.
     */
    public static ArrayList<ResetItem> createResetItemList() {
        ArrayList<ResetItem> list = new ArrayList<ResetItem>();
        list.add(new ResetItem(ID_UNPAIR, R.string.cdl_settings_reset_unpair));
        list.add(new ResetItem(ID_REMOVE_USER, R.string.cdl_settings_reset_remove_user));
        return list;
    }
}
