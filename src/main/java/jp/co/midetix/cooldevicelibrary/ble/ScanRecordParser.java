/*
 * Splits a raw BLE advertising payload into its length-type-data structures and stores each
 * structure's data bytes in a ScanRecordItem field chosen by the type byte. parseString walks the
 * array once and logs each structure as hex through getLittleEndiannessString, which builds its
 * text with intToHex2. Types it does not match land in the unknown field, and when a type appears
 * twice its field keeps the later data. ScanRecordItem is a plain holder whose getters hand out
 * the stored arrays.
 */
package jp.co.midetix.cooldevicelibrary.ble;

import android.util.Log;

import java.util.Arrays;

/**
 * ScanRecord をパースするクラス.
 */
public class ScanRecordParser {

    /**
     * Advertising data type codes. parseString compares against only part of this list, and every
     * other code, listed here or not, is stored as unknown.
     */
    private static final byte AD_TYPE_FLAGS = (byte)0x01;
    private static final byte AD_TYPE_16BIT_SERVICE_UUIDS_VARIABLE = (byte)0x02;
    private static final byte AD_TYPE_16BIT_SERVICE_UUIDS = (byte)0x03;
    private static final byte AD_TYPE_32BIT_SERVICE_UUIDS_VARIABLE = (byte)0x04;
    private static final byte AD_TYPE_32BIT_SERVICE_UUIDS = (byte)0x05;
    private static final byte AD_TYPE_128BIT_SERVICE_UUIDS_VARIABLE = (byte)0x06;
    private static final byte AD_TYPE_128BIT_SERVICE_UUIDS = (byte)0x07;
    private static final byte AD_TYPE_SHORTENED_LOCAL_NAME = (byte)0x08;
    private static final byte AD_TYPE_COMPLETE_LOCAL_NAME = (byte)0x09;
    private static final byte AD_TYPE_TX_POWER_LEVEL = (byte)0x0a;
    private static final byte AD_TYPE_CLASS_OF_DEVICE = (byte)0x0D;
    private static final byte AD_TYPE_SIMPLE_PAIRRING_HASH_C = (byte)0x0E;
    private static final byte AD_TYPE_SIMPLE_PAIRRING_RANDOMIZER_R = (byte)0x0F;
    private static final byte AD_TYPE_DEVICE_ID = (byte)0x10;
    private static final byte AD_TYPE_SECURITY_MANAGER_OUT_OF_BAND_FLAGS = (byte)0x11;
    private static final byte AD_TYPE_SLAVE_CONNECTION_INTERVAL_RANGE = (byte)0x12;
    private static final byte AD_TYPE_16BIT_SERVICE_SOLICITATION_UUIDS = (byte)0x14;
    private static final byte AD_TYPE_128BIT_SERVICE_SOLICITATION_UUIDS = (byte)0x15;
    private static final byte AD_TYPE_SERVICE_DATA = (byte)0x16;
    private static final byte AD_TYPE_PUBLIC_TARGET_ADRESS = (byte)0x17;
    private static final byte AD_TYPE_RANDOM_TARGET_ADRESS = (byte)0x18;
    private static final byte AD_TYPE_APPEARANCE = (byte)0x19;
    private static final byte AD_TYPE_ADVERTISING_INTERVAL = (byte)0x1A;
    private static final byte AD_TYPE_LE_BLUETOOTH_DEVICE_ADDRESS = (byte)0x1B;
    private static final byte AD_TYPE_LE_ROLE = (byte)0x1C;
    private static final byte AD_TYPE_SIMPLE_PAIRRING_HASH_C_256 = (byte)0x1D;
    private static final byte AD_TYPE_SIMPLE_PAIRRING_RANDOMIZER_R_256 = (byte)0x1E;
    private static final byte AD_TYPE_32BIT_SERVICE_SOLICITATION_UUIDS = (byte)0x1F;
    private static final byte AD_TYPE_SERVICE_DATA_32BIT_UUID = (byte)0x20;
    private static final byte AD_TYPE_SERVICE_DATA_128BIT_UUID = (byte)0x21;
    private static final byte AD_TYPE_LE_SECURE_CONNECTIONS_CONFIRMATION_VALUE = (byte)0x22;
    private static final byte AD_TYPE_LE_SECURE_CONNECTIONS_RANDOM_VALUE = (byte)0x23;
    private static final byte AD_TYPE_3D_INFORMATION_DATA = (byte)0x3D;
    private static final byte AD_TYPE_MANUFACTURER_SPECIFIC_DATA = (byte)0xFF;

