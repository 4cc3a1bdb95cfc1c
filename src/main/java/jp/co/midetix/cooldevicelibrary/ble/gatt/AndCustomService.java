/*
 * Builds and parses the framed command packets exchanged over a vendor-specific GATT service, plus
 * decoders for the payloads the device returns. Every outgoing packet passes through
 * createAndCommandPacket, which writes a length byte, a kind byte (read, write or response), a
 * command byte and the data. readCharacteristic reverses that frame into a CommandPacketItem. The
 * read...FromCommandData helpers then turn that item's data bytes into the nested value classes,
 * which the matching create...Packet methods serialize again. The only static state is the
 * constants and the characteristic UUID list; the helpers keep no state between calls.
 */
package jp.co.midetix.cooldevicelibrary.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * A&D固有の機能用のGATTサービス
 */
public class AndCustomService extends BaseService {

    /** A&D固有の機能用のサービスUUID */
    public static final UUID ServiceUuid = UUID.fromString("233BF000-5A34-1B6D-975C-000D5690ABE4");

    /** A&D固有の機能用の特性のUUID */
    public static final UUID AndCustomCharacteristic1 = UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4");
    /** A&D固有の機能用の特性のUUID */
    public static final UUID AndCustomCharacteristic2 = UUID.fromString("233BF002-5A34-1B6D-975C-000D5690ABE4");

    /**
     * Filled once by the static initializer below, in declaration order: characteristic 1 first,
     * then characteristic 2.
     */
    public static final List<UUID> CharacteristicsUuidList = new ArrayList<UUID>();
    static {
        CharacteristicsUuidList.add(AndCustomCharacteristic1);
        CharacteristicsUuidList.add(AndCustomCharacteristic2);
    }

    /** デバイスステータス到達ユーザーID通知コマンド */
    public static final byte COMMAND_DEVICE_STATUS = (byte) 0x20;
    public static final byte COMMAND_OPTION_COMMAND_DEVICE_STATUS_TO_VIEW_USER_ID = (byte) 0x01;

    /** 時間設定コマンド */
    public static final byte COMMAND_TIME_SETTING = (byte) 0x04;

    /** 現在の単位設定をリクエストするコマンド */
    public static final byte COMMAND_BLOOD_PRESSURE_UNIT = (byte) 0x11;

    /** USER ID が取れないデバイスに対して、測定結果をviewする .ユーザーIDについて */
    public static final byte COMMAND_OPTION_CONNECTING_USER_INDEX = (byte) 0xFE;

    /** 測定制御コマンド */
    public static final byte COMMAND_MEASUREMENT_CONTROL = 0x15;
    /**
     * The three COMMAND_OPTION_MEASUREMENT_CONTROL values go out as the single data byte of
     * COMMAND_MEASUREMENT_CONTROL, one per create...MeasurementCommandPacket method.
     */
    public static final byte COMMAND_OPTION_MEASUREMENT_CONTROL_STOP = 0;
    public static final byte COMMAND_OPTION_MEASUREMENT_CONTROL_START = 1;
    public static final byte COMMAND_OPTION_MEASUREMENT_CONTROL_DISCONNECT = 0x13;

    /** デバイス設定コマンド */
    public static final byte COMMAND_DEVICE_SETTING_INFO = 0x06;

    /** 現在の圧力値をリクエストするコマンド */
    public static final byte COMMAND_CURRENT_PRESSURE = 0x44;
    /** 現在の加速度センサ値をリクエストするコマンド */
    public static final byte COMMAND_CURRENT_ACCELERATION = 0x45;
    /** 現在のバッテリー情報をリクエストするコマンド */
    public static final byte COMMAND_BATTERY_INFORMATION = 0x41;
    /** 現在の温度情報をリクエストするコマンド */
    public static final byte COMMAND_CURRENT_TEMPERATURE = 0x42;

    /** OLED画像設定コマンド */
    public static final byte COMMAND_OLED_IMAGE_SEND = 0x09;

    /** BLE UNPAIR実行コマンド */
    public static final byte COMMAND_UNPAIR = 0x10;

