/*
 * Mutable bean for a user's goals (steps, calories, distance, minutes, hours, weight), kept as
 * strings along with goal height and weight units and reminder alarm settings. Numeric goals start
 * as "0", weight as "0.0", units as empty strings, and the alarm strings as null.
 * ADWeightChartFragment parses goalWeight after turning commas into dots; a zero goal or an empty
 * unit means no goal line is drawn.
 */
package jp.co.midetix.andconnect.entities;

public class Goal_value_infobean {

	private String goalSteps = "0";
	private String goalCalories = "0";
	private String goalDistance ="0";
    private String goalMint = "0";
    private String goalHour = "0";
    /**
     * Parses to zero, which tells the weight chart to draw no goal line.
     */
    private String goalWeight = "0.0";

    /**
     * 目標身長の単位
     */
    private String goalHeightScaleUnit = "";

    /**
     * 目標体重の単位
     */
    private String goalWeightScaleUnit = "";

    public String getGoalHeightScaleUnit() {
        return goalHeightScaleUnit;
    }

    public void setGoalHeightScaleUnit(String goalHeightScaleUnit) {
        this.goalHeightScaleUnit = goalHeightScaleUnit;
    }

    public String getGoalWeightScaleUnit() {
        return goalWeightScaleUnit;
    }

    /**
     * Null or empty means the goal has no unit, and the weight chart then draws no goal line.
     */
    public void setGoalWeightScaleUnit(String goalWeightScaleUnit) {
        this.goalWeightScaleUnit = goalWeightScaleUnit;
    }

    /**
     * These fields are package-private, so code in the same package can read them without the
     * accessors.
     */
    String pendingIntentValue ="0";

    private int keyidreminder = 0;
    /**
     * Null until set; the alarm strings are stored exactly as given, with no parsing or checks
     * here.
     */
    String alarmRingtoneUri;

	String alarm_time;
	String alarm_repeat_days;
	String alarm_label;
	String alarm_sound;
	String alarm_snooze;
	String alarm_enabled;

	public String getGoalSteps() {
		return goalSteps;
	}

	public void setGoalSteps(String goalSteps) {
		this.goalSteps = goalSteps;
	}

	public String getGoalCalories() {
		return goalCalories;
	}

	public void setGoalCalories(String goalCalories) {
		this.goalCalories = goalCalories;
	}

	public String getGoalDistance() {
		return goalDistance;
	}

	public void setGoalDistance(String goalDistance) {
		this.goalDistance = goalDistance;
	}

    public String getGoalWeight() {
        return goalWeight;
    }

    public void setGoalWeight(String goalWeight) {
        this.goalWeight = goalWeight;
    }

    public String getGoalMint() {
        return goalMint;
    }

    public void setGoalMint(String goalMint) {
        this.goalMint = goalMint;
    }

    public String getGoalHour() {
        return goalHour;
    }

    public void setGoalHour(String goalHour) {
        this.goalHour = goalHour;
    }

    public String getPendingIntentValue() {
        return pendingIntentValue;
    }

    public void setPendingIntentValue(String pendingIntentValue) {
        this.pendingIntentValue = pendingIntentValue;
    }
	
	public int getKeyidreminder() {
		return keyidreminder;
	}

	public void setKeyidreminder(int keyidreminder) {
		this.keyidreminder = keyidreminder;
	}
	
	public String getAlarmRingtoneUri() {
		return alarmRingtoneUri;
	}

	public void setAlarmRingtoneUri(String alarmRingtoneUri) {
		this.alarmRingtoneUri = alarmRingtoneUri;
	}
	
	public String getAlarm_time() {
		return alarm_time;
	}

	public void setAlarm_time(String alarm_time) {
		this.alarm_time = alarm_time;
	}
	
	
	public String getAlarm_repeat_days() {
		return alarm_repeat_days;
	}


	public void setAlarm_repeat_days(String alarm_repeat_days) {
		this.alarm_repeat_days = alarm_repeat_days;
	}


	public String getAlarm_label() {
		return alarm_label;
	}


	public void setAlarm_label(String alarm_label) {
		this.alarm_label = alarm_label;
	}


	public String getAlarm_sound() {
		return alarm_sound;
	}


	public void setAlarm_sound(String alarm_sound) {
		this.alarm_sound = alarm_sound;
	}


	public String getAlarm_snooze() {
		return alarm_snooze;
	}


	public void setAlarm_snooze(String alarm_snooze) {
		this.alarm_snooze = alarm_snooze;
	}


	public String getAlarm_enabled() {
		return alarm_enabled;
	}


	public void setAlarm_enabled(String alarm_enabled) {
		this.alarm_enabled = alarm_enabled;
	}
}
