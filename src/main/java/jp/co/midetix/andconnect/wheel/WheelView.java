package jp.co.midetix.andconnect.wheel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * A vertical picker wheel: shows the visible items of its adapter with the current one in a
 * highlight band in the middle. It scrolls with a finger drag or a fling, always settles on an
 * item, and tells its changing listeners each time the current item changes.
 */
public class WheelView extends View {

	private static final int FRAME_MS = 16;
	private static final int SETTLE_MS = 250;

	private WheelViewAdapter adapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	// Scroll position in pixels: item i is in the middle when scrollPos == i * itemHeight.
	private int scrollPos = 0;
	private final int itemHeight;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final Paint linePaint = new Paint();

	private final Scroller scroller;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private VelocityTracker velocity;
	private final int touchSlop, minFling, maxFling;
	private float downY, lastY;
	private boolean dragging;	// the finger moves the wheel
	private boolean scrolling;	// between onScrollingStarted and onScrollingFinished

	// One animation step of a fling or a snap.
	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrY());
				handler.postDelayed(this, FRAME_MS);
			} else {
				settle();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				context.getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		itemHeight = Math.max(1, Math.round(textSize * 2));
		bandPaint.setColor(0x3033B5E5);
		linePaint.setColor(0xFF33B5E5);
		linePaint.setStrokeWidth(Math.max(1, textSize / 12));
		scroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
		maxFling = vc.getScaledMaximumFlingVelocity();
	}

	/** Sets the items; the wheel goes back to the first one without notifying. */
	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		stopAnimation();
		currentItem = 0;
		scrollPos = 0;
		finishScrolling();
		requestLayout();
		invalidate();
	}

	/** Number of item rows the wheel asks for in height. */
	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to index and notifies if it changes; an index outside the adapter is ignored. */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= itemsCount()) {
			return;
		}
		stopAnimation();
		dragging = false;
		finishScrolling();
		scrollTo(index * itemHeight);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	// Sets the scroll position (kept inside the items) and updates the current item from it.
	private void scrollTo(int pos) {
		int max = Math.max(0, itemsCount() - 1) * itemHeight;
		scrollPos = Math.max(0, Math.min(pos, max));
		int item = (scrollPos + itemHeight / 2) / itemHeight;
		if (item != currentItem && item < itemsCount()) {
			int old = currentItem;
			currentItem = item;
			for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				l.onChanged(this, old, item);
			}
		}
		invalidate();
	}

	private void stopAnimation() {
		handler.removeCallbacks(animator);
		scroller.forceFinished(true);
	}

	// Animates to the current item if the wheel rests between two; otherwise the scroll ends.
	private void settle() {
		int target = currentItem * itemHeight;
		if (target != scrollPos) {
			scroller.startScroll(0, scrollPos, 0, target - scrollPos, SETTLE_MS);
			handler.post(animator);
		} else {
			finishScrolling();
		}
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingFinished(this);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0) {
			return false;
		}
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}
		velocity.addMovement(event);
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = y;
			// A touch catches a wheel that is still moving.
			dragging = scrolling;
			stopAnimation();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(y - downY) > touchSlop) {
				dragging = true;
				lastY = y;
				startScrolling();
			}
			if (dragging) {
				int dy = (int) (lastY - y);
				lastY -= dy;
				scrollTo(scrollPos + dy);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocity.computeCurrentVelocity(1000, maxFling);
			int vy = (int) velocity.getYVelocity();
			velocity.recycle();
			velocity = null;
			if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(vy) > minFling) {
				int max = (itemsCount() - 1) * itemHeight;
				scroller.fling(0, scrollPos, 0, -vy, 0, 0, 0, max);
				// The fling ends on an item.
				scroller.setFinalY(Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight);
				handler.post(animator);
			} else if (dragging) {
				settle();
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				// A tap on a row above or below the middle turns the wheel to it.
				int rows = Math.round((y - getHeight() / 2f) / itemHeight);
				int target = Math.max(0, Math.min(currentItem + rows, itemsCount() - 1));
				if (target != currentItem) {
					startScrolling();
					scroller.startScroll(0, scrollPos, 0, target * itemHeight - scrollPos, SETTLE_MS);
					handler.post(animator);
				}
			}
			dragging = false;
			break;
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAnimation();
		scrollTo(currentItem * itemHeight);
		finishScrolling();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		for (int i = 0; i < itemsCount(); i++) {
			textWidth = Math.max(textWidth, textPaint.measureText(adapter.getItemText(i).toString()));
		}
		int width = (int) textWidth + itemHeight + getPaddingLeft() + getPaddingRight();
		int height = visibleItems * itemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float half = itemHeight / 2f;

		// The band that marks the current item
		canvas.drawRect(0, centerY - half, getWidth(), centerY + half, bandPaint);
		canvas.drawLine(0, centerY - half, getWidth(), centerY - half, linePaint);
		canvas.drawLine(0, centerY + half, getWidth(), centerY + half, linePaint);

		// Only the rows that fall inside the view are drawn.
		int rows = getHeight() / (2 * itemHeight) + 2;
		float textMiddle = (textPaint.ascent() + textPaint.descent()) / 2f;
		for (int i = currentItem - rows; i <= currentItem + rows; i++) {
			if (i < 0 || i >= itemsCount()) {
				continue;
			}
			float offset = i * itemHeight - scrollPos;
			boolean current = (i == currentItem);
			textPaint.setColor(current ? 0xFF000000 : 0xFF888888);
			textPaint.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(adapter.getItemText(i).toString(), centerX, centerY + offset - textMiddle, textPaint);
		}
	}
}