    /** BLE MODE遷移コマンド */
    public static final byte COMMAND_BLE_MODE_TRANSITION = (byte) 0x90;
    /**
     * Sent as the only data byte by createSetBleModeTransitionPacket.
     */
    public static final byte COMMAND_OPTION_BLE_MODE_TRANSITION_FIRMWARE_UPDATE = 0x10;

    /** Firmwareアップデートコマンド */
    public static final byte COMMAND_FIRMWARE_UPDATE = 0x30;

    /** ユーザーの存在チェック＆ユーザーインデックス条件通知コマンド */
    public static final byte COMMAND_CHECK_USERS_INDEX = (byte) 0x17;
    public static final byte COMMAND_OPTION_CHECK_USERS_INFO_IS_MAX = (byte) 0xA1; // ユーザーインデックスが上限値
    /**
     * Besides naming a check result, this value is the leading data byte that
     * createSetUserInfoPacket puts before the caller's user data.
     */
    public static final byte COMMAND_OPTION_CHECK_USERS_INFO_NOT_FOUND = (byte) 0xE1;   // 存在しない

    /** ユーザ情報設定コマンド */
    public static final byte COMMAND_USER_INFO = 0x14;

    /** 加速度センサのリクエストコマンド */
    public static final byte COMMAND_REQUEST_ACCELERATION = 0x35;
    /**
     * Intended option values for createSetRequestAccelerationPacket, which passes whatever byte it
     * receives without checking it against these.
     */
    public static final byte COMMAND_OPTION_REQUEST_ACCELERATION_OFF = 0;
    public static final byte COMMAND_OPTION_REQUEST_ACCELERATION_ON = 1;

    /** 周辺機器のGATT再編を制御 */
    public static final byte COMMAND_SERVICE_CHANGED_CONTROL = 0x18;

    /** 測定結果を一括送信リクエスト */
    public static final byte COMMAND_REQUEST_SEND_ALL_DATA = 0x0B;
    /**
     * The single data byte of COMMAND_REQUEST_SEND_ALL_DATA chooses between these:
     * createSetRequestSendStoredData uses 0x00 and createSetRequestSendStoredAllData uses 0x01.
     */
    public static final byte COMMAND_OPTION_REQUEST_SEND_ALL_DATA_UNSENT = 0x00;
    public static final byte COMMAND_OPTION_REQUEST_SEND_ALL_DATA_ALL = 0x01;

    /** ユーザー削除リクエスト */
    public static final byte COMMAND_REQUEST_REMOVE_USER = 7;

    /** スタンドアロンモード設定コマンド */
    public static final byte COMMAND_STANDALONE_SETTINGS = 0x0C;


    /** 測定中に異常再検出が問い合わせコマンド */
    public static final byte COMMAND_CURRENT_PRESSURE_MOTION_ERROR = 0x47;

    /** エラー出力コマンド */
    public static final byte COMMAND_DEVICE_ERROR = 0x46;

    /** 動体検出が発生した場合や、カフ圧異常が発生した場合の戻り値 */
    public static final byte COMMAND_CURRENT_PRESSURE_CUFF_ERROR = 0x48;
    public static final byte COMMAND_CURRENT_PRESSURE_MOTION_AND_CUFF_ERROR = 0x49;


    /** 実行出来なかった時にエラーとして帰って来るコマンド */
    public static final byte COMMAND_EXECUTION_ERROR = 0x08;

