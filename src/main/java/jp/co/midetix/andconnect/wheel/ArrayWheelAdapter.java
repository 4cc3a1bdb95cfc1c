package jp.co.midetix.andconnect.wheel;

import android.content.Context;

/**
 * WheelViewAdapter over an array: the wheel shows toString() of each item.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	private final T[] items;

	// The context is taken as the callers pass it; plain text needs no resources.
	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		T item = items[index];
		return item == null ? "" : item.toString();
	}
}
