/*
 * Integer codes 1 to 4 named for waiting, a Wi-Fi error, a test dialog and refresh.
 */
package jp.co.midetix.andconnect.entities;

public class Constant {

	public static final int PLEASE_WAIT = 1;
	public static final int WIFI_ERROR = 2;
	public static final int TEST_DIALOG = 3;
	public static final int REFRESH = 4;
}
