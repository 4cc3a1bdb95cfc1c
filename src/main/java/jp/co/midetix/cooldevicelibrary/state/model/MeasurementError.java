/*
 * Maps a measurement status byte from the device to one of three error categories. Status 0x01,
 * 0x02 and 0x03 become ERROR_1, ERROR_2 and ERROR_3, stored as 0, 1 and 2. createMeasurementError
 * is the only way to build one, and it throws IllegalArgumentException for any other byte.
 */
package jp.co.midetix.cooldevicelibrary.state.model;

import java.io.Serializable;

public class MeasurementError extends BaseError implements Serializable {

  private static final String TAG = MeasurementError.class.getSimpleName();

  public static final int ERROR_1 = 0;
  public static final int ERROR_2 = 1;
  public static final int ERROR_3 = 2;

  private int errorStatus;

  private MeasurementError(int errorStatus) {
    super();
    this.errorStatus = errorStatus;
  }

  @Override
  public String getTag() {
    return TAG;
  }

  public int getErrorStatus() {
    return errorStatus;
  }

  public static MeasurementError createMeasurementError(byte errorStatus) {
    MeasurementError measurementError;

    switch (errorStatus) {
      case 0x01:
        measurementError = new MeasurementError(ERROR_1);
        break;
      case 0x02:
        measurementError = new MeasurementError(ERROR_2);
        break;
      case 0x03:
        measurementError = new MeasurementError(ERROR_3);
        break;
      default:
        throw new IllegalArgumentException("Bad Status " + errorStatus);
    }

    return measurementError;
  }
}
