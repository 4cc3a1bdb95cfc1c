package jp.co.midetix.andconnect.wheel;

/**
 * Told whenever the current item of a WheelView changes, by setCurrentItem or by scrolling.
 * When it is called, wheel.getCurrentItem() already returns newValue.
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
