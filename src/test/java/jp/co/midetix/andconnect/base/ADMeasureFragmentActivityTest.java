/*
 * Checks ADMeasureFragmentActivity.getPeriodKey, which turns a year-month-day date into the key of
 * its period; as the assertions show, codes 101, 102 and 103 ask for day, week and month keys.
 */
package jp.co.midetix.andconnect.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The periods the measurement screens page through: day, week from Sunday, month. */
public class ADMeasureFragmentActivityTest {

    @Test
    public void weeksStartOnSundayAcrossMonthsAndYears() {
        // A week's key is its Sunday. The 14th maps back to the 8th, the 15th is itself a Sunday,
        // and the last two cases cross a month and a year.
        assertEquals("2026-11-08", ADMeasureFragmentActivity.getPeriodKey("2026-11-14", 102));
        assertEquals("2026-11-15", ADMeasureFragmentActivity.getPeriodKey("2026-11-15", 102));
        assertEquals("2026-11-29", ADMeasureFragmentActivity.getPeriodKey("2026-12-02", 102));
        assertEquals("2025-12-28", ADMeasureFragmentActivity.getPeriodKey("2026-01-01", 102));
    }

    @Test
    public void daysAndMonthsKeepTheirDateParts() {
        // Day keys are zero-padded, so 2-9 becomes 02-09.
        assertEquals("2026-02-09", ADMeasureFragmentActivity.getPeriodKey("2026-2-9", 101));
        assertEquals("2026-02", ADMeasureFragmentActivity.getPeriodKey("2026-02-28", 103));
        // keys of different months sort in time order
        assertEquals(-1, Integer.signum(ADMeasureFragmentActivity.getPeriodKey("2026-09-30", 103)
                .compareTo(ADMeasureFragmentActivity.getPeriodKey("2026-10-01", 103))));
    }

    @Test
    public void anUnreadableDateHasNoPeriod() {
        // Null, slashes and non-digit parts all give null rather than an exception.
        assertNull(ADMeasureFragmentActivity.getPeriodKey(null, 102));
        assertNull(ADMeasureFragmentActivity.getPeriodKey("2026/11/14", 101));
        assertNull(ADMeasureFragmentActivity.getPeriodKey("2026-11-xx", 103));
    }
}
