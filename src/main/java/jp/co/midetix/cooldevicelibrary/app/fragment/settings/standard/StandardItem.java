/*
 * Holds one row of the simple-mode settings list and builds three separate lists of rows: the main
 * settings, filled from the nickname and three device setting objects, and two one-row lists that
 * lead to reset and to maintenance. Beside its title a row can show a plain value, an array entry
 * or a switch. The nested Unit and StartTime classes convert between a device setting byte and a
 * position in the matching string array.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings.standard;

import java.util.ArrayList;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;

/**
 * かんたんモードの設定項目(1行).
 * id: 1 ニックネーム, 2 単位, 3 開始時刻, 4 CPG, 5 マイポジション, 7 いろいろリセット, 8 メンテナンスモード.
 */
public class StandardItem {

    /**
     * These IDs are compared with getItemId results in this package; 6 is not used.
     */
    static final long ID_NICKNAME = 1;
    static final long ID_UNIT = 2;
    static final long ID_START_TIME = 3;
    static final long ID_CPG = 4;
    static final long ID_MY_POSITION = 5;
    static final long ID_RESET = 7;
    static final long ID_MAINTENANCE = 8;

    /** 項目ID. */
    final long id;
    /** 項目名の文字列リソース. */
    final int titleId;
    /** 値(そのまま表示する文字列). null の場合は valueArrayId を使う. */
    String value;
    /** 値の選択肢の配列リソース(0 は無し)と、その位置. */
    int valueArrayId;
    int valueIndex;
    /** スイッチの状態. null の場合はスイッチを表示しない. */
    Boolean checked;

    private StandardItem(long id, int titleId) {
        this.id = id;
        this.titleId = titleId;
    }

    /**
     * 設定項目のリストを作る. 引数は null でもよい(その項目は値なしで表示する).
     */
    public static ArrayList<StandardItem> createSettingsItemList(String userNickname,
            AndCustomService.DeviceSettingsItem deviceSettingsItem,
            AndCustomService.StandaloneSettingsItem standaloneSettingsItem,
            AndCustomService.BloodPressureUnitSettingsItem bloodPressureUnitSettingsItem) {
        ArrayList<StandardItem> list = new ArrayList<StandardItem>();

        // The nickname is shown as it is; when it is null the row has no value, because
        // valueArrayId stays 0.
        StandardItem nickname = new StandardItem(ID_NICKNAME, R.string.cdl_settings_nickname);
        nickname.value = userNickname;
        list.add(nickname);

        StandardItem unit = new StandardItem(ID_UNIT, R.string.cdl_settings_unit);
        // Unit, start time and my position get an array and an index only when their settings
        // object is present; otherwise they show no value.
        if (bloodPressureUnitSettingsItem != null) {
            unit.valueArrayId = R.array.cdl_units;
            unit.valueIndex = Unit.getUnitIndexFromValue(bloodPressureUnitSettingsItem.getUnit());
        }
        list.add(unit);

        StandardItem startTime = new StandardItem(ID_START_TIME, R.string.cdl_settings_start_time);
        if (standaloneSettingsItem != null) {
            startTime.valueArrayId = R.array.cdl_start_time;
            startTime.valueIndex = StartTime.getStartTimeIndexFromValue(standaloneSettingsItem.getStandaloneTime());
        }
        list.add(startTime);

        StandardItem cpg = new StandardItem(ID_CPG, R.string.cdl_settings_cpg);
        // CPG always gets a non-null Boolean, so its switch is always shown, set to off when there
        // are no device settings.
        cpg.checked = deviceSettingsItem != null && deviceSettingsItem.isCpgEnabled();
        list.add(cpg);

        StandardItem myPosition = new StandardItem(ID_MY_POSITION, R.string.cdl_settings_my_position);
        if (deviceSettingsItem != null) {
            myPosition.valueArrayId = R.array.cdl_my_position;
            // When my position is enabled the row shows the second entry of cdl_my_position; when
            // disabled, the first.
            myPosition.valueIndex = deviceSettingsItem.isMyPositionEnabled() ? 1 : 0;
        }
        list.add(myPosition);
        return list;
    }

    /**
     * A single reset row with no value and no switch, built apart from the main settings rows,
     * like the maintenance list.
     */
    public static ArrayList<StandardItem> createSettingsItemListReset() {
        ArrayList<StandardItem> list = new ArrayList<StandardItem>();
        list.add(new StandardItem(ID_RESET, R.string.cdl_settings_reset));
        return list;
    }

    public static ArrayList<StandardItem> createSettingsItemListMaintenance() {
        ArrayList<StandardItem> list = new ArrayList<StandardItem>();
        list.add(new StandardItem(ID_MAINTENANCE, R.string.cdl_settings_maintenance));
        return list;
    }

    /**
     * 単位: R.array.cdl_units の位置と単位設定値の変換.
     */
    public static class Unit {
        /**
         * UNIT_KPA gives position 1 and any other byte gives 0; the reverse maps 1 to UNIT_KPA and
         * anything else to UNIT_MMHG.
         */
        public static int getUnitIndexFromValue(byte unit) {
            return unit == AndCustomService.BloodPressureUnitSettingsItem.UNIT_KPA ? 1 : 0;
        }

        public static byte getUnitValueFromIndex(int index) {
            return index == 1 ? AndCustomService.BloodPressureUnitSettingsItem.UNIT_KPA
                    : AndCustomService.BloodPressureUnitSettingsItem.UNIT_MMHG;
        }
    }

    /**
     * 開始時刻: R.array.cdl_start_time の位置とスタンドアロン時間(秒)の変換.
     */
    public static class StartTime {
        /**
         * Positions 0 to 3 of cdl_start_time map to these values in order.
         */
        private static final byte[] VALUES = {0, 5, 10, 15};

        /**
         * Linear search: 10 returns 2, and a value not in the table, such as 7, falls back to 0,
         * the position of value 0.
         */
        public static int getStartTimeIndexFromValue(byte standaloneTime) {
            for (int i = 0; i < VALUES.length; i++) {
                if (VALUES[i] == standaloneTime) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * index must be 0 to 3; anything else throws ArrayIndexOutOfBoundsException.
         */
        public static byte getStartTimeValueFromIndex(int index) {
            return VALUES[index];
        }
    }
}
