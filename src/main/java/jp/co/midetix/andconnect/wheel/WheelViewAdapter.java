package jp.co.midetix.andconnect.wheel;

/**
 * What a WheelView shows: a number of items and the text of each one.
 */
public interface WheelViewAdapter {

	/** Number of items on the wheel. */
	int getItemsCount();

	/** Text of the item at index, 0 <= index < getItemsCount(). */
	CharSequence getItemText(int index);
}
