/*
 * Tests SALBLEService43_BPmachine against a BpMachine object answering on the address the service
 * connects to, checking what the service broadcasts and writes. The @Before step turns Bluetooth
 * on and creates the machine. It then starts the service, connects it, and idles the main looper
 * so the connection callbacks have run before a test acts. Readings are seen as "BP" broadcasts
 * recorded by the shadow application, and commands as the last bytes the machine received.
 */
package jp.co.midetix.andconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.AppBleDevice;
import standin.BpMachine;

/** Rules of the BP machine service: the reading packet parsed, commands. */
@RunWith(RobolectricTestRunner.class)
public class BpMachineServiceTest {

    private BpMachine machine;
    private SALBLEService43_BPmachine service;

    @Before
    public void connect() {
        AppBleDevice.bluetoothOn();
        machine = new BpMachine("00:11:22:33:44:99", "BP-02", "BP-MODEL-2");
        service = Robolectric.setupService(SALBLEService43_BPmachine.class);
        service.connectToDevice("00:11:22:33:44:99");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The application's recorded broadcasts, filtered to action "BP". The record grows over a
     * test, so index 0 is the first reading the service broadcast.
     */
    private static List<Intent> bpBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "BP".equals(intent.getAction())).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void aReadingBecomesTheBpBroadcastAndAShortPacketIsIgnored() {
        // 12 bytes: no pulse yet
        machine.measure(new byte[] {0x02, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, (byte) 0xE8, 0x07, 5, 4, 10});
        // Nothing is broadcast for the short packet, so the single broadcast checked next comes
        // from the full one.
        assertEquals(0, bpBroadcasts().size());

        machine.measure(new byte[] {0x06, (byte) 0x8C, 0x00, 0x5A, 0x00, 0x64, 0x00, (byte) 0xE9, 0x07, 12, 31, 7, 5, 0, 0x3C, 0x00});
        // The full packet gives one broadcast whose extras are all strings: the date as yyyy-MM-dd
        // and the time as zero-padded HH:mm.
        Intent reading = bpBroadcasts().get(0);
        assertEquals("140", reading.getStringExtra("sys"));
        assertEquals("90", reading.getStringExtra("dia"));
        assertEquals("60", reading.getStringExtra("pul"));
        assertEquals("2025-12-31", reading.getStringExtra("date"));
        assertEquals("07:05", reading.getStringExtra("time"));
    }

    @Test
    public void aCommandCarriesItsValue() {
        // The call returns 0, and the machine receives exactly one byte equal to the command
        // value.
        assertEquals(0, service.sendCommandToDevice(0xC1));
        assertArrayEquals(new byte[] {(byte) 0xC1}, machine.lastWritten());
    }

    @Test
    public void unbindingBeforeAConnectionDoesNotCrash() {
        SALBLEService43_BPmachine unconnected = Robolectric.setupService(SALBLEService43_BPmachine.class);
        // A service that never connected returns false from onUnbind without throwing.
        assertEquals(false, unconnected.onUnbind(new Intent()));
    }
}
