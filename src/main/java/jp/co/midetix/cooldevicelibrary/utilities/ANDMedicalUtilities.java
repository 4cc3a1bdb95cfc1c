package jp.co.midetix.cooldevicelibrary.utilities;

import java.util.Locale;

/**
 * Utilities for medical
 */

public class ANDMedicalUtilities {

  /**
   * Check is United State
   * @return is United State
   */
  public static boolean isDeviceRegionUs() {
    String country = Locale.getDefault().getCountry();
    // Substring match on the default locale's country; an empty country gives false.
    if (country.contains("US")) {
      return true;
    } else {
      return false;
    }
  }

}
