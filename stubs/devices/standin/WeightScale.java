/*
 * Stand-in for the weight scale (test side, on Robolectric's Bluetooth shadows): advertises the
 * weight scale service, exposes the maker's custom service (command characteristic, written with
 * the acceleration-of-gravity command 03 01 13 xx) and the weight measurement it indicates in the
 * format the app parses.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class WeightScale extends AppBleDevice {

    static final UUID CUSTOM_SERVICE = UUID.fromString("233bf000-5a34-1b6d-975c-000d5690abe4");
    static final UUID CUSTOM_COMMAND = UUID.fromString("233bf001-5a34-1b6d-975c-000d5690abe4");
    static final UUID WEIGHT_SERVICE = sig(0x181D);
    static final UUID WEIGHT_MEASUREMENT = sig(0x2A9D);

    private boolean refuseWrites;

    public WeightScale(String address, String name) {
        super(address, name, 0x181D);
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService custom = new BluetoothGattService(CUSTOM_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        custom.addCharacteristic(characteristic(CUSTOM_COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE));
        BluetoothGattService weight = new BluetoothGattService(WEIGHT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        weight.addCharacteristic(characteristic(WEIGHT_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE));
        return Arrays.asList(custom, weight);
    }

    /** From now on the scale refuses (true) or takes (false) the app's writes. */
    public void refuseWrites(boolean refuse) {
        refuseWrites = refuse;
        if (getGatt() != null) {
            prepare(getGatt());
        }
    }

    @Override
    protected void prepare(BluetoothGatt newGatt) {
        shadowOf(newGatt).setWriteCharacteristicResult(refuseWrites ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
    }

    /** The scale sends a weight measurement. */
    public void measure(byte[] packet) {
        notify(WEIGHT_SERVICE, WEIGHT_MEASUREMENT, packet);
    }
}
