package jp.co.midetix.cooldevicelibrary.data.database.item;

/**
 * CdlDatabaseManager が扱う1行. getTag() でテーブル (種類) を見分ける.
 */
public abstract class BaseItem {

    /** 行ID (未保存は -1) */
    private long rowId = -1;

    public abstract String getTag();

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
}
