/*
 * Stand-in for the Pinterest "pinit" Android SDK's PinItButton (com.pinterest.pinit), which no
 * registry here serves; the README names it. Only the members SharingActivity calls, plus getters
 * a test reads. A plain red button that keeps the partner id, image URL, URL and description it is
 * given; a tap opens the web pin-create page for them, in place of the SDK's pin flow.
 */
package com.pinterest.pinit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class PinItButton extends ImageView {

    private static final String PIN_CREATE_URL = "https://www.pinterest.com/pin/create/button/";

    private static String sPartnerId;
    private static boolean sDebugMode;

    private final Paint mLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mImageUrl;
    private String mUrl;
    private String mDescription;

    public PinItButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFFCB2027);
        shape.setCornerRadius(6f);
        setBackground(shape);
        setMinimumWidth(96);
        setMinimumHeight(40);
        mLabel.setColor(Color.WHITE);
        mLabel.setTextAlign(Paint.Align.CENTER);
        mLabel.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinIt();
            }
        });
    }

    public static void setPartnerId(String partnerId) {
        sPartnerId = partnerId;
    }

    public static String getPartnerId() {
        return sPartnerId;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText("Pin it", getWidth() / 2f, (getHeight() - mLabel.ascent() - mLabel.descent()) / 2f, mLabel);
    }

    /** Opens the pin-create page for the kept image, URL and description. */
    private void pinIt() {
        Uri.Builder page = Uri.parse(PIN_CREATE_URL).buildUpon();
        if (mUrl != null) {
            page.appendQueryParameter("url", mUrl);
        }
        if (mImageUrl != null) {
            page.appendQueryParameter("media", mImageUrl);
        }
        if (mDescription != null) {
            page.appendQueryParameter("description", mDescription);
        }
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, page.build()));
    }
}
