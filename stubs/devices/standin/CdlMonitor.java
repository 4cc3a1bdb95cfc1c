/*
 * Stands in for the CDL blood-pressure monitor (the cooldevicelibrary's device) on Robolectric's
 * Bluetooth shadows. It offers the device's GATT services (the A&D custom service 233BF000: commands
 * written to 233BF001, notifications on 233BF002; Device Information 0x180A; Blood Pressure 0x1810;
 * Generic Attribute 0x1801), answers each custom command ([len][kind][cmd][data], kind 0 read,
 * 1 write, 2 response), streams cuff pressures during a measurement, indicates the result on
 * 0x2A35, and drops the link after disconnect, unpair, remove-user and mode-change commands.
 * Callbacks come from the monitor's own thread, as from the Bluetooth stack.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * When the app connects, onNewGattConnection slips a Wrapper between Robolectric's GATT shadow and
 * the app's callback, so every descriptor or characteristic write reaches the monitor before the
 * app's own callback runs. The monitor then handles it on its own thread 10 ms later and answers
 * through send or indicate, which call the app's callback directly. Timed work posted through
 * later carries measurementToken, so a stop command, a link drop or a disconnect removes every
 * pending pressure, angle or stored-result packet at once.
 */
public class CdlMonitor {

    public static final UUID CUSTOM_SERVICE = UUID.fromString("233BF000-5A34-1B6D-975C-000D5690ABE4");
    public static final UUID CUSTOM_WRITE = UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4");
    public static final UUID CUSTOM_NOTIFY = UUID.fromString("233BF002-5A34-1B6D-975C-000D5690ABE4");
    private static final UUID DIS = uuid16(0x180A);
    private static final UUID FIRMWARE_REVISION = uuid16(0x2A26);
    private static final UUID SOFTWARE_REVISION = uuid16(0x2A28);
    private static final UUID BPS = uuid16(0x1810);
    private static final UUID BPM = uuid16(0x2A35);
    private static final UUID GATT_SERVICE = uuid16(0x1801);
    private static final UUID SERVICE_CHANGED = uuid16(0x2A05);
    private static final UUID CCCD = uuid16(0x2902);

    private static final int MAX_USERS = 4;

    private final BluetoothDevice device;
    private final HandlerThread thread;
    private final Handler handler;
    private final Object measurementToken = new Object();

    // what the device holds
    public String firmwareRevision = "1.00";
    public String softwareRevision = "1.00";
    public int batteryLevel = 100;
    private final List<String> users = new ArrayList<>();
    private final List<Boolean> oledImages = new ArrayList<>();
    private int currentUser = -1;
    private byte[] deviceSettings = {0, 0, 0, 0};
    private byte[] standaloneSettings = {10, 0};
    private byte unit = 0;
    /** Results the monitor keeps (BPM values), sent again on "send stored data". */
    private final List<byte[]> storedResults = new ArrayList<>();
    private final ByteArrayOutputStream oledImage = new ByteArrayOutputStream();
    /** Cuff pressures (mmHg) streamed during a measurement, then the result. */
    public int[] pressures = {0, 40, 80, 120, 160, 140, 100, 60};
    public int systolic = 120;
    public int diastolic = 80;
    public int pulse = 70;
    /** How many start commands the monitor lets pass unanswered (as if the user was not ready). */
    public int startsToIgnore = 0;

    private final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
    private volatile boolean connected;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private BluetoothGattCharacteristic bpm;
    private boolean firmwareUpdated;

