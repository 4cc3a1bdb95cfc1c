package jp.co.midetix.cooldevicelibrary.ble.gatt;

import java.util.UUID;

/**
 * GATTサービスの基底クラス. 各サービスは ServiceUuid と特性のUUIDを持つ.
 */
public class BaseService {

    /** Client Characteristic Configuration (0x2902) */
    public static final UUID ClientCharacteristicConfiguration = uuid16(0x2902);

    public BaseService() {
    }

    /** Bluetooth SIG の16ビットUUIDを128ビットにする. */
    protected static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
