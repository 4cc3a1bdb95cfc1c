/*
 * Supplies the mmHg text for the hypertension, prehypertension and normal rows of the JNC table
 * dialog from string resources, and classifies a reading in mmHg into a JNC bar code: 1
 * hypertension, 2 prehypertension, 3 normal, 0 otherwise.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog;

import android.content.Context;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * JNCテーブル用アイテム(mmHg)
 */
public class JncMmhgTableItem extends BaseTableItem {

    @Override
    public String getHypertensionSystolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_hypertension_systolic_mmhg);
    }

    @Override
    public String getHypertensionDiastolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_hypertension_diastolic_mmhg);
    }

    @Override
    public String getHypertensionConditions(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_conditions_or);
    }

    @Override
    public String getPrehypertensitonSystolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_prehypertension_systolic_mmhg);
    }

    @Override
    public String getPrehypertensitonDiastolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_prehypertension_diastolic_mmhg);
    }

    @Override
    public String getPrehypertensionConditions(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_conditions_or);
    }

    @Override
    public String getNormalSystolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_normal_systolic_mmhg);
    }

    @Override
    public String getNormalDiastolic(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_normal_diastolic_mmhg);
    }

    /**
     * Normal joins its two limits with the and string, the other rows with or, in line with the
     * tests in getJncBarType.
     */
    @Override
    public String getNormalConditions(Context context) {
        return context.getResources().getString(R.string.cdl_jnc_table_dialog_conditions_and);
    }

    @Override
    public byte getJncBarType(byte rank, float systolic, float diastolic) {
        // Either value equal to 2047 returns 0 before any band is tested.
        if (systolic == 2047 || diastolic == 2047) {
            return 0;
        }

        if (systolic >= 140 || diastolic >= 90) { /* JNC Hypertension */
            return 1;
        }

        // The limits are inclusive whole numbers, so a fractional value between them falls
        // through: 139.5 over 70 matches no band and returns 0.
        if ((systolic <= 139 && systolic >= 120) || (diastolic <= 89 && diastolic >= 80)) { /* JNC Prehypertension */
            return 2;
        }

        if (systolic < 120 && diastolic < 80) { /* JNC Normal */
            return 3;
        }

        // Reached for such fractional values, like diastolic 89.5 with systolic 100, and for NaN
        // inputs that fail every test.
        return 0;
    }
}
