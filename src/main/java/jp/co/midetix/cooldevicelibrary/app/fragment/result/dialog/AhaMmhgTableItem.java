/*
 * Uses the same top-down banding as the kPa item but with mmHg limits of 180/120, 140/90, 130/80
 * and 120, returning DEFAULT when either value is exactly 2047.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog;

/**
 * AHAテーブル用アイテム(mmHg)
 */
public class AhaMmhgTableItem extends AhaBaseTableItem {

    @Override
    public byte getAhaBarType(byte rank, float systolic, float diastolic) {
        if (systolic == 2047 || diastolic == 2047) {
            return AhaBaseTableItem.TYPE_AHA_BAR_DEFAULT;
        }

        if (systolic >= 180 || diastolic >= 120) {
            return AhaBaseTableItem.TYPE_AHA_BAR_CRISIS;
        }

        // Since CRISIS already failed, this covers systolic 140 to under 180 or diastolic 90 to
        // under 120, e.g. 150 over 70.
        if (systolic >= 140 || diastolic >= 90) {
            return AhaBaseTableItem.TYPE_AHA_BAR_STAGE2;
        }

        if ((systolic < 140 && systolic >= 130) || (diastolic < 90 && diastolic >= 80)) {
            return AhaBaseTableItem.TYPE_AHA_BAR_STAGE1;
        }

        if (systolic < 130 && systolic >= 120 && diastolic < 80) {
            return AhaBaseTableItem.TYPE_AHA_BAR_ELEVATED;
        }

        if (systolic < 120 && diastolic < 80) {
            return AhaBaseTableItem.TYPE_AHA_BAR_NORMAL;
        }

        // Only a NaN value that fails every band test ends up here.
        return AhaBaseTableItem.TYPE_AHA_BAR_DEFAULT;
    }
}