    /**
     * GATTから受け取った値を、コマンドのデータに変換する
     * @param characteristic 特性
     * @return コマンド。値が不正な場合はnull
     */
    public static CommandPacketItem readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Stays null when the characteristic or its value is null, or the value has fewer than 3
        // bytes, because at least the length, kind and command bytes must be present.
        CommandPacketItem item = null;
        if ((characteristic != null) && (characteristic.getValue() != null) && (characteristic.getValue().length >= 3)) {
            byte[] value = characteristic.getValue();
            // The length byte is read as a signed Java byte. A first byte above 0x7F therefore
            // gives a negative length, which passes the check below and yields an item with no
            // data.
            int length = value[0];
            // The length byte counts the kind byte, the command byte and the data, but not itself,
            // so the payload size is length minus 2.
            int dataLength = length - 2;
            // Rejects frames whose declared payload runs past the received bytes; bytes beyond the
            // declared length are ignored. Example: {0x04, 0x02, 0x44, 0x10, 0x27} gives
            // dataLength 2, and 5 - 3 = 2 bytes are available, so it is accepted.
            if (dataLength > value.length - 3) {
                return null;
            }
            item = new CommandPacketItem();
            item.setLength(length);
            item.setKind(value[1]);
            item.setCommand(value[2]);

            // When dataLength is 0 (length byte 2), data is never set and getData returns null
            // rather than an empty array, so callers must check for null.
            if (dataLength > 0) {
                byte[] data = new byte[dataLength];
                System.arraycopy(value, 3, data, 0, dataLength);
                item.setData(data);
            }
        }
        return item;
    }

    /**
     * A&Dコマンドパケットを作成
     * @param kind 種類
     * @param command コマンド
     * @param data データ
     * @return コマンドパケット
     */
    public static byte[] createAndCommandPacket(byte kind, byte command, byte[] data) {
        // Same length rule as readCharacteristic: kind plus command plus data. The cast below
        // keeps only the low 8 bits, so the payload must fit in one length byte. data must not be
        // null.
        int length = data.length + 2;

        // One extra byte holds the length itself. Example: command 0x15 with data {0x01} as a
        // write gives {0x03, 0x01, 0x15, 0x01}.
        ByteBuffer buffer = ByteBuffer.allocate(1 + length);

        buffer.put((byte) length);
        buffer.put(kind);
        buffer.put(command);
        buffer.put(data);

        // The buffer is allocated to the exact size and fully written, so the backing array is the
        // complete packet with no spare bytes.
        return buffer.array();
    }

    /**
     * A&Dコマンドパケットを作成
     * @param command コマンド
     * @param data データ
     * @return コマンドパケット
     */
    public static byte[] createAndWriteCommandPacket(byte command, byte[] data) {
        // Fixes the kind byte to KIND_WRITE (1); the read variants below use KIND_READ (0).
        return AndCustomService.createAndCommandPacket(CommandPacketItem.KIND_WRITE, command, data);
    }

    /**
     * A&Dコマンドパケットを作成
     * @param command コマンド
     * @return コマンドパケット
     */
    public static byte[] createAndWriteCommandPacket(byte command) {
        // An empty payload produces the minimal 3-byte frame {0x02, 0x01, command}.
        byte[] data = new byte[0];
        return createAndWriteCommandPacket(command, data);
    }

    /**
     * A&Dコマンドパケットを作成
     * @param command コマンド
     * @param data データ
     * @return コマンドパケット
     */
    public static byte[] createAndReadCommandPacket(byte command, byte[] data) {
        return createAndCommandPacket(CommandPacketItem.KIND_READ, command, data);
    }

    /**
     * A&Dコマンドパケットを作成
     * @param command コマンド
     * @return コマンドパケット
     */
    public static byte[] createAndReadCommandPacket(byte command) {
        // Produces {0x02, 0x00, command}, the form used by the parameterless createRead...Packet
        // methods below.
        byte[] data = new byte[0];
        return createAndReadCommandPacket(command, data);
    }

    /**
     * 時間設定コマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createSetCurrentTimeCommandPacket() {
        // Uses the default time zone and locale of the running system, so the device receives
        // local wall-clock time.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // The year is split low byte first (for a year of 0x0ABC: 0xBC, then 0x0A). Calendar.MONTH
        // is zero-based, hence the +1; the remaining fields go out one byte each.
        byte[] data = new byte[] {
                (byte) (year & 0xFF),
                (byte) ((year >> 8) & 0xFF),
                (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH),
                (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE),
                (byte) now.get(Calendar.SECOND)
        };
        // 0x04 equals COMMAND_TIME_SETTING. Seven data bytes give length byte 9 and a 10-byte
        // packet.
        return AndCustomService.createAndWriteCommandPacket((byte) 0x04, data);
    }

    /**
     * 測定開始コマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createStartMeasurementCommandPacket() {
        byte[] data = new byte[] {COMMAND_OPTION_MEASUREMENT_CONTROL_START};
        return AndCustomService.createAndWriteCommandPacket(COMMAND_MEASUREMENT_CONTROL, data);
    }

    /**
     * 測定停止コマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createStopMeasurementCommandPacket() {
        byte[] data = new byte[] {COMMAND_OPTION_MEASUREMENT_CONTROL_STOP};
        return AndCustomService.createAndWriteCommandPacket(COMMAND_MEASUREMENT_CONTROL, data);
    }

    /**
     * 測定切断コマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createDisconnectMeasurementCommandPacket() {
        byte[] data = new byte[] {COMMAND_OPTION_MEASUREMENT_CONTROL_DISCONNECT};
        return AndCustomService.createAndWriteCommandPacket(COMMAND_MEASUREMENT_CONTROL, data);
    }

    /**
     * ユーザ情報設定コマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createSetUserInfoPacket(byte[] data) {
        // The payload is the 0xE1 option byte followed by the caller's bytes. Example: data {a, b}
        // becomes {0x05, 0x01, 0x14, 0xE1, a, b}.
        ByteBuffer userDataBuffer = ByteBuffer.allocate(1 + data.length);
        userDataBuffer.put(COMMAND_OPTION_CHECK_USERS_INFO_NOT_FOUND);
        userDataBuffer.put(data);
        return createAndWriteCommandPacket(AndCustomService.COMMAND_USER_INFO, userDataBuffer.array());
    }

    /**
     * デバイス設定のコマンドパケットを作成
     * @param item デバイス設定
     * @return コマンドパケット
     */
    public static byte[] createSetDeviceSettingsPacket(DeviceSettingsItem item) {
        // The four bytes are the user index, the CPG flag (1 or 0), the low 8 bits of the position
        // angle, and a final byte that carries the enabled flag in bit 0x40 and angle bits 8 to 11
        // in its low nibble.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put((byte) item.getUserIndex());
        buffer.put(item.isCpgEnabled() ? (byte) 1 : (byte) 0);
        buffer.put((byte) (item.getMyPositionAngle() & 0xFF));
        // Only 12 angle bits survive. Example: angle 300 (0x12C) with position enabled writes 0x2C
        // and then 0x40 | 0x01 = 0x41. readDeviceSettingsFromCommandData undoes this packing.
        buffer.put((byte) (((item.isMyPositionEnabled() ? 0x40 : 0) | ((item.getMyPositionAngle() >> 8) & 0x0F))));
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_DEVICE_SETTING_INFO, buffer.array());
    }

    /**
     * スタンドアロン設定のコマンドパケットを作成
     * @param item スタンドアロン設定
     * @return コマンドパケット
     */
    public static byte[] createSetStandaloneSettingsPacket(StandaloneSettingsItem item) {
        // Standalone time first, then display order; readStandaloneSettingsFromCommandData reads
        // them back in the same order.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(item.getStandaloneTime());
        buffer.put(item.getDisplayOrder());
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_STANDALONE_SETTINGS, buffer.array());
    }

    /**
     * 単位設定のコマンドパケットを作成
     * @param item 単位設定
     * @return コマンドパケット
     */
    public static byte[] createSetBloodPressureUnitPacket(BloodPressureUnitSettingsItem item) {
        byte[] data = new byte[] {item.getUnit()};
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_BLOOD_PRESSURE_UNIT, data);
    }

    /**
     * OLED画像のコマンドパケットを作成
     * @param data OLED画像データ
     * @return コマンドパケット
     */
    public static byte[] createSetOledImagePacket(byte[] data) {
        // The whole image goes into one packet, so its size is bounded by the single length byte
        // of the frame.
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_OLED_IMAGE_SEND, data);
    }

    /**
     * BLE MODE遷移のコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createSetBleModeTransitionPacket() {
        byte[] data = new byte[] {AndCustomService.COMMAND_OPTION_BLE_MODE_TRANSITION_FIRMWARE_UPDATE};
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_BLE_MODE_TRANSITION, data);
    }

    /**
     * Firmwareアップデートのコマンドパケットを作成
     * @param data Firmwareアップデートデータ
     * @return コマンドパケット
     */
    public static byte[] createSetFirmwareUpdatePacket(byte[] data) {
        // Like the image packet, the update data is framed as-is in one write packet; any
        // splitting into chunks must happen before this call.
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_FIRMWARE_UPDATE, data);
    }

    /**
     * 加速度センサのリクエストのコマンドパケットを作成
     * @param option オプション
     * @return コマンドパケット
     */
    public static byte[] createSetRequestAccelerationPacket(byte option) {
        byte[] data = new byte[] {option};
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_REQUEST_ACCELERATION, data);
    }

    /**
     * ペアリング解除リクエストコマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createSetRequestUnpair() {
        // Carries no data, so the packet is the 3-byte write frame for COMMAND_UNPAIR.
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_UNPAIR);
    }

    /**
     * ログ一括送信リクエストコマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createSetRequestSendStoredData() {
        byte[] data = new byte[] {AndCustomService.COMMAND_OPTION_REQUEST_SEND_ALL_DATA_UNSENT};
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_REQUEST_SEND_ALL_DATA, data);
    }

    /**
     * ログ一括保存全送信リクエストコマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createSetRequestSendStoredAllData() {
        byte[] data = new byte[] {AndCustomService.COMMAND_OPTION_REQUEST_SEND_ALL_DATA_ALL};
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_REQUEST_SEND_ALL_DATA, data);
    }

    /**
     * ユーザー削除リクエストコマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createSetRequestRemoveUser() {
        // The only data byte is 0xFE (COMMAND_OPTION_CONNECTING_USER_INDEX) rather than an
        // explicit user index.
        byte[] data = new byte[] {AndCustomService.COMMAND_OPTION_CONNECTING_USER_INDEX};
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_REQUEST_REMOVE_USER, data);
    }

    /**
     * GATT再編制御コマンドのコマンドパケットを作成
     * (Android 8.0以下では0x01、それより新しいOSでは0x00を送る)
     * @return コマンドパケット
     */
    public static byte[] createSetServiceChangedControl() {

        byte [] data;
        // VERSION_CODES.O is API level 26, so API 26 and lower send 0x01, and API 27 and above
        // send 0x00.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            data = new byte[] {(byte) 0x01};
        } else {
            data = new byte[] {(byte) 0x00};
        }
        return AndCustomService.createAndWriteCommandPacket(AndCustomService.COMMAND_SERVICE_CHANGED_CONTROL, data);
    }

    /**
     * ユーザーインデックス条件通知コマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createReadUsersIndexCommandPacket(byte[] data) {
        // The one read-kind builder here that also carries caller-supplied data.
        return AndCustomService.createAndReadCommandPacket(AndCustomService.COMMAND_CHECK_USERS_INDEX, data);
    }
    /**
     * デバイス設定コマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createReadDeviceSettingInfoCommandPacket() {
        // The three read requests below carry no data; the device's reply is expected as a frame
        // that readCharacteristic parses and the matching read...FromCommandData decodes.
        return AndCustomService.createAndReadCommandPacket(COMMAND_DEVICE_SETTING_INFO);
    }

    /**
     * スタンドアロン設定コマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createReadStandaloneSettingsCommandPacket() {
        return AndCustomService.createAndReadCommandPacket(COMMAND_STANDALONE_SETTINGS);
    }

    /**
     * 単位設定コマンドのコマンドパケットを作成
     * @return コマンドパケット
     */
    public static byte[] createReadBloodPressureUnitPacket() {
        return AndCustomService.createAndReadCommandPacket(COMMAND_BLOOD_PRESSURE_UNIT);
    }

    /**
     * コマンドデータから圧力値を読み込む
     * @param values データ
     * @return 圧力値
     */
    public static float readPressureValueFromCommandData(byte[] values) {
        // Uses only the last two bytes, whatever the array length, so values needs at least 2
        // bytes or indexing throws.
        byte[] value = new byte[] {
                values[values.length - 2],
                values[values.length - 1],
        };

        int total = 0;
        // Combines the bytes little-endian and unsigned, then divides by 20. Example: trailing
        // bytes 0x10, 0x27 give 0x2710 = 10000, which returns 500.0.
        for (int i = value.length - 1; i >= 0; i--) {
            total += value[i] & 0xFF;
            if (i != 0) {
                total = total << 8;
            }
        }

        return total / 20F;
    }

    /**
     * コマンドデータから加速度センサ値を読み込む
     * @param values データ
     * @return 加速度センサ値
     */
    public static AccelerationValueItem readAccelerationValueFromCommandData(byte[] values) {
        AccelerationValueItem item = new AccelerationValueItem();
        // The low byte is masked to unsigned, but the high byte is sign-extended before the shift,
        // so each pair decodes as a signed 16-bit value. Example: {0x10, 0xFF} gives 0x10 |
        // 0xFFFFFF00 = -240. At least 9 bytes are required.
        item.setAccelerationX((values[0] & 0xFF) | (values[1] << 8));
        item.setAccelerationY((values[2] & 0xFF) | (values[3] << 8));
        item.setAccelerationZ((values[4] & 0xFF) | (values[5] << 8));
        item.setAngle((values[6] & 0xFF) | (values[7] << 8));
        // The ninth byte is stored raw; AccelerationValueItem defines POSITION_ constants for 0x00
        // to 0x02.
        item.setJudgePosition(values[8]);
        return item;
    }

    /**
     * コマンドデータからバッテリー情報を読み込む
     * @param values データ
     * @return バッテリー情報
     */
    public static int readBatteryInformationFromCommandData(byte[] values) {
        // Little-endian unsigned accumulation over the whole array. Example: {0x34, 0x12} gives
        // 0x1234 = 4660. An empty array gives 0, and with more than 4 bytes the highest bytes are
        // shifted out of the int.
        int total = 0;
        for (int i = values.length - 1; i >= 0; i--) {
            total += values[i] & 0xFF;
            if (i != 0) {
                total = total << 8;
            }
        }
        return total;
    }

    /**
     * コマンドデータから現在の体温を読み込む
     * @param values データ
     * @return 体温
     */
    public static int readCurrentTemperatureFromCommandData(byte[] values) {
        // Same little-endian unsigned decoding as the battery reader, with the same behavior on
        // empty or longer-than-4-byte input.
        int total = 0;
        for (int i = values.length - 1; i >= 0; i--) {
            total += values[i] & 0xFF;
            if (i != 0) {
                total = total << 8;
            }
        }
        return total;
    }

    /**
     * コマンドデータからデバイス設定を読み込む
     * @param values データ
     * @return デバイス設定
     */
    public static DeviceSettingsItem readDeviceSettingsFromCommandData(byte[] values) {

        DeviceSettingsItem item = new DeviceSettingsItem();
        // Requires at least 4 bytes. The CPG flag is true only for exactly 0x01; any other value
        // reads as false.
        item.setUserIndex(values[0]);
        item.setCpgEnabled(values[1] == 0x01);
        item.setMyPositionEnabled(((values[3] & 0x40) == 0x40));

        // Rebuilds the 12-bit angle from the low nibble of byte 3 and all of byte 2. Example:
        // bytes 0x2C, 0x41 give enabled = true and angle 0x12C = 300, so the angle range is 0 to
        // 4095.
        int myPositionAngle = (values[3] & 0x0F) << 8;
        myPositionAngle |= values[2] & 0xFF;
        item.setMyPositionAngle(myPositionAngle);
        return item;
    }

    /**
     * コマンドデータからスタンドアロン設定を読み込む
     * @param values データ
     * @return スタンドアロン設定
     */
    public static StandaloneSettingsItem readStandaloneSettingsFromCommandData(byte[] values) {
        StandaloneSettingsItem item = new StandaloneSettingsItem();
        // Requires at least 2 bytes, in the same order that createSetStandaloneSettingsPacket
        // writes them.
        item.setStandaloneTime(values[0]);
        item.setDisplayOrder(values[1]);
        return item;
    }

    /**
     * コマンドデータから単位設定を読み込む
     * @param values データ
     * @return 単位設定
     */
    public static BloodPressureUnitSettingsItem readBloodPressureUnitFromCommandData(byte[] values) {
        BloodPressureUnitSettingsItem item = new BloodPressureUnitSettingsItem();
        // Only the first byte is read; it is compared against the UNIT_ constants by whatever
        // consumes the item.
        item.setUnit(values[0]);
        return item;
    }

    /**
     * コマンドデータからユーザ情報を読み込む
     * @param values データ
     * @return ユーザー情報
     */
    public static UserInformationItem readUserInformationFromCommandData(byte[] values) {

        UserInformationItem item = new UserInformationItem();
        // Requires at least 2 bytes: the user index, then the OLED image flag, which the
        // EXIST_/NON_EXIST_OLED_IMAGE constants name.
        item.setUserIndex(values[0]);
        item.setIsExistOledImage(values[1]);
        return item;
    }

    /**
     * コマンドデータからデバイスエラーを読み込む
     * @param values データ
     * @return デバイスエラー
     */
    public static byte readDeviceErrorFromCommandData(byte[] values) {
        // Returns the raw first byte; the DEVICE_ERROR_STATUS_ constants below name its known
        // values. An empty array throws.
        return values[0];
    }

    /** デバイスエラー LB エラー */
    public static final byte DEVICE_ERROR_STATUS_LB = 0;
    /** デバイスエラー ERR1 エラー */
    public static final byte DEVICE_ERROR_STATUS_ERR1 = 1;
    /** デバイスエラー ERR2 エラー */
    public static final byte DEVICE_ERROR_STATUS_ERR2 = 2;
    /** デバイスエラー ERR3 エラー */
    public static final byte DEVICE_ERROR_STATUS_ERR3 = 3;
    /** デバイスエラー ERRE エラー */
    public static final byte DEVICE_ERROR_STATUS_ERRE = 14;
    /** デバイスエラー ERR10 エラー */
    public static final byte DEVICE_ERROR_STATUS_ERR10 = 16;
    /** Standaloneユーザーがいなかった場合 */
    public static final byte DEVICE_ERROR_STATUS_ERR9 = 9;



    /** コマンドのクラス */
    public static class CommandPacketItem implements Serializable {

        /** データの種類 リード */
        public static final byte KIND_READ = 0;
        /** データの種類 ライト */
        public static final byte KIND_WRITE = 1;
        /** データの種類 レスポンス */
        public static final byte KIND_RESPONSE = 2;

        /** コマンドパケットの長さ */
        private int length;
        /** データの種類 */
        private byte kind;
        /** コマンド */
        private byte command;
        /** データ */
        private byte[] data;

        /**
         * For items from readCharacteristic this is the raw frame length byte, so the payload size
         * is length minus 2.
         */
        public int getLength() {
            return this.length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public byte getKind() {
            return this.kind;
        }

        public void setKind(byte kind) {
            this.kind = kind;
        }

        public byte getCommand() {
            return this.command;
        }

        public void setCommand(byte command) {
            this.command = command;
        }

        /**
         * Null when the parsed frame had no payload bytes.
         */
        public byte[] getData() {
            return this.data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

    }

    /** 加速度センサ値を取り扱うクラス */
    public static class AccelerationValueItem implements Serializable {

        /** 加速度センサポジション 略垂直 */
        public static final byte POSITION_LOW = 0x00;
        /** 加速度センサポジション 略水平 */
        public static final byte POSITION_MIDDLE = 0x01;
        /** 加速度センサポジション その他 */
        public static final byte POSITION_HIGH = 0x02;


        /**
         * The three axes and the angle hold signed 16-bit values as decoded by
         * readAccelerationValueFromCommandData.
         */
        private int accelerationX;
        private int accelerationY;
        private int accelerationZ;
        private int angle;
        private byte judgePosition;

        public int getAccelerationX() {
            return this.accelerationX;
        }

        public void setAccelerationX(int accelerationX) {
            this.accelerationX = accelerationX;
        }

        public int getAccelerationY() {
            return this.accelerationY;
        }

        public void setAccelerationY(int accelerationY) {
            this.accelerationY = accelerationY;
        }

        public int getAccelerationZ() {
            return this.accelerationZ;
        }

        public void setAccelerationZ(int accelerationZ) {
            this.accelerationZ = accelerationZ;
        }

        public int getAngle() {
            return this.angle;
        }

        public void setAngle(int angle) {
            this.angle = angle;
        }

        public byte getJudgePosition() {
            return this.judgePosition;
        }

        public void setJudgePosition(byte judgePosition) {
            this.judgePosition = judgePosition;
        }

    }

    /** デバイス設定を取り扱うクラス */
    public static class DeviceSettingsItem implements Serializable, Cloneable {

        /**
         * Stored as a byte but returned as an int by the getter, so 0xFE reads back as -2.
         * createSetDeviceSettingsPacket casts it back to a byte, which restores the original bits.
         */
        private byte userIndex;
        private boolean cpgEnabled;
        private boolean myPositionEnabled;
        /**
         * Decoding limits this to 12 bits; when encoding, only the low 12 bits are sent.
         */
        private int myPositionAngle;

        /**
         * Object.clone makes a field-by-field copy; every field is primitive, so the copy shares
         * nothing with the original. Because the class implements Cloneable, super.clone does not
         * throw, and the null path is not reached.
         */
        @Override
        public DeviceSettingsItem clone() {

            DeviceSettingsItem item = null;
            try {
                item = (DeviceSettingsItem) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return item;
        }

        public int getUserIndex() {
            return this.userIndex;
        }

        public void setUserIndex(byte userIndex) {
            this.userIndex = userIndex;
        }

        public boolean isCpgEnabled() {
            return this.cpgEnabled;
        }

        public void setCpgEnabled(boolean cpgEnabled) {
            this.cpgEnabled = cpgEnabled;
        }

        public boolean isMyPositionEnabled() {
            return this.myPositionEnabled;
        }

        public void setMyPositionEnabled(boolean myPositionEnabled) {
            this.myPositionEnabled = myPositionEnabled;
        }

        public int getMyPositionAngle() {
            return this.myPositionAngle;
        }

        public void setMyPositionAngle(int myPositionAngle) {
            this.myPositionAngle = myPositionAngle;
        }

    }

    /** スタンドアロン設定 */
    public static class StandaloneSettingsItem implements Serializable, Cloneable {

        /** 識別順 登録順 */
        public static final byte ORDER_REGISTRATION = 0x00;
        /** 識別順 使用順 */
        public static final byte ORDER_USE = 0x01;
        /** 識別順 累積値順 */
        public static final byte ORDER_ACCUMULATED = 0x02;


        private byte standaloneTime;
        private byte displayOrder;

        /**
         * Field-by-field copy of two primitive bytes. The Cloneable declaration keeps super.clone
         * from throwing, so this returns a non-null copy.
         */
        @Override
        public StandaloneSettingsItem clone() {

            StandaloneSettingsItem item = null;
            try {
                item = (StandaloneSettingsItem) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return item;
        }

        public byte getStandaloneTime() {
            return this.standaloneTime;
        }

        public void setStandaloneTime(byte standaloneTime) {
            this.standaloneTime = standaloneTime;
        }

        public byte getDisplayOrder() {
            return this.displayOrder;
        }

        public void setDisplayOrder(byte displayOrder) {
            this.displayOrder = displayOrder;
        }

    }

    /** 単位設定 */
    public static class BloodPressureUnitSettingsItem implements Serializable, Cloneable {

        /** 単位設定 mmHg */
        public static final byte UNIT_MMHG = 0x00;
        /** 単位設定 kPa */
        public static final byte UNIT_KPA = 0x01;
        /** 単位設定 mmHg固定 */
        public static final byte UNIT_MMHG_FIX = 0x05;

        private byte unit;

        /**
         * Copies the single unit byte through Object.clone; implementing Cloneable keeps the catch
         * branch from running.
         */
        @Override
        public BloodPressureUnitSettingsItem clone() {

            BloodPressureUnitSettingsItem item = null;
            try {
                item = (BloodPressureUnitSettingsItem) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return item;
        }

        public byte getUnit() {
            return this.unit;
        }

        public void setUnit(byte unit) {
            this.unit = unit;
        }

    }

    /** ユーザーインデックス条件 */
    public static class UserInformationItem {

        /** OLED登録有り */
        public static final byte EXIST_OLED_IMAGE = 0x01;
        /** OLED画像なし */
        public static final byte NON_EXIST_OLED_IMAGE = 0x00;


        private byte userIndex;
        /**
         * Holds the raw second byte of the user information payload, normally EXIST_OLED_IMAGE or
         * NON_EXIST_OLED_IMAGE.
         */
        private byte isExistOledImage;

        public byte getUserIndex() {
            return this.userIndex;
        }

        public void setUserIndex(byte userIndex) {
            this.userIndex = userIndex;
        }

        public byte getIsExistOledImage() {
            return this.isExistOledImage;
        }

        public void setIsExistOledImage(byte isExistOledImage) {
            this.isExistOledImage = isExistOledImage;
        }

    }

}
