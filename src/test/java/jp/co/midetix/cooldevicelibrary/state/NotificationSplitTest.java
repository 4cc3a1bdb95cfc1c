/*
 * Checks how StateMachine.onReceivedAndNotification turns one custom notification into at most one
 * event. Recorder overrides each event handler to append a name, and split builds a characteristic
 * from the given bytes, clears the log, feeds it in and returns the names joined or "none". In
 * every packet that yields an event, the first byte equals the number of bytes after it, the
 * second is 0x01 and the third selects the command.
 */
package jp.co.midetix.cooldevicelibrary.state;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.midetix.cooldevicelibrary.ble.gatt.AndCustomService;

/** How onReceivedAndNotification splits the custom notifications into events. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSplitTest {

    /** Records the event each notification becomes instead of posting it. */
    private static class Recorder extends StateMachine {
        final List<String> events = new ArrayList<>();

        Recorder() {
            super(null);
        }

        @Override protected void onReceivedBatteryLevelEvent(Object obj) { events.add("battery"); }
        @Override protected void onReceivedTemperatureEvent(Object obj) { events.add("temperature"); }
        @Override protected void onReceivedDeviceStatusEvent(Object obj) { events.add("status"); }
        @Override protected void onReceivedAccelerationEvent(Object obj) { events.add("acceleration"); }
        @Override protected void onReceivedPressureEvent(Object obj) { events.add("pressure"); }
        @Override protected void onReceivedPressureMotionErrorEvent(Object obj) { events.add("motion"); }
        @Override protected void onReceivedPressureCuffErrorEvent(Object obj) { events.add("cuff"); }
        @Override protected void onReceivedPressureMotionAndCuffErrorEvent(Object obj) { events.add("motion+cuff"); }
        @Override public void onReceivedErrorLbEvent(Object obj) { events.add("lb"); }
        @Override public void onReceivedErrorMeasurementEvent(Object obj) { events.add("measurement"); }
        @Override public void onReceivedErrorInternalEvent(Object obj) { events.add("internal"); }

        String split(int... bytes) {
            byte[] value = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                value[i] = (byte) bytes[i];
            }
            // The characteristic carries the custom UUID, with properties and permissions both 0.
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(AndCustomService.AndCustomCharacteristic2, 0, 0);
            c.setValue(value);
            // The log is cleared on each call, so each assertion sees only the events of its own
            // packet.
            events.clear();
            onReceivedAndNotification(c);
            return events.isEmpty() ? "none" : String.join(",", events);
        }
    }

    private final Recorder machine = new Recorder();

    @After
    public void tearDown() {
        // Each test's machine is quit once the test ends.
        machine.quit();
    }

    @Test
    public void commandsBecomeTheirEvents() {
        // Battery, temperature, acceleration, pressure and the three pressure-error kinds each
        // come from their own command byte. 0x08 gives the internal error, and 0x02 in the second
        // byte gives nothing.
        assertEquals("battery", machine.split(0x03, 0x01, 0x41, 0x64));
        assertEquals("temperature", machine.split(0x03, 0x01, 0x42, 0x24));
        assertEquals("acceleration", machine.split(0x0B, 0x01, 0x45, 0, 0, 0, 0, 0x10, 0, 30, 0, 0));
        assertEquals("pressure", machine.split(0x04, 0x01, 0x44, 0x2C, 0x01));
        assertEquals("motion", machine.split(0x04, 0x01, 0x47, 0x2C, 0x01));
        assertEquals("cuff", machine.split(0x04, 0x01, 0x48, 0x2C, 0x01));
        assertEquals("motion+cuff", machine.split(0x04, 0x01, 0x49, 0x2C, 0x01));
        assertEquals("internal", machine.split(0x03, 0x01, 0x08, 0x15));
        assertEquals("none", machine.split(0x03, 0x02, 0x30, 0x01));
    }

    @Test
    public void deviceStatusOnlyWhenItsFirstByteIsOne() {
        // Command 0x20 raises the status event only when the byte after it is 1.
        assertEquals("status", machine.split(0x04, 0x01, 0x20, 0x01, 0x00));
        assertEquals("none", machine.split(0x04, 0x01, 0x20, 0x00, 0x00));
    }

    @Test
    public void deviceErrorsSplitByTheirId() {
        // For command 0x46 the next byte is the error id: 0 is low battery, 1 and 3 are
        // measurement errors, and 9, 14 and 16 are internal. Id 5 maps to nothing.
        assertEquals("lb", machine.split(0x03, 0x01, 0x46, 0));
        assertEquals("measurement", machine.split(0x03, 0x01, 0x46, 1));
        assertEquals("measurement", machine.split(0x03, 0x01, 0x46, 3));
        assertEquals("internal", machine.split(0x03, 0x01, 0x46, 9));
        assertEquals("internal", machine.split(0x03, 0x01, 0x46, 14));
        assertEquals("internal", machine.split(0x03, 0x01, 0x46, 16));
        assertEquals("none", machine.split(0x03, 0x01, 0x46, 5));
    }

    @Test
    public void shortPacketsAreDropped() {
        // Packets shorter than their first byte claims, or too short for their command, raise
        // nothing. The last one declares 5 bytes but carries 3, which cuts the pressure value.
        assertEquals("none", machine.split(0x02, 0x01));
        assertEquals("none", machine.split(0x02, 0x01, 0x46));
        assertEquals("none", machine.split(0x02, 0x01, 0x20));
        assertEquals("none", machine.split(0x05, 0x01, 0x44, 0x2C));
    }
}
