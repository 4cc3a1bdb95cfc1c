/*
 * Builds the byte payloads for a firmware update from an image bundled as a raw resource.
 * createFirmwareData must succeed first. It loads the whole image into memory and resets the send
 * offset and sequence counter. getSendFirmwareDataPacket then advances those two values one chunk
 * at a time until it returns null. The update-start and update-finish packets read the same loaded
 * array for its length and byte sum, so they also need a successful load. Each packet getter
 * records its step in a shared state field that getFirmwareUpdateState returns. The static version
 * comparison decides which kinds need an update.
 */
package jp.co.midetix.cooldevicelibrary.firmware;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.midetix.cooldevicelibrary.R;

/**
 * ファームウェアアップデート. 同梱のファームウェア画像 (res/raw, 生のバイナリ) を
 * Firmwareアップデートコマンド (0x30) のデータに分けて渡す.
 *
 * データの先頭1バイトが要求の種類:
 * 01 更新確認 / 02 更新開始 [種別, サイズ(4バイト LE)] / 03 データ [連番(2バイト LE), 画像 最大14バイト] /
 * 04 更新終了 [種別, チェックサム(2バイト LE, 全バイトの和)] / 05 結果確認.
 * デバイスの応答: 更新確認 [01, バッテリー] / 結果確認 [05, 種別, 結果].
 */
public class FirmwareUpdateManager {

    /** 更新種別 (ビット) */
    public static final int KIND_BLE = 0x01;
    public static final int KIND_HOST = 0x02;

    /** 更新確認の応答: バッテリー残量 */
    public static final byte RESPONSE_BATTERY_OK = 0x00;
    public static final byte RESPONSE_BATTERY_NOTHING = 0x01;

    /** 結果確認の応答 */
    public static final byte RESPONSE_SEND_SUCCESS = 0x00;
    public static final byte RESPONSE_SEND_FAILURE = 0x01;
    public static final byte RESPONSE_SEND_ANOTHER = 0x02;

    public static final byte REQUEST_CHECK_START = 0x01;
    public static final byte REQUEST_UPDATE_START = 0x02;
    public static final byte REQUEST_UPDATE_DATA = 0x03;
    public static final byte REQUEST_UPDATE_FINISH = 0x04;
    public static final byte REQUEST_CHECK_FINISH = 0x05;

    /** 進行状態 (getFirmwareUpdateState) */
    public static final int STATE_NONE = 0;
    public static final int STATE_CHECK_START = 1;
    public static final int STATE_UPDATE_START = 2;
    public static final int STATE_UPDATE_DATA = 3;
    public static final int STATE_UPDATE_FINISH = 4;
    public static final int STATE_CHECK_FINISH = 5;

    /** 同梱ファームウェアのバージョン */
    public static final String BLE_FIRMWARE_VERSION = "1.00";
    public static final String HOST_FIRMWARE_VERSION = "1.00";

    /**
     * Image bytes per data packet; with the 3-byte header, a full data packet is 17 bytes.
     */
    public static final int MAX_DATA_LENGTH = 14;

    private final Context context;
    /**
     * The whole image loaded by createFirmwareData; null before a load and after a read error.
     */
    private byte[] firmwareData;
    /**
     * Index of the next unsent image byte; reset to 0 by each load that reads without error.
     */
    private int sendOffset;
    /**
     * Written into each data packet low byte first; only its low 16 bits reach the packet.
     */
    private int sequenceNumber;
    /**
     * Set only by the packet getters; loading a new image leaves it unchanged.
     */
    private int firmwareUpdateState = STATE_NONE;

    public FirmwareUpdateManager(Context context) {
        this.context = context;
    }

    /**
     * デバイスのバージョンより同梱のものが新しい種別.
     * @return KIND_BLE / KIND_HOST の和 (0 は不要)
     */
    public static int getFirmwareUpdateKind(String bleVersion, String hostVersion) {
        // A null version skips that kind. Example: a device BLE version "0.9" and host version
        // "1.00" give KIND_BLE only, so the result is 1.
        int kind = 0;
        if (bleVersion != null && compareVersion(BLE_FIRMWARE_VERSION, bleVersion) > 0) {
            kind |= KIND_BLE;
        }
        if (hostVersion != null && compareVersion(HOST_FIRMWARE_VERSION, hostVersion) > 0) {
            kind |= KIND_HOST;
        }
        return kind;
    }

