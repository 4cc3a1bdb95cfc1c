/*
 * Supplies the kPa text for the three rows of the JNC table dialog from string resources and
 * classifies a reading into a JNC bar code. JncTableDialogFragment reads the row texts through the
 * BaseTableItem methods, each resolved with the given Context.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog;

import android.content.Context;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * JNCテーブル用アイテム(kPa)
 */
public class JncKpaTableItem extends BaseTableItem {
    @Override
    public String getHypertensionSystolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_hypertension_systolic_kpa);
    }

    @Override
    public String getHypertensionDiastolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_hypertension_diastolic_kpa);
    }

    @Override
    public String getHypertensionConditions(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_conditions_or);
    }

    @Override
    public String getPrehypertensitonSystolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_prehypertension_systolic_kpa);
    }

    @Override
    public String getPrehypertensitonDiastolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_prehypertension_diastolic_kpa);
    }

    @Override
    public String getPrehypertensionConditions(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_conditions_or);
    }

    @Override
    public String getNormalSystolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_normal_systolic_kpa);
    }

    @Override
    public String getNormalDiastolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_normal_diastolic_kpa);
    }

    /**
     * Normal uses the and condition string while the other two rows use or, matching
     * getJncBarType: normal needs both values low, the others need either one high.
     */
    @Override
    public String getNormalConditions(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_conditions_and);
    }

    /**
     * Returns raw codes: 1 hypertension, 2 prehypertension, 3 normal, 0 for 2047 in either value
     * or no match.
     */
    @Override
    public byte getJncBarType(byte rank, float systolic, float diastolic) {
        if (systolic == 2047 || diastolic == 2047) {
            return 0;
        }

        // The float arguments are widened to double for these comparisons, so diastolic 11.9f,
        // about 11.8999996, fails 11.9 here and lands in prehypertension.
        if (systolic >= 18.6 || diastolic >= 11.9) { /* JNC Hypertension */
            return 1;
        }

        if ((systolic < 18.6 && systolic >= 16.0) || (diastolic < 11.9 && diastolic >= 10.6)) { /* JNC Prehypertension */
            return 2;
        }

        if (systolic < 16.0 && diastolic < 10.6) { /* JNC Normal */
            return 3;
        }

        // Only reached when a NaN makes every test false.
        return 0;
    }
}
