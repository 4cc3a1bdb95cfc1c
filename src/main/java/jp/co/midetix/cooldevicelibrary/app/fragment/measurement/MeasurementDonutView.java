/*
 * Square gauge view that draws a pressure reading as a 270-degree arc between two thin grey guide
 * arcs, with the value and its unit centred inside. setUnit picks kPa (unit 1) or mmHg (any other
 * value), which sets the full-scale value, number format and unit label that onDraw uses.
 * setProgress clamps the reading to that full scale and schedules a redraw. Call setUnit before
 * setProgress, because the unit argument of setProgress only picks the clamp limit and does not
 * change what is drawn.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.measurement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.text.DecimalFormat;

import jp.co.midetix.cooldevicelibrary.R;
import jp.co.midetix.cooldevicelibrary.debug.Debug;

public class MeasurementDonutView extends View {
	
	private static final int VALUE_TEXT_SIZE = 64;
	private static final int UNIT_TEXT_SIZE = 16;
	
	private static final int COLOR = Color.rgb(33, 143, 183);
	private static final int BASE_COLOR = Color.rgb(235, 235, 235);
	
	// kPa の最大値
	private static final float MAX_VALUE_KPA = 38.6f;
	// mmHg の最大値
	private static final float MAX_VALUE_MMHG = 300.0f;
	
	/**
	 * Current reading in the selected unit; setProgress keeps it at or below the full-scale value.
	 */
	private float progress = 0.0f;
	
	private Context context;
	// 1: kPa, それ以外: mmHg
	private byte unit = 0;

	/* Constructor */
	public MeasurementDonutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MeasurementDonutView(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 表示領域の小さい方へ合わせる
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Using the smaller side keeps the view square, and onDraw needs that for its arcs to stay
		// circles rather than ovals.
		int size = Math.min(w, h);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// 描画領域
		float graphWidth = getWidth() / 6;
		
		// graphWidth is the band thickness: getWidth()/6 is integer division, so a 600 px view
		// gives 100. Density turns the dp values below into pixels; at density 2 the 4 in the
		// stroke width becomes 8 px.
		DisplayMetrics display = getContext().getResources().getDisplayMetrics();
		float coef = display.density;
		
		// ドーナツ領域
		RectF drawArea = new RectF(
				graphWidth,
				graphWidth,
				getWidth() - graphWidth,
				getHeight() - graphWidth);
		
        Paint progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Style.STROKE);
        
        
        // テキスト
        String unitString = null;
        float maxProgressValue = 0;
        DecimalFormat decimalFormat = null;
        
        // 単位の判別
        if (unit == 1) {
			unitString = context.getResources().getString(R.string.cdl_unit_kpa);
			maxProgressValue = MAX_VALUE_KPA;
			// 少数点１桁
			decimalFormat = new DecimalFormat("0.0");
					
        } else {
        	unitString = context.getResources().getString(R.string.cdl_unit_mmhg);
        	maxProgressValue = MAX_VALUE_MMHG;
        	// 整数表記
        	decimalFormat = new DecimalFormat("##0");
        }
               
        /* コンテンツ描画 */
        // 数値メータ
        progressPaint.setColor(COLOR);
        // The stroke is centred on drawArea's edge at an inset of graphWidth. With 4 dp taken off,
        // it runs from graphWidth/2 + 2dp to 1.5*graphWidth - 2dp, leaving a 1 dp gap inside each
        // 2 dp guide arc drawn below.
        progressPaint.setStrokeWidth(graphWidth - ((4) * coef));
        // The arc starts at 135 degrees, measured clockwise from 3 o'clock, and sweeps a share of
        // 270 degrees, leaving the bottom quarter open. For example, 150 mmHg out of 300 sweeps
        // 135 degrees.
        canvas.drawArc(drawArea, 135, (float) (progress / maxProgressValue) * 270, false, progressPaint);
        
        // 円グラフ背景部分
        Paint basePaint = new Paint();
        basePaint.setAntiAlias(true);
        basePaint.setStyle(Style.STROKE);
        basePaint.setColor(BASE_COLOR);
        basePaint.setStrokeWidth(2 * coef);

        // The guide arcs sit at insets of half a band and one and a half bands, outlining the
        // outer and inner edges of the progress band.
        float baseGraphWidth = graphWidth / 2;

        // 細くて薄いを囲う
        canvas.drawArc(
        		new RectF(
						baseGraphWidth,
						baseGraphWidth,
						getWidth() - baseGraphWidth,
						getHeight() - baseGraphWidth),
						135, 270, false, basePaint);
        
        // 細くて薄いを囲う
        canvas.drawArc(
        		new RectF(
        				baseGraphWidth + graphWidth,
        				baseGraphWidth + graphWidth,
        				getWidth() - (baseGraphWidth + graphWidth),
        				getHeight() - (baseGraphWidth + graphWidth)),
        				135, 270, false, basePaint);

        //// 内側のテキスト部分
        // 描画範囲
        RectF textDrawArea = new RectF(
        		graphWidth,
        		graphWidth,
        		getWidth() - graphWidth,
        		getHeight() - graphWidth);
        
        // テキスト分のサイズを決める
        float textSize = VALUE_TEXT_SIZE * coef;
        // Width available for the number is the inner width minus 2.5 bands; for a 600 px view
        // that is 400 - 250 = 150 px.
        float areaWidth = textDrawArea.width() - graphWidth * 2.5f;
        
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        
        // 数値サイズ
        float textWidth = textPaint.measureText(decimalFormat.format(maxProgressValue));
        // Text is sized from the formatted full-scale value, "300" or "38.6", so its size stays
        // the same as the reading changes.
        float scale = areaWidth / textWidth;
        
        Paint textPaint2 = new Paint();
        textPaint2.setTextSize(textSize * scale);
        
        // 数値テキスト
        String text = decimalFormat.format(progress);
        // Half of the text width is subtracted from centerX to centre the number horizontally; its
        // baseline sits on the vertical centre.
        float textPositionX = textPaint2.measureText(text) / 2;    
        
        Paint textPaintValue = new Paint();
        textPaintValue.setTextSize(textSize * scale);
        textPaintValue.setColor(Color.BLACK);
        
        canvas.drawText(
        		text,
        		textDrawArea.centerX() - textPositionX,
        		textDrawArea.centerY(),
        		textPaintValue);
        
        // テキストサイズ決める
        textSize = UNIT_TEXT_SIZE * coef * scale;
        
        // 単位
        Paint textPaintUnit = new Paint();
        // The unit label uses the same scale factor, so it grows and shrinks with the number, and
        // it is centred the same way.
        textPaintUnit.setTextSize(textSize);
        textWidth = textPaintUnit.measureText(unitString) / 2;
        
        textPaintUnit = new Paint();
        textPaintUnit.setTextSize(textSize);
        textPaintUnit.setColor(Color.BLACK);
        
        // The unit's baseline is 1.5 times its own text size below the number's baseline.
        canvas.drawText(
        		unitString,
        		textDrawArea.centerX() - textWidth,
        		textDrawArea.centerY() + textSize * 1.5f,
        		textPaintUnit);
	}

	public void setProgress(float progress, byte unit) {
		float unitMax = 0;
		
		// Picks only the clamp limit; the unit that is drawn comes from the field set by setUnit.
		if (unit == 1) {
			unitMax = MAX_VALUE_KPA;
		} else {
			unitMax = MAX_VALUE_MMHG;
		}
		
		// ゲージの上限より大きい場合は上限に合わせる
		if (progress <= unitMax) {
			// Values at or below the limit are stored as given, and only these are logged.
			this.progress = progress;
			//  debug log
			Debug.logD(String.format("Graph Press Val: %s", progress));
		} else {
			// For example, 320 mmHg is stored as 300 and draws the full 270-degree arc.
			this.progress = unitMax;
		}
		
		// invalidate schedules onDraw, so the new value appears on the next frame.
		invalidate();
	}
	
	/**
	 * Does not redraw on its own; the new unit appears at the next invalidate, such as the one
	 * setProgress makes.
	 */
	public void setUnit (byte unit) {
		this.unit = unit;
	}
}
