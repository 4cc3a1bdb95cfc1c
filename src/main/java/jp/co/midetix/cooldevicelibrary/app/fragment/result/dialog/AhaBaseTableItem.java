package jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog;

import java.io.Serializable;

/**
 * AHAテーブル用アイテム
 */
public abstract class AhaBaseTableItem implements Serializable {
    /**
     * Bar type codes returned by getAhaBarType. DEFAULT is also returned when a reading fits no
     * band or either value is 2047.
     */
    public static final byte TYPE_AHA_BAR_DEFAULT = 0;
    public static final byte TYPE_AHA_BAR_CRISIS = 1;
    public static final byte TYPE_AHA_BAR_STAGE2 = 2;
    public static final byte TYPE_AHA_BAR_STAGE1 = 3;
    public static final byte TYPE_AHA_BAR_ELEVATED = 4;
    public static final byte TYPE_AHA_BAR_NORMAL = 5;

    /**
     * get bar color type
     *
     * @param rank  計測結果段位
     * @param systolic  収縮期血圧
     * @param diastolic 拡張期血圧
     * @return bar color type
     */
    public abstract byte getAhaBarType(byte rank, float systolic, float diastolic);
}