    /** "1.02" 形式のバージョンを数字ごとに比べる. 数字でない部分は 0. */
    static int compareVersion(String a, String b) {
        // Splits on a literal dot and compares the parts as integers. Missing trailing parts count
        // as 0, so "1.0" equals "1.00". "1.10" is greater than "1.9" because 10 > 9.
        String[] as = a.trim().split("\\.");
        String[] bs = b.trim().split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? parse(as[i]) : 0;
            int y = i < bs.length ? parse(bs[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Non-numeric or empty parts become 0, so "1.beta" compares like "1.0".
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 同梱のファームウェア画像を読み込む.
     * @param kind "ble" または "host"
     * @return 読み込めたか
     */
    public boolean createFirmwareData(String kind) {
        // Any kind other than the two exact lowercase strings returns false without touching the
        // loaded image or the counters.
        int id;
        if ("ble".equals(kind)) {
            id = R.raw.cdl_firmware_ble;
        } else if ("host".equals(kind)) {
            id = R.raw.cdl_firmware_host;
        } else {
            return false;
        }
        try {
            InputStream in = context.getResources().openRawResource(id);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // read returns -1 at end of stream; the loop stops on any count that is not
                // positive.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                firmwareData = out.toByteArray();
            } finally {
                // Closing in finally releases the resource stream even when a read throws.
                in.close();
            }
        } catch (IOException e) {
            // A failed read also drops any image loaded before, so the packet getters need a new
            // successful load.
            firmwareData = null;
            return false;
        }
        // The counters are reset only after a read without error, so a reload restarts the data
        // sequence at packet 0.
        sendOffset = 0;
        sequenceNumber = 0;
        // An empty resource returns false, but firmwareData is then a zero-length array, for which
        // the data getter returns null at once.
        return firmwareData.length > 0;
    }

    public int getFirmwareUpdateState() {
        return firmwareUpdateState;
    }

    public byte[] getSendRequestCheckStartPacket() {
        firmwareUpdateState = STATE_CHECK_START;
        return new byte[] {REQUEST_CHECK_START};
    }

    public byte[] getSendRequestUpdateStartPacket(int kind) {
        firmwareUpdateState = STATE_UPDATE_START;
        // Six bytes: request code, kind, then the image size little-endian. For example, a
        // 1000-byte image gives E8 03 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(6);
        buffer.put(REQUEST_UPDATE_START);
        buffer.put((byte) kind);
        int size = firmwareData.length;
        buffer.put((byte) size).put((byte) (size >> 8)).put((byte) (size >> 16)).put((byte) (size >> 24));
        return buffer.array();
    }

    /** @return 次のデータ. 残りが無ければ null */
    public byte[] getSendFirmwareDataPacket() {
        // Once every byte is sent, this returns null and leaves the state unchanged.
        if (sendOffset >= firmwareData.length) {
            return null;
        }
        firmwareUpdateState = STATE_UPDATE_DATA;
        // The last chunk may be short. A 30-byte image gives chunks of 14, 14 and 2 bytes with
        // sequence numbers 0, 1 and 2.
        byte[] chunk = Arrays.copyOfRange(firmwareData, sendOffset,
                Math.min(sendOffset + MAX_DATA_LENGTH, firmwareData.length));
        sendOffset += chunk.length;
        ByteBuffer buffer = ByteBuffer.allocate(3 + chunk.length);
        buffer.put(REQUEST_UPDATE_DATA);
        // The sequence number goes low byte first and increments only after its packet is built.
        buffer.put((byte) sequenceNumber).put((byte) (sequenceNumber >> 8));
        buffer.put(chunk);
        sequenceNumber++;
        return buffer.array();
    }

    /** @param kind "ble" または "host" */
    public byte[] getSendRequestUpdateFinishPacket(String kind) {
        firmwareUpdateState = STATE_UPDATE_FINISH;
        // The checksum is the unsigned sum of every image byte, sent as its low 16 bits
        // little-endian. For example, bytes FF and 01 sum to 256, sent as 00 01.
        int sum = 0;
        for (byte b : firmwareData) {
            sum += b & 0xFF;
        }
        // Any kind other than "ble" is sent as KIND_HOST.
        return new byte[] {REQUEST_UPDATE_FINISH, (byte) ("ble".equals(kind) ? KIND_BLE : KIND_HOST),
                (byte) sum, (byte) (sum >> 8)};
    }

    public byte[] getSendRequestCheckFinishPacket() {
        firmwareUpdateState = STATE_CHECK_FINISH;
        return new byte[] {REQUEST_CHECK_FINISH};
    }
}
