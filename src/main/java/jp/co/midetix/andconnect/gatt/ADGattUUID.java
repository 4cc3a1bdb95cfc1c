package jp.co.midetix.andconnect.gatt;

import java.util.UUID;

/**
 * The GATT UUIDs the app's devices use.
 */
public class ADGattUUID {

    /** The maker's custom service (commands in [length][kind][command][data] packets) */
    public static final UUID AndCustomService = UUID.fromString("233bf000-5a34-1b6d-975c-000d5690abe4");
    /** Its command characteristic: the acceleration of gravity is written here */
    public static final UUID AndCustomCharacteristic = UUID.fromString("233bf001-5a34-1b6d-975c-000d5690abe4");

    /** Weight scale service */
    public static final UUID WeightScaleService = fromShortValue(0x181D);
    /** Weight measurement (indicated; read by AndCustomWeightScaleMeasurement) */
    public static final UUID WeightScaleMeasurement = fromShortValue(0x2A9D);

    /** Blood pressure service */
    public static final UUID BloodPressureService = fromShortValue(0x1810);

    /** Client characteristic configuration descriptor */
    public static final UUID ClientCharacteristicConfiguration = fromShortValue(0x2902);

    /** A 16-bit SIG number as a full UUID */
    public static UUID fromShortValue(int value) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", value));
    }
}
