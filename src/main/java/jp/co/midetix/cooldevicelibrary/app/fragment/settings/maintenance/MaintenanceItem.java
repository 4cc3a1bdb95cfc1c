/*
 * Builds the fixed rows of the maintenance-mode list and converts the display order, in both
 * directions, between the device setting byte and a position in the cdl_display_orders array. Only
 * the display order row carries a value; the other rows have just an ID and a title.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.settings.maintenance;

import java.util.ArrayList;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;

/**
 * メンテナンスモードの項目(1行). id: 1 ファームウェア更新, 2 表示順序, 3 蓄積データ全送信.
 */
public class MaintenanceItem {

    /**
     * Package-private so code in this package can compare getItemId results with them.
     */
    static final long ID_FIRMWARE_UPDATE = 1;
    static final long ID_DISPLAY_ORDER = 2;
    static final long ID_SEND_ALL_STORED_DATA = 3;

    final long id;
    final int titleId;
    /** 表示順序の位置(R.array.cdl_display_orders). -1 の場合は値なし. */
    int displayOrderIndex = -1;

    private MaintenanceItem(long id, int titleId) {
        this.id = id;
        this.titleId = titleId;
    }

    public static ArrayList<MaintenanceItem> createMaintenanceItemList(
            AndCustomService.StandaloneSettingsItem standaloneSettingsItem) {
        // The rows always come in this order: firmware update, display order, send all stored
        // data.
        ArrayList<MaintenanceItem> list = new ArrayList<MaintenanceItem>();
        list.add(new MaintenanceItem(ID_FIRMWARE_UPDATE, R.string.cdl_settings_maintenance_firmware_update));
        MaintenanceItem displayOrder = new MaintenanceItem(ID_DISPLAY_ORDER, R.string.cdl_settings_maintenance_display_order);
        // Without standalone settings the index stays -1 and the row shows no value.
        if (standaloneSettingsItem != null) {
            displayOrder.displayOrderIndex = DisplayOrder.getOrderIndexFromValue(standaloneSettingsItem.getDisplayOrder());
        }
        list.add(displayOrder);
        list.add(new MaintenanceItem(ID_SEND_ALL_STORED_DATA, R.string.cdl_settings_maintenance_send_all_stored_data));
        return list;
    }

    /**
     * 表示順序: R.array.cdl_display_orders の位置と設定値の変換.
     */
    public static class DisplayOrder {
        /**
         * ORDER_USE gives 1, ORDER_ACCUMULATED gives 2, and any other byte gives 0.
         */
        public static int getOrderIndexFromValue(byte displayOrder) {
            if (displayOrder == AndCustomService.StandaloneSettingsItem.ORDER_USE) {
                return 1;
            } else if (displayOrder == AndCustomService.StandaloneSettingsItem.ORDER_ACCUMULATED) {
                return 2;
            }
            return 0;
        }

        /**
         * Inverse of getOrderIndexFromValue: 1 and 2 map back to ORDER_USE and ORDER_ACCUMULATED,
         * and every other position, whether 0 or out of range, maps to ORDER_REGISTRATION.
         */
        public static byte getOrderFromIndex(int which) {
            if (which == 1) {
                return AndCustomService.StandaloneSettingsItem.ORDER_USE;
            } else if (which == 2) {
                return AndCustomService.StandaloneSettingsItem.ORDER_ACCUMULATED;
            }
            return AndCustomService.StandaloneSettingsItem.ORDER_REGISTRATION;
        }
    }
}
