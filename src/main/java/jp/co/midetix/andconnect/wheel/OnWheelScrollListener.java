package jp.co.midetix.andconnect.wheel;

/**
 * Told when the user starts scrolling a WheelView and when the wheel has settled on an item
 * again (after the drag, any fling and the snap to the nearest item).
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
