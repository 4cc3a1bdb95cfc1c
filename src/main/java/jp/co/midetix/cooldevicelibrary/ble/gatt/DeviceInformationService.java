package jp.co.midetix.cooldevicelibrary.ble.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Device Information Service (0x180A).
 */
public class DeviceInformationService extends BaseService {

    public static final UUID ServiceUuid = uuid16(0x180A);

    /** Firmware Revision String: BLE側ファームウェアのバージョン */
    public static final UUID FirmwareRevisionString = uuid16(0x2A26);
    /** Software Revision String: ホスト側ファームウェアのバージョン */
    public static final UUID SoftwareRevisionString = uuid16(0x2A28);
}