    private CdlMonitor(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        thread = new HandlerThread("CdlMonitor");
        thread.start();
        handler = new Handler(thread.getLooper());
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** A monitor with this name (2nd character 'A' = upper arm, else wrist) and address. */
    public static CdlMonitor create(String name, String address) {
        return new CdlMonitor(name, address);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Every packet the app wrote to the command characteristic, in order. */
    public List<byte[]> written() {
        synchronized (written) {
            return new ArrayList<>(written);
        }
    }

    /** True when the app wrote a packet with this command and kind. */
    public boolean wrote(int kind, int command) {
        for (byte[] p : written()) {
            if (p.length >= 3 && p[1] == (byte) kind && p[2] == (byte) command) {
                return true;
            }
        }
        return false;
    }

    public List<String> users() {
        return new ArrayList<>(users);
    }

    public byte[] oledImage() {
        return oledImage.toByteArray();
    }

    /** Sends an unsolicited notification, e.g. notify(0x46, 0) for low battery. */
    public void notify(int command, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        handler.post(() -> send(packet(1, command, bytes)));
    }

    public void close() {
        thread.quitSafely();
    }

    // ---- connection

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Wrapper());

        BluetoothGattService custom = new BluetoothGattService(CUSTOM_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(CUSTOM_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = withCccd(new BluetoothGattCharacteristic(CUSTOM_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        custom.addCharacteristic(write);
        custom.addCharacteristic(notify);

        BluetoothGattService dis = new BluetoothGattService(DIS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dis.addCharacteristic(readable(FIRMWARE_REVISION, firmwareRevision));
        dis.addCharacteristic(readable(SOFTWARE_REVISION, softwareRevision));

        BluetoothGattService bps = new BluetoothGattService(BPS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bpm = withCccd(new BluetoothGattCharacteristic(BPM, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0));
        bps.addCharacteristic(bpm);

        BluetoothGattService generic = new BluetoothGattService(GATT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serviceChanged = withCccd(
                new BluetoothGattCharacteristic(SERVICE_CHANGED, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0));
        generic.addCharacteristic(serviceChanged);

        for (BluetoothGattService s : new BluetoothGattService[] {custom, dis, bps, generic}) {
            shadow.addDiscoverableService(s);
        }
        shadow.allowCharacteristicNotification(notify);
        shadow.allowCharacteristicNotification(bpm);
        shadow.allowCharacteristicNotification(serviceChanged);
        // The connection is reported 20 ms later on the monitor's thread; connected is set first
        // so that packets sent straight after the callback are not dropped.
        handler.postDelayed(() -> {
            connected = true;
            shadow.notifyConnection(device.getAddress());
        }, 20);
    }

    /** The monitor ends the link (it powers down its radio). */
    private void dropLink() {
        handler.removeCallbacksAndMessages(measurementToken);
        handler.postDelayed(() -> {
            if (connected) {
                connected = false;
                shadowOf(gatt).notifyDisconnection(device.getAddress());
            }
        }, 20);
    }

    private class Wrapper extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                handler.removeCallbacksAndMessages(measurementToken);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // The first CCCD byte is non-zero for notify (01 00) or indicate (02 00) and zero for
            // disable (00 00), so either kind of enable counts as enabled.
            final boolean enabled = d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] != 0;
            final UUID uuid = d.getCharacteristic().getUuid();
            app.onDescriptorWrite(g, d, status);
            handler.postDelayed(() -> onCccd(uuid, enabled), 10);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Copied because the app may set a new value on the same characteristic before the
            // delayed onCommand runs.
            final byte[] value = c.getValue().clone();
            written.add(value);
            app.onCharacteristicWrite(g, c, status);
            handler.postDelayed(() -> onCommand(value), 10);
        }
    }

    private void onCccd(UUID uuid, boolean enabled) {
        if (CUSTOM_NOTIFY.equals(uuid) && enabled) {
            send(packet(1, 0x41, new byte[] {(byte) batteryLevel}));
        } else if (CUSTOM_NOTIFY.equals(uuid) && firmwareUpdated) {
            dropLink();
        } else if (BPM.equals(uuid) && enabled) {
            deviceStatus();
        }
    }

    // ---- commands

    private void onCommand(byte[] p) {
        if (!connected || p.length < 3) {
            return;
        }
        int kind = p[1];
        int command = p[2] & 0xFF;
        byte[] data = Arrays.copyOfRange(p, 3, p.length);
        switch (command) {
            case 0x17: // users index
                // An unknown name gives -1, and the response status then depends on whether
                // MAX_USERS (4) names are already held.
                currentUser = users.indexOf(new String(data));
                if (currentUser >= 0) {
                    respond(0x17, (byte) currentUser, (byte) (oledImages.get(currentUser) ? 1 : 0));
                } else {
                    respond(0x17, (byte) (users.size() >= MAX_USERS ? 0xA1 : 0xE1), (byte) 0);
                }
                break;
            case 0x14: // new user: E1 + key
                users.add(new String(data, 1, data.length - 1));
                oledImages.add(false);
                currentUser = users.size() - 1;
                break;
            case 0x09: // nickname image: header, numbered chunks, end
                if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
                    oledImage.reset();
                } else if (data.length == 1 && (data[0] & 0xFF) == 0xFE) {
                    if (currentUser >= 0) {
                        oledImages.set(currentUser, true);
                    }
                } else if (data.length > 1) {
                    oledImage.write(data, 1, data.length - 1);
                }
                break;
            case 0x06:
                if (kind == 0) respond(0x06, deviceSettings); else deviceSettings = data;
                break;
            case 0x0C:
                if (kind == 0) respond(0x0C, standaloneSettings); else standaloneSettings = data;
                break;
            case 0x11:
                if (kind == 0) respond(0x11, unit); else unit = data[0];
                break;
            case 0x15:
                if (data[0] == 1 && startsToIgnore > 0) {
                    startsToIgnore--;
                } else if (data[0] == 1) {
                    measure();
                } else if (data[0] == 0) {
                    handler.removeCallbacksAndMessages(measurementToken);
                    deviceStatus();
                } else if (data[0] == 0x13) {
                    dropLink();
                }
                break;
            case 0x35:
                if (data[0] == 1) {
                    for (int i = 0; i < 3; i++) {
                        later(30 * (i + 1), () -> send(packet(1, 0x45, acceleration(45))));
                    }
                } else {
                    handler.removeCallbacksAndMessages(measurementToken);
                    deviceStatus();
                }
                break;
            case 0x10: // unpair
                dropLink();
                break;
            case 0x07: // remove user
                if (currentUser >= 0) {
                    users.remove(currentUser);
                    oledImages.remove(currentUser);
                    currentUser = -1;
                }
                dropLink();
                break;
            case 0x0B: // send stored results
                int delay = 50;
                for (byte[] result : new ArrayList<>(storedResults)) {
                    later(delay, () -> indicate(result));
                    delay += 100;
                }
                break;
            case 0x90: // firmware update mode: restarts and advertises again
                dropLink();
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                        .addScanResult(new ScanResult(device, null, -60, 0));
                break;
            case 0x30:
                if (kind == 0 && data[0] == 0x01) {
                    respond(0x30, (byte) 0x01, (byte) 0x00);
                } else if (kind == 0 && data[0] == 0x05) {
                    firmwareUpdated = true;
                    respond(0x30, (byte) 0x05, (byte) 0x00, (byte) 0x00);
                }
                break;
            default: // 0x18 service-changed control, 0x04 time, firmware data
                break;
        }
    }

    /** A measurement: wrist monitors stream their angle first, then the cuff pressure, then the result. */
    private void measure() {
        int t = 30;
        if (device.getName().length() > 1 && Character.toUpperCase(device.getName().charAt(1)) != 'A') {
            for (int i = 0; i < 3; i++, t += 30) {
                later(t, () -> send(packet(1, 0x45, acceleration(30))));
            }
        }
        for (int mmHg : pressures) {
            // Sent little-endian at 20 units per mmHg: 160 mmHg gives 3200 = 0x0C80, sent as 0x80
            // then 0x0C.
            final int raw = mmHg * 20;
            later(t, () -> send(packet(1, 0x44, new byte[] {(byte) raw, (byte) (raw >> 8)})));
            t += 30;
        }
        later(t, () -> {
            byte[] result = bpmValue(systolic, diastolic, pulse, Calendar.getInstance());
            storedResults.add(result);
            indicate(result);
        });
    }

    private static byte[] acceleration(int angle) {
        return new byte[] {0, 0, 0, 0, 0x10, 0, (byte) angle, (byte) (angle >> 8), 0};
    }

    /** Blood Pressure Measurement value: mmHg, time stamp, pulse and status present (SFLOAT exponent 0). */
    public static byte[] bpmValue(int systolic, int diastolic, int pulse, Calendar time) {
        // Integer mean arterial pressure: 120/80 gives (120 + 160) / 3 = 93; each SFLOAT keeps
        // only the low byte with a zero high byte, so values must stay within 0 to 255.
        int map = (systolic + 2 * diastolic) / 3;
        int year = time.get(Calendar.YEAR);
        return new byte[] {0x16,
                (byte) systolic, 0, (byte) diastolic, 0, (byte) map, 0,
                (byte) year, (byte) (year >> 8), (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH), (byte) time.get(Calendar.HOUR_OF_DAY),
                (byte) time.get(Calendar.MINUTE), (byte) time.get(Calendar.SECOND),
                (byte) pulse, 0, 0, 0};
    }

    private void deviceStatus() {
        send(packet(1, 0x20, new byte[] {1, (byte) Math.max(currentUser, 0)}));
    }

    private void later(long delay, Runnable r) {
        // Tagging with measurementToken lets removeCallbacksAndMessages cancel this step along
        // with every other pending measurement or stored-result send.
        handler.postAtTime(r, measurementToken, android.os.SystemClock.uptimeMillis() + delay);
    }

    private static byte[] packet(int kind, int command, byte[] data) {
        byte[] p = new byte[3 + data.length];
        // The length byte counts kind, command and data, so the battery packet becomes {3, 1,
        // 0x41, level}.
        p[0] = (byte) (2 + data.length);
        p[1] = (byte) kind;
        p[2] = (byte) command;
        System.arraycopy(data, 0, p, 3, data.length);
        return p;
    }

    private void respond(int command, byte... data) {
        send(packet(2, command, data));
    }

    private void send(byte[] value) {
        // Packets made after the link is down are dropped silently rather than queued.
        if (!connected) {
            return;
        }
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify, value.clone());
    }

    private void indicate(byte[] value) {
        if (!connected) {
            return;
        }
        bpm.setValue(value);
        app.onCharacteristicChanged(gatt, bpm, value.clone());
    }

    private static BluetoothGattCharacteristic withCccd(BluetoothGattCharacteristic c) {
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
