/*
 * Holds one stored reading as plain mutable fields: each value is a String except four int row
 * keys, and every getter returns exactly what its setter last stored, with no parsing or checks.
 * Nothing is filled in by the class itself, so fields never set stay null, or 0 for the ints. The
 * BLE weight path in BleConnectService fills only the weight, unit, date, time, stamp, device id
 * and sync flag. It then wraps the bean in a one-element list for DataBase.weighttrackentry, so
 * every activity, pressure, SpO2, thermometer and glucose field of a scale reading stays null.
 */
package jp.co.midetix.andconnect.entities;

/**
 * One reading of any device (activity, weight, blood pressure, glucose, thermometer, SpO2).
 * Values are text as stored; date is "yyyy-MM-dd", time "HH:mm", dateTimeStamp epoch ms.
 * The int keys are the DataBase row ids. equals is identity: lists look beans up by instance.
 */
public class Lifetrack_infobean {

    /**
     * storeWeight pads each part with zeros and takes the month as the device sends it, counting
     * from 1, so month 3 day 7 become "03" and "07".
     */
    private String date;
    /**
     * Only hours and minutes are kept, so 9:05:30 is stored as "09:05"; the seconds survive only
     * in dateTimeStamp.
     */
    private String time;
    /**
     * storeWeight clears a Calendar before setting it, so the milliseconds are zero. It passes
     * month minus one because Calendar months count from 0, and the result is taken in the phone's
     * default time zone.
     */
    private String dateTimeStamp;
    /**
     * For a scale reading this is the bundle's "bluetoothid" value, copied unchanged.
     */
    private String deviceId;
    /**
     * A new scale reading is stored with "no" here, and only after that does storeWeight call
     * syncMeasudata for the weight type.
     */
    private String isSynced;
    private String steps;
    private String stepsUnits;
    private String distance;
    private String distanceInMiles;
    private String distanceUnit;
    private String cal;
    private String calorieUnits;
    private String heartRate;
    private String heartRateUnit;
    private String sleep;
    private String readingType;
    private String readingTakenTime;
    /**
     * Formatted with one decimal and Locale.US, so the separator is always a dot whatever the
     * phone's locale; 72.36 becomes "72.4".
     */
    private String weight;
    /**
     * Copied from the bundle's "unit" text with no conversion, so the weight is only meaningful
     * read together with this field.
     */
    private String weightUnit;
    private String systolic;
    private String diastolic;
    private String pulse;
    private String spO2;
    private String spO2PR;
    private String spO2PI;
    private String thermometerValue;
    private String glucoseValue;
    private String glucoseUnit;
    private String glucoseMealTime;
    /**
     * The four keys below are primitives, so they read 0 until set; storeWeight sets none of them.
     */
    private int glucoseKeyId;
    private int thermometerKeyId;
    private int spo2id;
    private int keyidLifeTrack;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDateTimeStamp() {
        return dateTimeStamp;
    }

    public void setDateTimeStamp(String dateTimeStamp) {
        this.dateTimeStamp = dateTimeStamp;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getIsSynced() {
        return isSynced;
    }

    public void setIsSynced(String isSynced) {
        this.isSynced = isSynced;
    }

    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        this.steps = steps;
    }

    public String getStepsUnits() {
        return stepsUnits;
    }

    public void setStepsUnits(String stepsUnits) {
        this.stepsUnits = stepsUnits;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistanceInMiles() {
        return distanceInMiles;
    }

    public void setDistanceInMiles(String distanceInMiles) {
        this.distanceInMiles = distanceInMiles;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public String getCal() {
        return cal;
    }

    public void setCal(String cal) {
        this.cal = cal;
    }

    public String getCalorieUnits() {
        return calorieUnits;
    }

    public void setCalorieUnits(String calorieUnits) {
        this.calorieUnits = calorieUnits;
    }

    public String getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(String heartRate) {
        this.heartRate = heartRate;
    }

    public String getHeartRateUnit() {
        return heartRateUnit;
    }

    public void setHeartRateUnit(String heartRateUnit) {
        this.heartRateUnit = heartRateUnit;
    }

    public String getSleep() {
        return sleep;
    }

    public void setSleep(String sleep) {
        this.sleep = sleep;
    }

    public String getReadingType() {
        return readingType;
    }

    public void setReadingType(String readingType) {
        this.readingType = readingType;
    }

    public String getReadingTakenTime() {
        return readingTakenTime;
    }

    public void setReadingTakenTime(String readingTakenTime) {
        this.readingTakenTime = readingTakenTime;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public String getSystolic() {
        return systolic;
    }

    public void setSystolic(String systolic) {
        this.systolic = systolic;
    }

    public String getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(String diastolic) {
        this.diastolic = diastolic;
    }

    public String getPulse() {
        return pulse;
    }

    public void setPulse(String pulse) {
        this.pulse = pulse;
    }

    public String getSpO2() {
        return spO2;
    }

    public void setSpO2(String spO2) {
        this.spO2 = spO2;
    }

    public String getSpO2PR() {
        return spO2PR;
    }

    public void setSpO2PR(String spO2PR) {
        this.spO2PR = spO2PR;
    }

    public String getSpO2PI() {
        return spO2PI;
    }

    public void setSpO2PI(String spO2PI) {
        this.spO2PI = spO2PI;
    }

    public String getThermometerValue() {
        return thermometerValue;
    }

    public void setThermometerValue(String thermometerValue) {
        this.thermometerValue = thermometerValue;
    }

    public String getGlucoseValue() {
        return glucoseValue;
    }

    public void setGlucoseValue(String glucoseValue) {
        this.glucoseValue = glucoseValue;
    }

    public String getGlucoseUnit() {
        return glucoseUnit;
    }

    public void setGlucoseUnit(String glucoseUnit) {
        this.glucoseUnit = glucoseUnit;
    }

    public String getGlucoseMealTime() {
        return glucoseMealTime;
    }

    public void setGlucoseMealTime(String glucoseMealTime) {
        this.glucoseMealTime = glucoseMealTime;
    }

    public int getGlucoseKeyId() {
        return glucoseKeyId;
    }

    public void setGlucoseKeyId(int glucoseKeyId) {
        this.glucoseKeyId = glucoseKeyId;
    }

    public int getThermometerKeyId() {
        return thermometerKeyId;
    }

    public void setThermometerKeyId(int thermometerKeyId) {
        this.thermometerKeyId = thermometerKeyId;
    }

    public int getSpo2id() {
        return spo2id;
    }

    public void setSpo2id(int spo2id) {
        this.spo2id = spo2id;
    }

    public int getKeyidLifeTrack() {
        return keyidLifeTrack;
    }

    public void setKeyidLifeTrack(int keyidLifeTrack) {
        this.keyidLifeTrack = keyidLifeTrack;
    }
}
