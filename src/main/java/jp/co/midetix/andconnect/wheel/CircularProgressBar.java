package jp.co.midetix.andconnect.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The goal ring of the activity monitor: a ring filled to the progress (0..100 percent) with a
 * title, e.g. "42%", in its centre. animateProgressTo moves the progress step by step and tells
 * the listener each value; animeteCancel stops a running animation.
 */
public class CircularProgressBar extends ProgressBar {

	private static final long ANIMATION_MS = 800;

	public interface ProgressAnimationListener {
		void onAnimationStart();

		void onAnimationProgress(int progress);

		void onAnimationFinish();

		void onAnimationCancel();
	}

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringBounds = new RectF();
	private String title = "";
	private ValueAnimator animator;

	public CircularProgressBar(Context context) {
		this(context, null);
	}

	public CircularProgressBar(Context context, AttributeSet attrs) {
		// the horizontal style is the determinate one (the default style is indeterminate only)
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(false);
		setMax(100);
		float density = context.getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(8 * density);
		ringPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(8 * density);
		progressPaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
		titlePaint.setColor(Color.BLACK);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(16 * density);
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
		invalidate();
	}

	/** Animates the progress from one value to another (both clamped to 0..100). */
	public void animateProgressTo(int from, int to, final ProgressAnimationListener listener) {
		if (animator != null) {
			animator.removeAllListeners();
			animator.cancel();
		}
		final int start = Math.max(0, Math.min(100, from));
		final int end = Math.max(0, Math.min(100, to));
		setProgress(start);
		animator = ValueAnimator.ofInt(start, end);
		animator.setDuration(ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				setProgress(value);
				invalidate();
				if (listener != null) {
					listener.onAnimationProgress(value);
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (listener != null) {
					listener.onAnimationStart();
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (listener != null) {
					listener.onAnimationFinish();
				}
			}
		});
		animator.start();
	}

	/** Stops a running animation where it is and tells the listener. */
	public void animeteCancel(ProgressAnimationListener listener) {
		if (animator != null && animator.isRunning()) {
			animator.removeAllListeners();
			animator.removeAllUpdateListeners();
			animator.cancel();
			if (listener != null) {
				listener.onAnimationCancel();
			}
		}
		animator = null;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// a ring takes the size it is given (the bar style would cap the height)
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float inset = ringPaint.getStrokeWidth() / 2 + 1;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2 + inset;
		float top = (getHeight() - size) / 2 + inset;
		ringBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
		canvas.drawArc(ringBounds, 0, 360, false, ringPaint);
		canvas.drawArc(ringBounds, -90, 360f * getProgress() / getMax(), false, progressPaint);
		float y = ringBounds.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2;
		canvas.drawText(title, ringBounds.centerX(), y, titlePaint);
	}
}
