/*
 * Turns a device status byte and command byte into an error with a numeric category. Status 0x46
 * chooses a category from three accepted command bytes. Status 0x08 keeps the command byte as a
 * command-execution error. createInternalErrorInternal builds the internal category without any
 * device bytes.
 */
package jp.co.midetix.cooldevicelibrary.state.model;

import java.io.Serializable;

public class InternalError extends BaseError implements Serializable {

  private static final String TAG = InternalError.class.getSimpleName();

  public static final int ERROR_9 = 0;
  public static final int ERROR_10 = 1;
  public static final int ERROR_E = 2;
  public static final int ERROR_COMMAND_EXECUTION = 3;
  public static final int ERROR_INTERNAL = 4;

  private int errorStatus;
  private byte errorCommand;

  /**
   * errorCommand stays 0 with this constructor.
   */
  private InternalError(int errorStatus) {
    super();
    this.errorStatus = errorStatus;
  }

  private InternalError(int errorStatus, byte errorCommand) {
    super();
    this.errorStatus = errorStatus;
    this.errorCommand = errorCommand;
  }

  @Override
  public String getTag() {
    return TAG;
  }

  public int getErrorStatus() {
    return errorStatus;
  }

  public byte getErrorCommand() {
    return errorCommand;
  }

  public static InternalError createInternalError(byte errorStatus, byte errorCommand) {

    InternalError internalError;

    switch (errorStatus) {
      case 0x46:
        // With status 0x46, the command byte only selects the category and is not stored.
        if (errorCommand == 0x09) {
          internalError = new InternalError(ERROR_9);
        } else if (errorCommand == 0x10) {
          internalError = new InternalError(ERROR_10);
        } else if (errorCommand == 0x0E) {
          internalError = new InternalError(ERROR_E);
        } else {
          // Status 0x46 with any other command byte is rejected.
          throw new IllegalArgumentException("Bad status. command:" + errorStatus + ", data:" + errorCommand);
        }
        break;
      case 0x08:
        // コマンド実行エラー
        internalError = new InternalError(ERROR_COMMAND_EXECUTION, errorCommand);
        break;
      default:
        // Any status other than 0x46 or 0x08 is rejected.
        throw new IllegalArgumentException("Bad status. command:" + errorStatus + ", data:" + errorCommand);
    }
    return internalError;
  }

  public static InternalError createInternalErrorInternal() {
    return new InternalError(ERROR_INTERNAL);
  }
}