    /**
     * ScanRecordのバイト配列からScanRecordItemを生成します.
     * @param data ScanRecord.
     * @return ScanRecordItem.
     */
    public static ScanRecordItem parseString(byte[] data) {
        // A new item is made for each call; fields whose type does not occur stay null.
        ScanRecordItem item = new ScanRecordItem();

        // Each pass reads one structure: a length byte, then length bytes made of one type byte
        // and length - 1 data bytes. The i += length below, together with the loop's own i++,
        // steps to the next length byte: for {0x02, 0x01, 0x06, ...}, i goes from 0 to 3.
        for (int i = 0; i < data.length; i++) { // すべてのレコードを取得します.
            // The length byte is signed, so values 0x80 and above read as negative. Like 0, they
            // are skipped one byte at a time, which is how trailing zero bytes are passed over.
            int length = data[i];
            if (length > 0) {
                // The record holds the type byte plus the data; if it would run past the end of
                // data, Arrays.copyOfRange fills the missing bytes with zeros instead of throwing.
                byte[] record = Arrays.copyOfRange(data, i + 1, i + 1 + length);

                // 1バイト目がタイプになります.
                if (record[0] == AD_TYPE_FLAGS) {
                    // Copying indexes 1..length-1 of the record drops the type byte, so each
                    // stored array has length - 1 bytes; for record {0x01, 0x06}, flags becomes
                    // {0x06} and the log shows 06.
                    Log.i("ScanRecord", "flag: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.flags = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_16BIT_SERVICE_UUIDS_VARIABLE) {
                    Log.i("ScanRecord", "serviceUuid16bitVariable: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.serviceUuid16bitVariable = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_16BIT_SERVICE_UUIDS) {
                    Log.i("ScanRecord", "serviceUuid16bit: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.serviceUuid16bit = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_32BIT_SERVICE_UUIDS_VARIABLE) {
                    Log.i("ScanRecord", "serviceUuid32bitVariable: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.serviceUuid32bitVariable = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_32BIT_SERVICE_UUIDS) {
                    Log.i("ScanRecord", "serviceUuid32bit: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.serviceUuid32bit = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_128BIT_SERVICE_UUIDS_VARIABLE) {
                    Log.i("ScanRecord", "serviceUuid128bitVariable: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.serviceUuid128bitVariable = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_128BIT_SERVICE_UUIDS) {
                    Log.i("ScanRecord", "serviceUuid128bit: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.serviceUuid128bit = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_SHORTENED_LOCAL_NAME) {
                    Log.i("ScanRecord", "shortenedLocalName: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.shortenedLocalName = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_COMPLETE_LOCAL_NAME) {
                    Log.i("ScanRecord", "completeLocalName: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.completeLocalName = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_TX_POWER_LEVEL) {
                    Log.i("ScanRecord", "txPowerLevel: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.txPowerLevel = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_MANUFACTURER_SPECIFIC_DATA) {
                    Log.i("ScanRecord", "manufacturerSpecificData: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.manufacturerSpecificData = Arrays.copyOfRange(record, 1, length);
                }
                else if (record[0] == AD_TYPE_APPEARANCE) {
                    Log.i("ScanRecord", "appearance: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.appearance = Arrays.copyOfRange(record, 1, length);
                }
                else {
                    // Any unmatched type goes here, so when there are several such structures only
                    // the last one's data remains.
                    Log.i("ScanRecord", "unknown: " + getLittleEndiannessString(Arrays.copyOfRange(record, 1, length)));
                    item.unknown = Arrays.copyOfRange(record, 1, length);
                }

                // 最後に進む.
                i += length;
            }
        }

        // Returned even when no structure was found, in which case every field is null.
        return item;
    }

    /**
     * リトルエンディアンの16進数文字列を返します.
     * @param data ターゲットデータ.
     * @return リトルエンディアンの16進数文字列.
     */
    private static String getLittleEndiannessString(byte[] data) {
        // Joins two hex digits per byte in array order without reversing it; for {0x06, 0xAB} the
        // result is 06AB.
        String str = "";

        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF turns a negative byte such as (byte)0xAB, which is -85, into 171,
            // so both nibbles convert correctly.
            str += intToHex2(data[i] & 0xFF);
        }

        return str;
    }

    /**
     * IntからHex文字列に変換します.
     * @param value　変換するInt.
     * @return 変換後のHex文字列.
     */
    private static String intToHex2(int value) {
        char[] hex = new char[2];
        // High nibble first: for 171 the nibbles are 10 and 11, which Character.forDigit turns
        // into 'a' and 'b', and toUpperCase then yields AB.
        hex[0] = Character.forDigit((value >> 4) & 0x0F, 16);
        hex[1] = Character.forDigit(value & 0x0F, 16);

        return new String(hex).toUpperCase();
    }

    /**
     * スキャンレコードを格納するクラス.
     * <p>各アイテムはパース後の配列が格納されています.</p>
     * <p>スキップしたアイテムはすべてnullとなります.
     */
    public static class ScanRecordItem {

        /**
         * Each field holds the data bytes of the last structure of its type, without the length or
         * type byte, or null when no such structure occurred.
         */
        private byte[] flags;
        private byte[] serviceUuid16bitVariable;
        private byte[] serviceUuid16bit;
        private byte[] serviceUuid32bitVariable;
        private byte[] serviceUuid32bit;
        private byte[] serviceUuid128bitVariable;
        private byte[] serviceUuid128bit;
        private byte[] shortenedLocalName;
        private byte[] completeLocalName;
        private byte[] txPowerLevel;
        private byte[] appearance;
        private byte[] manufacturerSpecificData;
        private byte[] unknown;

        public ScanRecordItem() {}

        /**
         * The getters return the stored arrays themselves, so changes a caller makes to a returned
         * array show up in the item.
         */
        public byte[] getFlags() {
            return flags;
        }

        public byte[] getServiceUuid16bitVariable() {
            return serviceUuid16bitVariable;
        }

        public byte[] getServiceUuid16bit() {
            return serviceUuid16bit;
        }

        public byte[] getServiceUuid32bitVariable() {
            return serviceUuid32bitVariable;
        }

        public byte[] getServiceUuid32bit() {
            return serviceUuid32bit;
        }

        public byte[] getServiceUuid128bitVariable() {
            return serviceUuid128bitVariable;
        }

        public byte[] getServiceUuid128bit() {
            return serviceUuid128bit;
        }

        public byte[] getShortenedLocalName() {
            return shortenedLocalName;
        }

        public byte[] getCompleteLocalName() {
            return completeLocalName;
        }

        public byte[] getTxPowerLevel() {
            return txPowerLevel;
        }

        public byte[] getAppearance() {
            return appearance;
        }

        public byte[] getManufacturerSpecificData() {
            return manufacturerSpecificData;
        }

        public byte[] getUnknown() {
            return unknown;
        }
    }

}
