/*
 * Mutable holder for one glucose unit: an allowed value range, a decimal place count and two
 * resource ids. The constructor sets every field to zero, and the accessors store values without
 * checking them.
 */
package jp.co.midetix.andconnect.entities;

public class GlucoseUnit {

	private float minValue;//最小値
	private float maxValue;//最大値
	private int decimalPlace;//小数点の位置
	private int nameResource;//項目名表示用id
	private int displayResource;//表示用ID
	public GlucoseUnit() {
		minValue = 0;
		maxValue = 0;
		decimalPlace = 0;
		nameResource=0;
		displayResource=0;
	}

	public float getMinValue() {
		return minValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public int getDecimalPlace() {
		return decimalPlace;
	}

	public void setDecimalPlace(int decimalPlace) {
		this.decimalPlace = decimalPlace;
	}

	public int getNameResource() {
		return nameResource;
	}

	public void setNameResource(int nameResource) {
		this.nameResource = nameResource;
	}

	public int getDisplayResource() {
		return displayResource;
	}

	public void setDisplayResource(int displayResource) {
		this.displayResource = displayResource;
	}

}
