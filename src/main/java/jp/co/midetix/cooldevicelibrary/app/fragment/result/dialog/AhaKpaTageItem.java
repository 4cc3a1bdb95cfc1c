/*
 * Classifies a blood pressure pair given in kPa into one of the AHA bar type constants from
 * AhaBaseTableItem, testing bands from CRISIS down to NORMAL; a value of exactly 2047 in either
 * argument returns DEFAULT at once.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog;

/**
 * AHAテーブル用アイテム(kPa)
 */
public class AhaKpaTageItem extends AhaBaseTableItem {

    @Override
    public byte getAhaBarType(byte rank, float systolic, float diastolic) {
        if (systolic == 2047 || diastolic == 2047) {
            return AhaBaseTableItem.TYPE_AHA_BAR_DEFAULT;
        }

        // Bands are checked from highest down. Each check relies on the ones above having failed,
        // so 25.0 systolic with 5.0 diastolic gives CRISIS.
        if (systolic >= 24.0f || diastolic >= 16.0f) {
            return AhaBaseTableItem.TYPE_AHA_BAR_CRISIS;
        }

        if (systolic >= 18.7f || diastolic >= 12.0f) {
            return AhaBaseTableItem.TYPE_AHA_BAR_STAGE2;
        }

        if ((systolic < 18.7f && systolic >= 17.3f) || (diastolic < 12.0f && diastolic >= 10.7f)) {
            return AhaBaseTableItem.TYPE_AHA_BAR_STAGE1;
        }

        // Elevated also requires diastolic under 10.7, so 16.5 with 9.0 gives ELEVATED.
        if (systolic < 17.3f && systolic >= 16.0f && diastolic < 10.7f) {
            return AhaBaseTableItem.TYPE_AHA_BAR_ELEVATED;
        }

        if (systolic < 16.0f && diastolic < 10.7f) {
            return AhaBaseTableItem.TYPE_AHA_BAR_NORMAL;
        }

        // Reached only when a NaN makes every test false, such as NaN systolic with 5.0 diastolic.
        return AhaBaseTableItem.TYPE_AHA_BAR_DEFAULT;
    }
}
