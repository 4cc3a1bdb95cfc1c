/*
 * Renders a string into a black-and-white bitmap, one 16-pixel cell per character, and packs the
 * pixels into the one-bit format described on Char2Byte.
 */
package jp.co.midetix.cooldevicelibrary.oled;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * OLEDに送る文字画像を作る. 文字はプラットフォームのフォントで描く.
 */
public class OledCharImage {

    /**
     * 2バイト文字幅 (1文字 16x19 ピクセル) の画像.
     * 画像データは1ピクセル1ビット (点灯 = 1)、上の行から順に、各行は左から8ピクセルずつ上位ビットから詰める.
     */
    public static class Char2Byte {

        public static final int CHAR_WIDTH = 16;
        public static final int CHAR_HEIGHT = 19;

        /**
         * 文字列の画像データを作る.
         * @param text 表示文字列 (1文字を16ピクセル幅に描く)
         * @return 画像データ ((16 * 文字数 / 8) * 19 バイト)
         */
        public static byte[] createOledImageData(String text) {
            // The width uses text.length(), so each UTF-16 unit gets a cell. An empty string gives
            // width 0, which createBitmap rejects.
            final int width = CHAR_WIDTH * text.length();
            final int height = CHAR_HEIGHT;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // With antialiasing off, glyph pixels stay close to pure white or black for the
            // threshold below.
            paint.setAntiAlias(false);
            paint.setTextSize(16);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // 文字の高さを画像の中央に置く
            float baseline = (height - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent;
            for (int i = 0; i < text.length(); i++) {
                // Each character is drawn alone, centred in its own cell, so a wide glyph does not
                // push its neighbours.
                canvas.drawText(text, i, i + 1, CHAR_WIDTH * i + CHAR_WIDTH / 2f, baseline, paint);
            }

            // Rows are padded to whole bytes. For example, 3 characters give 48 pixels, 6 bytes
            // per row and 114 bytes in all.
            final int bytesPerRow = (width + 7) / 8;
            byte[] data = new byte[bytesPerRow * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = bitmap.getPixel(x, y);
                    // A pixel is lit when its RGB sum exceeds 384, that is, when its average
                    // channel value is above 128.
                    if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 3 * 128) {
                        data[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            // Frees the bitmap's pixel memory at once; the packed array no longer needs it.
            bitmap.recycle();
            return data;
        }
    }
}
