/*
 * Shrinks the text after each layout until it fits inside the view's width and height. The text
 * size goes down 1 pixel at a time and never below 10 pixels.
 */
package jp.co.midetix.andconnect.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 親要素をはみ出す場合にテキストのフォントサイズを自動調整する
 */
public class ResizeTextView extends TextView {
    public ResizeTextView(Context context) {
        super(context);
    }

    public ResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // resize runs after the superclass layout so that getWidth and getHeight reflect the new
        // bounds.
        super.onLayout(changed, left, top, right, bottom);

        // フォントサイズ調整
        resize();
    }

    /**
     * フォントサイズの調整
     */
    private void resize() {

        int requiredHeight = getHeight();
        int requiredWidth  = getWidth();

        // 最低フォントサイズ
        final float MIN_TEXT_SIZE = 10;

        // 今のフォントサイズを取得
        float textSize = getTextSize();

        // テキストサイズ計測用のPaint
        Paint paint = new Paint();

        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Height is estimated as the distance from the font's top to its descent. For example, top
        // -18 and descent 5 give 23 pixels.
        float actualHeight = Math.abs(fm.top) + Math.abs(fm.descent);
        float actualWidth = paint.measureText(getText().toString());

        // Example: at size 20 in a 100-wide view, text measuring 130 keeps shrinking until its
        // width is 100 or less. If the size reaches 10 first, it is clamped to 10 and the loop
        // ends even if the text still overflows.
        while (requiredHeight < actualHeight || requiredWidth < actualWidth) {
            if (MIN_TEXT_SIZE >= textSize) {
                textSize = MIN_TEXT_SIZE;
                break;
            }
            textSize -= 1;
            paint.setTextSize(textSize);
            Paint.FontMetrics fmNew = paint.getFontMetrics();
            actualHeight = Math.abs(fmNew.top) + Math.abs(fmNew.descent);
            actualWidth = paint.measureText(getText().toString());
        }

        // The size is set in pixels because getTextSize returns pixels. When the text already
        // fits, the same size is simply set back.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
