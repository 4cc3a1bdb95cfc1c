package jp.co.midetix.andconnect.base;

/**
 * GATT サービスの共通基底<br>
 * The gatt helpers (AccelerationGravity, AndCustomWeightScaleMeasurement) extend it; each of them
 * turns the bytes of one characteristic into values or values into bytes.
 */
public abstract class ADGattService {
}
