/*
 * Stand-in for a Bluetooth LE device of the app side (weight scale, BP machine), on Robolectric's
 * Bluetooth shadows: it advertises its services, accepts pairing and the GATT connection, exposes
 * its services, and sends notifications/indications. WeightScale and BpMachine add their services
 * and packets the app's code reads and writes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AppBleDevice {

    /** Client characteristic configuration descriptor */
    static final UUID CCCD = sig(0x2902);

    protected final BluetoothDevice device;
    private final String name;
    private final int advertisedService;
    private BluetoothGatt gatt;

    protected AppBleDevice(String address, String name, int advertisedService) {
        this.name = name;
        this.advertisedService = advertisedService;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The phone's Bluetooth is on. */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The services this device exposes on a new connection. */
    protected abstract List<BluetoothGattService> services();

    /**
     * Advertises: flags, the 16-bit service UUID and the name. A scan started later finds it; a
     * running scan whose filters match gets it now.
     */
    public void advertise() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) advertisedService, (byte) (advertisedService >> 8)}, 0, 7);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ad.write(nameBytes.length + 1);
        ad.write(0x09);
        ad.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters() == null ? new ArrayList<ScanFilter>() : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    /** The user confirms the system's pairing request: the bond state broadcast. */
    public void confirmPairing(Context context) {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        context.sendBroadcast(intent);
    }

    /** A new connection: expose the services and accept it (the callback comes on the main looper). */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        prepare(newGatt);
        for (BluetoothGattService service : services()) {
            shadowOf(newGatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    /** Called for each new connection before it is accepted. */
    protected void prepare(BluetoothGatt newGatt) {
    }

    /** The app's connection to this device, or null. */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** The bytes the app last wrote to this device. */
    public byte[] lastWritten() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Sends a notification/indication of a characteristic the app connected to. */
    protected void notify(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic target = gatt.getService(service).getCharacteristic(characteristic);
        target.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, target);
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    static UUID sig(int value) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", value));
    }
}
