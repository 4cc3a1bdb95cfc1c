/*
 * Checks that the AHA classification gives the same band whether a reading is in kPa or mmHg, and
 * that settings choices convert between list indices and device values. The first argument of
 * getAhaBarType picks the unit: 0 for mmHg, 1 for kPa.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.AhaBaseTableItem;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.AhaKpaTageItem;
import jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog.AhaMmhgTableItem;
import jp.co.midetix.cooldevicelibrary.app.fragment.settings.maintenance.MaintenanceItem;
import jp.co.midetix.cooldevicelibrary.app.fragment.settings.standard.StandardItem;
import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;

/** The AHA bands agree in kPa and mmHg; the settings lists route by item id and map choices to device values. */
@RunWith(RobolectricTestRunner.class)
public class ClassificationAndSettingsRulesTest {

    @Test
    public void kpaBandsMatchTheMmhgBandsOfTheSameReading() {
        AhaKpaTageItem kpa = new AhaKpaTageItem();
        AhaMmhgTableItem mmhg = new AhaMmhgTableItem();
        // mmHg reading and the monitor's kPa value for it (one decimal).
        float[][] readings = {{115, 75, 15.3f, 10.0f}, {125, 75, 16.7f, 10.0f}, {120, 80, 16.0f, 10.7f},
                {135, 85, 18.0f, 11.3f}, {140, 85, 18.7f, 11.3f}, {150, 95, 20.0f, 12.7f}, {185, 100, 24.7f, 13.3f},
                {150, 120, 20.0f, 16.0f}, {119, 79, 15.9f, 10.5f}};
        // Each kPa pair is the mmHg pair × 0.1333 rounded to one decimal: 120/80 → 16.0/10.7, and
        // 185/100 → 24.7/13.3. The rows sit on and around the band limits.
        for (float[] r : readings) {
            assertEquals(r[0] + "/" + r[1], mmhg.getAhaBarType((byte) 0, r[0], r[1]), kpa.getAhaBarType((byte) 1, r[2], r[3]));
        }
        // 119/79 mmHg (15.9/10.5 kPa) lies just below 120/80 and is normal. A systolic of 2047,
        // the NaN value BloodPressureService returns, gives the default bar.
        assertEquals(AhaBaseTableItem.TYPE_AHA_BAR_NORMAL, kpa.getAhaBarType((byte) 1, 15.9f, 10.5f));
        assertEquals(AhaBaseTableItem.TYPE_AHA_BAR_DEFAULT, kpa.getAhaBarType((byte) 1, 2047, 10.5f));
    }

    @Test
    public void choicesMapToTheDeviceValuesAndBack() {
        // UNIT_KPA and UNIT_MMHG_FIX both map to list positions, and index 1 maps back to
        // UNIT_KPA.
        assertEquals(1, StandardItem.Unit.getUnitIndexFromValue(AndCustomService.BloodPressureUnitSettingsItem.UNIT_KPA));
        assertEquals(0, StandardItem.Unit.getUnitIndexFromValue(AndCustomService.BloodPressureUnitSettingsItem.UNIT_MMHG_FIX));
        assertEquals(AndCustomService.BloodPressureUnitSettingsItem.UNIT_KPA, StandardItem.Unit.getUnitValueFromIndex(1));
        // Index → value → index round-trips for the four start times and the three display orders.
        for (int i = 0; i < 4; i++) {
            assertEquals(i, StandardItem.StartTime.getStartTimeIndexFromValue(StandardItem.StartTime.getStartTimeValueFromIndex(i)));
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(i, MaintenanceItem.DisplayOrder.getOrderIndexFromValue(MaintenanceItem.DisplayOrder.getOrderFromIndex(i)));
        }
        assertEquals(AndCustomService.StandaloneSettingsItem.ORDER_ACCUMULATED, MaintenanceItem.DisplayOrder.getOrderFromIndex(2));
    }
}
