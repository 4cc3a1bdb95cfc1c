/*
 * Turns a text string into OLED image bytes and hands them out one packet per call for
 * transmission. Either create method renders the text through OledCharImage and splits the bytes
 * into chunks of up to 16 bytes. getSendImageDataPacket then returns a size header first, then
 * each chunk prefixed with a sequence byte, and finally a one-byte end marker. isSentLastData
 * reports when that end marker has gone out.
 */
package jp.co.midetix.cooldevicelibrary.oled;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class OledManager {

  /**
   * Chunk size used by setOledImageData; each data packet is this plus one sequence byte.
   */
  public static final int MAX_DATA_LENGTH = 16;

  private static final byte COMMAND_DATA_FIRST = (byte)0xFF;
  private static final byte COMMAND_DATA_LAST = (byte)0xFE;
  private static final byte COMMAND_DATA_CONNECTING_USER = (byte)0xFE;

  private static final int MAX_OLED_IMAGE_STRING_LENGTH = 10;   // 画面に表示できる最大文字数
  /**
   * Upper bound of the sequence byte before it wraps back to 0.
   */
  private static final int SEQUENCE_MAX_COUNT = 0xFF - 16;

  private ArrayList<byte[]> sendImageByteList;
  private byte[] oledImageData;
  private int sequenceCurrentNumber;
  private boolean isSentFirstData;
  private boolean isSentLastData;

  private int imagePixelWidth;  // 画像のピクセルの幅
  private int imagePixelHeight; // 画像のピクセルの高さ
  private int imageLength;      // 画像の文字数

  public OledManager() {
    init();
  }

  /**
   * Runs only from the constructor, so the flags and sequence number are not reset when another
   * image is created on the same instance.
   */
  private void init() {
    sequenceCurrentNumber = 0;
    isSentFirstData = false;
    isSentLastData = false;
  }

  /**
   * 2バイト文字の画像データ作成
   * @param src 表示文字列（10文字に切り詰め・空白で補完）
   */
  public void createOledImageData2ByteFix10Character(final String src) {

    String text = src;
    if (src.length() > MAX_OLED_IMAGE_STRING_LENGTH) {
      text = src.substring(0, MAX_OLED_IMAGE_STRING_LENGTH);
    }
    // Pads to exactly 10 characters on the right, so the width is always 16 * 10 = 160 pixels.
    text = String.format("%-10s", text);
    final int width = 16 * text.length();
    final int height = 19;

    createOledImageData2Byte(text, width, height);
  }

  /**
   * 2バイト文字の画像データ作成
   * @param text String text
   * @param imagePixelWidth 作成される画像のピクセル幅
   * @param imagePixelHeight 作成される画像のピクセル高さ
   */
  public void createOledImageData2Byte(final String text, final int imagePixelWidth, final int imagePixelHeight) {

    // Only shorter text is rejected; longer text passes through when this method is called
    // directly.
    if (text.length() < MAX_OLED_IMAGE_STRING_LENGTH) {
      // 予め　MAX_OLED_IMAGE_STRING_LENGTH(10) 文字　にしたもの以外は弾く
      throw new IllegalArgumentException("Number of characters, please to up to "+MAX_OLED_IMAGE_STRING_LENGTH+" characters!");
    }

    this.imagePixelWidth = imagePixelWidth;
    this.imagePixelHeight = imagePixelHeight;
    imageLength = text.length();

    byte[] image = OledCharImage.Char2Byte.createOledImageData(text);
    this.setOledImageData(image);
  }

  /**
   * 送信用画像データ設定
   * @param image create済み画像データ
   */
  private void setOledImageData(final byte[] image) {
    oledImageData = image;

    // The list is rebuilt on every call, replacing any chunks not yet sent.
    sendImageByteList = new ArrayList<>();
    int start = 0;
    int end = oledImageData.length;
    int shift = MAX_DATA_LENGTH;
    while (true) {
      // A chunk is taken while bytes remain beyond it; e.g. 40 bytes give 16, 16 and 8, while 32
      // bytes give 16 and 16. An empty image still yields one empty chunk.
      if (end - (start + shift) > 0) {
        byte[] splited = Arrays.copyOfRange(oledImageData, start, start + shift);
        sendImageByteList.add(splited);
        start += shift;
        continue;
      }

      byte[] splited = Arrays.copyOfRange(oledImageData, start, end);
      sendImageByteList.add(splited);
      break;
    }
  }

  /**
   * 送信する画像データを取得
   * @return 送信用画像データ
   */
  public byte[] getSendImageDataPacket() {

    byte[] packet;

    // Requires image data to have been created first, since the header reads oledImageData.length.
    if (!isSentFirstData) {
      // 画像データの送信開始
      // 送信データの情報
      isSentFirstData = true;

      byte[] imageSize = getByteValueFromInt(oledImageData.length);
      byte[] lengthWidth = getByteValueFromInt(imagePixelWidth);
      byte[] lengthHeight = getByteValueFromInt(imagePixelHeight);
      byte[] lengthText = getByteValueFromInt(imageLength);
      // The 10-byte header holds two marker bytes, then the image byte count, pixel width, pixel
      // height and character count, each as two bytes low byte first.
      packet = new byte[] {COMMAND_DATA_FIRST, COMMAND_DATA_LAST,
          imageSize[0], imageSize[1],
          lengthWidth[0], lengthWidth[1],
          lengthHeight[0], lengthHeight[1],
          lengthText[0], lengthText[1]};

    } else {

      if (sendImageByteList.size() > 0) {
        // 画像データ送信　インデックスをつけて画像データを送信
        byte[] image = sendImageByteList.get(0);
        // Removing the head keeps chunks in order, one chunk per call.
        sendImageByteList.remove(0);

        ByteBuffer imageDataBuffer = ByteBuffer.allocate(image.length + 1);
        imageDataBuffer.put((byte) sequenceCurrentNumber);
        imageDataBuffer.put(image);
        packet = imageDataBuffer.array();

        // The sequence runs from 0 to SEQUENCE_MAX_COUNT (239), then wraps to 0.
        sequenceCurrentNumber++;
        if (sequenceCurrentNumber > SEQUENCE_MAX_COUNT) {
          sequenceCurrentNumber = 0;
        }
      } else {
        // 送信完了
        isSentLastData = true;
        packet = new byte[] {COMMAND_DATA_LAST};
      }
    }
    return packet;
  }

  /**
   * 最後のデータを送信したかを取得
   * @return isSentLastData 最後のデータを送信したか
   */
  public boolean isSentLastData() {
    return isSentLastData;
  }

  /**
   * int値からByte配列取得
   * @param value int value
   * @return int値を2バイトのByte配列に変換
   */
  private byte[] getByteValueFromInt(int value) {
    // Keeps only the low 16 bits, low byte first; e.g. 160 gives {0xA0, 0x00} and 300 gives {0x2C,
    // 0x01}.
    byte[] ret = new byte[2];
    ret[0] = (byte)value;
    ret[1] = (byte)((value >> 8) & 0xff);

    return ret;
  }
}
