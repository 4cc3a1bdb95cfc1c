/*
 * Stand-in for the BP machine (test side, on Robolectric's Bluetooth shadows): advertises the
 * blood pressure service, exposes the BP measurement (indicated), the BP feature and
 * command characteristics (writable) and the device information service (readable strings).
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BpMachine extends AppBleDevice {

    static final UUID BP_SERVICE = sig(0x1810);
    static final UUID BP_MEASUREMENT = sig(0x2A35);
    static final UUID BP_FEATURE = sig(0x2A49);
    static final UUID COMMAND = UUID.fromString("233bf001-5a34-1b6d-975c-000d5690abe4");
    static final UUID DEVICE_INFO = sig(0x180A);
    static final UUID MODEL_NUMBER = sig(0x2A24);

    private final String model;

    public BpMachine(String address, String name, String model) {
        super(address, name, 0x1810);
        this.model = model;
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService bp = new BluetoothGattService(BP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bp.addCharacteristic(characteristic(BP_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE));
        bp.addCharacteristic(characteristic(BP_FEATURE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        bp.addCharacteristic(characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE));
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic modelNumber = characteristic(MODEL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ);
        modelNumber.setValue(model);
        info.addCharacteristic(modelNumber);
        return Arrays.asList(bp, info);
    }

    /** The machine indicates a reading. */
    public void measure(byte[] packet) {
        notify(BP_SERVICE, BP_MEASUREMENT, packet);
    }
}
