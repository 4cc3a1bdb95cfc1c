/*
 * Keeps the app's alarm reminders and their label choices in memory, loaded from the logged-in
 * user's database. ReminderItem holds one alarm, with its repeat days as a seven-bit mask (bit 0
 * Sunday to bit 6 Saturday). Each change goes through this manager: it writes the database first,
 * then tells AlarmService to set or cancel the alarm, then updates the in-memory list. Stored
 * times use the "KK:mma" text form and stored repeat days use comma-joined English day names, and
 * the load code parses both forms back. getInstance reloads both lists when the stored login name
 * differs from the user last read.
 */
package jp.co.midetix.andconnect;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import jp.co.midetix.andconnect.entities.AndMedical_App_Global;
import jp.co.midetix.andconnect.entities.DataBase;
import jp.co.midetix.andconnect.entities.Goal_value_infobean;
import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

/**
 * リマインダー(アラーム)機能を管理するクラス
 */
public class ReminderManager {
    /**
	 * アラーム一件分の情報をまとめたクラス。
	 * このアラームが表示される時間(時間、分)や、繰り返しの状況(どの曜日に繰り返すか)、アラームの音などをまとめています。
	 */
    public static class ReminderItem implements Serializable{
    	/**
    	 * A fixed serial version lets an item put into an Intent extra or Bundle be read back as
    	 * the same class by AlarmService and the label and repeat screens.
    	 */
    	private static final long serialVersionUID = 1L;
    	/**
    	 * A private constructor means only ReminderManager can create an item, through newItem or
    	 * clone, so new items start with the current time and the default ringtone.
    	 */
    	private ReminderItem(){}
    	/*アラームの状態(ONかOFF)*/
    	public boolean isEnabled;    	
    	/*繰り返しの状態(どの曜日に繰り返すか)*/
    	public int repeatMask;
    	/*アラームの時間(時間)*/
    	public int hour;
    	/*アラームの時間(分)*/
    	public int minute;
    	/*スヌーズの状態(ONかOFF)*/
    	public boolean isSnooze;
    	/*スヌーズの回数*/
    	public int snoozeCount;
    	/*ラベル*/
    	public String label;
    	/*サウンド(着信音のタイトル)*/
    	public String sound;
    	/*　アラームにより着信音の状態*/
    	public boolean isSoundOn;
    	/*該当アラームを一意に識別するための ＩＤ*/
    	public long id;
    	public long triggerAtMillis;
    	/*　ラベルをロードするか*/
    	public boolean isLoadDefalutLabel=false;
    	
    	/**
    	 * This is the default ringtone URI as text, written by getSoundText and saved to and
    	 * loaded from the database with the item.
    	 */
    	public String alarmRingtoneUri;    	
    	                     
    	/**
    	 * Copies id, on/off state, snooze flag, time, label, repeat mask, sound title and ringtone
    	 * URI. snoozeCount, isSoundOn, triggerAtMillis and isLoadDefalutLabel are not copied, so
    	 * in the copy they keep their default values.
    	 */
    	public ReminderItem clone() {
    		ReminderItem c = new ReminderItem();
    		c.id = id;
    		c.isEnabled = isEnabled;
    		c.isSnooze = isSnooze;
    		c.hour=hour;
    		c.minute = minute;
    		c.label = label;
    		c.repeatMask = repeatMask;
    		c.sound = sound;
    		c.alarmRingtoneUri = alarmRingtoneUri;
    		return c;
    	}
    	
    	/*　アラームの時間をリソースの書式で返す*/
		public String getAlarmTime(){
			// The pattern comes from a string resource, and Locale.US keeps AM/PM markers and
			// digits the same on every device.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AndMedical_App_Global.getApp().getString(R.string.date_formatte_hh_mmy), Locale.US);
			// The date (1 February 2000, because month 1 is February in Calendar) is only a
			// carrier, since the pattern formats just the hour and minute.
			Calendar calendar = new GregorianCalendar(2000, 1, 1, hour, minute, 0);
			String time = simpleDateFormat.format(calendar.getTime());
			return time;
		}
    	public long getId(){
    		return this.id;
    	}
    	public void setId(long id){
    		this.id = id;
    	}
    	
    	/*　アラームの繰り返し状況をテキストで表現*/
    	public String getRepeatText() {
    		
    		// The text is built by adding a separator before every day except the first. For mask
    		// 34 (bits 1 and 5) the result is Monday, then the week_separator resource, then
    		// Friday.
    		String result = "";
    		String commaString = ReminderManager.getContext().getString(R.string.week_separator);
			String comma = "";        	
        	Context context = AndMedical_App_Global.getApp();
        	 // A mask of 0 matches none of the seven bit tests below, so the result stays the
        	 // "never" text.
        	 if (repeatMask == 0) {
     			comma = "";
             	result = context.getResources().getString(R.string.text_never);
              }

        		// The day order here (Sunday at bit 0 through Saturday at bit 6) must match
        		// getRepeatTextForDatabase and the parser in loadReminderItems.
        		if ((repeatMask & (1 << 0)) != 0) {
        			result += comma;
        			comma = commaString;	
        			result += context.getString(R.string.week_sun);
        		}
        		if ((repeatMask & (1 << 1)) != 0) {
        			result += comma;
        			comma = commaString;
        			result += context.getString(R.string.week_mon);
        		}
        		if ((repeatMask & (1 << 2)) != 0) {
        			result += comma;
        			comma = commaString;
        			result += context.getString(R.string.week_tue);
        		}
        		if ((repeatMask & (1 << 3)) != 0) {
        			result += comma;
        			comma = commaString;
        			result += context.getString(R.string.week_wed);
        		}
        		if ((repeatMask & (1 << 4)) != 0) {
        			result += comma;
        			comma = commaString;
        			result += context.getString(R.string.week_thu);
        		}
        		if ((repeatMask & (1 << 5)) != 0) {
        			result += comma;
        			comma = commaString;
        			result += context.getString(R.string.week_fri);
        		}
        		if ((repeatMask & (1 << 6)) != 0) {
        			result += comma;
        			comma = commaString;
        			result += context.getString(R.string.week_sat);
        		}
			return result;
    	}
    	/**
    	 * The stored form does not depend on the language: mask 0x41 becomes "Sun,Sat" and mask 0
    	 * becomes "Never". loadReminderItems matches none of its day names against "Never", so
    	 * that text loads back as mask 0.
    	 */
    	private String getRepeatTextForDatabase() {
    		if(repeatMask == 0)
    			return "Never";
    		String result = "";
    		String comma = "";
    		if ((repeatMask & (1 << 0)) != 0) {
    			result += comma+"Sun";
    			comma = ",";
    		}
    		if ((repeatMask & (1 << 1)) != 0) {
    			result += comma+"Mon";
    			comma = ",";
    		}
    		if ((repeatMask & (1 << 2)) != 0) {
    			result += comma+"Tue";
    			comma = ",";
    		}
    		if ((repeatMask & (1 << 3)) != 0) {
    			result += comma+"Wed";
    			comma = ",";
    		}
    		if ((repeatMask & (1 << 4)) != 0) {
    			result += comma+"Thu";
    			comma = ",";
    		}
    		if ((repeatMask & (1 << 5)) != 0) {
    			result += comma+"Fri";
    			comma = ",";
    		}
    		if ((repeatMask & (1 << 6)) != 0) {
    			result += comma+"Sat";
    			comma = ",";
    		}
    		return result;
    	}
		/**
		 * day is a bit index from 0 (Sunday) to 6 (Saturday). The repeat screen passes the list
		 * row position here.
		 */
		public boolean isRepeatChecked(int day) {
			return (repeatMask & (1 << day)) != 0;
		}
		public void setRepeatMask(int day){
			repeatMask |= (1 << day);
			
		}
		public void clearRepeatMask(int day){
			repeatMask &= (~(1 << day));
			
		}
		/**
		 * 0x7f sets all seven day bits, so "every day" is true only when each day is checked and
		 * no bit above bit 6 is set.
		 */
		public boolean isRepeatCheckedAsEveryday(){
			return repeatMask == 0x7f;
		}
		public void setRepeatMaskAsEveryday(){
			repeatMask = 0x7f; //7bit
		}
		public void clearRepeatMaskAsEveryday(){
			repeatMask = 0x00;
		}
		
    	public String getSoundText() {
    		// Reads the system default phone ringtone, not the ringtone saved on this item, and
    		// returns null if there is none or its Ringtone can't be created.
    		Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(ReminderManager.getContext(), RingtoneManager.TYPE_RINGTONE);
    		if (defaultRingtoneUri == null) {
    			return null;
    		}
    		// This side effect saves the default ringtone's URI on the item even when the title
    		// lookup below then returns null.
    		alarmRingtoneUri = defaultRingtoneUri.toString();
    		Ringtone ringtone = RingtoneManager.getRingtone(ReminderManager.getContext(), defaultRingtoneUri);
    		if (ringtone == null) {
    			return null;
    		}
    		return ringtone.getTitle(ReminderManager.getContext());
    	}
    }


	/**
	 * アラームのラベルの情報をまとめたクラス
	 */
    public static class ReminderLabel {
    	/**
    	 * This is the label text shown in the list and copied into ReminderItem.label when the
    	 * label is chosen.
    	 */
    	public String text;
    	/**
    	 * This is true for labels from the database and for those added by addLabel. The built-in
    	 * labels from the resource array get false, so the label screen never shows a delete
    	 * button for them.
    	 */
    	public boolean canDelete = true;
    	
    }

	/**
	 * アラームのリスト
	 */
    private List<ReminderItem> items = new ArrayList<ReminderItem>();

	/**
	 * アラームのラベルのリスト
	 */
    private List<ReminderLabel> labels = new ArrayList<ReminderLabel>();
    /**
     * Items are read before labels. Both are read here, and again by getInstance for another user.
     */
    private ReminderManager() {
        loadReminderItems();
        loadReminderLabels();
    }

	/**
	 * リマインダー機能の一般的な処理を提供するためのクラスのシングルトンを取得
	 * @return リマインダー機能の一般的な処理を提供するためのクラスのシングルトン
	 */
    public static ReminderManager getInstance() {
        // The holder class is initialized on the first call, which is when the database is first
        // read. After a user switch both lists are read again from the new user's database.
        ReminderManager manager = Singleton.INSTANCE;
        // loginUserName holds the user last read by database(), so a different stored login name
        // means the lists belong to another user.
        if (!ADSharedPreferences.getString("login_username", "").equals(manager.loginUserName)) {
            // Both lists are cleared before the reload because the load methods append, and would
            // otherwise duplicate entries.
            manager.items.clear();
            manager.labels.clear();
            manager.loadReminderItems();
            manager.loadReminderLabels();
        }
        return manager;
    }

	/**
	 * セットされたコンテキスト。
	 */
    private static Context CONTEXT = null;

	/**
	 * コンテキストを取得します。
	 */
    private static Context getContext() {
        // A context passed to setContext is used first; otherwise the application object is used.
        if (CONTEXT != null) {
        	return CONTEXT;
		}

        return AndMedical_App_Global.getApp();
    }

	/**
	 * コンテキストをセットします。
	 */
    public static void setContext(Context context) {
    	CONTEXT = context;
    }

	/**
	 * データベース上に存在するアラームをマスターとしてロードする。
	 */
    private void loadReminderItems() {
    	// database() runs before its argument is evaluated, so loginUserName already holds the
    	// current stored login name when it is passed here.
    	for(Goal_value_infobean rowinfo : database().getReminderItems(loginUserName))
    	{
    		// newItem supplies the defaults, such as the default ringtone, and the row values
    		// below then overwrite most fields.
    		ReminderItem item = newItem(); 
    		String listData = rowinfo.getAlarm_repeat_days();
    		// Each comma-separated day name sets its bit; any other text, including "Never", sets
    		// nothing.
    		String[] strary = listData.split(",");
        	for (String s : strary) {
        		if(s.equals("Sun"))
        			item.repeatMask |= (1 << 0);
        		else if(s.equals("Mon"))
        			item.repeatMask |= (1 << 1);
        		else if(s.equals("Tue"))
        			item.repeatMask |= (1 << 2);
        		else if(s.equals("Wed"))
        			item.repeatMask |= (1 << 3);
        		else if(s.equals("Thu"))
        			item.repeatMask |= (1 << 4);
        		else if(s.equals("Fri"))
        			item.repeatMask |= (1 << 5);
        		else if(s.equals("Sat"))
        			item.repeatMask |= (1 << 6);
        	}
    		item.id = rowinfo.getKeyidreminder();
    		// Only the exact text "on" counts as enabled; any other value gives false.
    		item.isEnabled = (rowinfo.getAlarm_enabled().equals("on"))?true:false;
			item.isSnooze = (rowinfo.getAlarm_snooze().equals("on"))?true:false;
    		String time = rowinfo.getAlarm_time();
    		// The text has the "KK:mma" form: "03:30PM" gives hour 3, minute 30, and then PM adds
    		// 12 to make 15. Because KK runs from 0 to 11, noon is stored as "00:00PM" and becomes
    		// 12, while midnight is "00:00AM" and stays 0.
    		item.hour = Integer.parseInt(time.substring(0,2));
    		item.minute = Integer.parseInt(time.substring(3,5));
    		if(time.substring(5, 7).equals("PM"))
    			item.hour += 12;
    		item.label = rowinfo.getAlarm_label();
    		item.repeatMask = item.repeatMask;
    		item.sound = rowinfo.getAlarm_sound();
    		item.alarmRingtoneUri = rowinfo.getAlarmRingtoneUri();
    		items.add(item);
    	}
    }
	/**
	 * リマインダーのラベルを読み込む。
	 */
    public void loadReminderLabels() {
    	// Labels from the database are added first and can be deleted. The built-in labels from
    	// resources follow and are marked as not deletable.
    	for(String str : database().getReminderLabels())
        {
            ReminderLabel label = new ReminderLabel();
            label.text = str;
            label.canDelete = true;
            labels.add(label);
        }
        String[] labels_static = getContext().getResources().getStringArray(R.array.reminder_label_static);
        for (String s : labels_static) {
            ReminderLabel label = new ReminderLabel();
            label.text = s;
            label.canDelete = false;
            labels.add(label);
		}
    }

	/**
	 * ラベルのリストを取得する。
	 * @return ラベルのリスト
	 */
    public List<ReminderLabel> getLabels() {
       // This returns the live list, so callers see later adds and removes, and any change they
       // make alters the manager's own state.
       return labels;
    }

	/**
	 * ラベルの数を返す。
	 * @return ラベルの数
	 */
    public int getNumberOfLabels() {
        return labels.size();
    }

	/**
	 * ラベルを取得する。(実質ラベルのリストのgetと等価)
	 */
    public ReminderLabel getLabel(int position) {
        return labels.get(position);
    }

	/**
	 * position and label must refer to the same entry: the database delete matches by text, while
	 * the list remove uses the index.
	 */
	public void removeLabel(int position, ReminderLabel label){
		database().deleteReminderLabel(label.text);
		labels.remove(position);
	}
    /**
     * The new label is saved to the database and put at the top of the list, with canDelete left
     * at its default of true.
     */
    public void addLabel(String label){
    	database().addReminderLabel(label);
    	ReminderLabel reminderLabel = new ReminderLabel();
    	reminderLabel.text = label;
    	labels.add(0, reminderLabel);
    }
    /**
     * This label only goes to the end of the in-memory list and is not written to the database, so
     * a reload drops it.
     */
    public void loadDefaultlabelItems(String defaultlabel){
    	ReminderLabel reminderLabel = new ReminderLabel();
    	reminderLabel.text = defaultlabel;
    	labels.add(reminderLabel);
    }
	/**
	 * 現在時刻を初期値とした新しいリマインダーアイテムを作成する。
	 */
    public ReminderItem newItem() {
        ReminderItem item = new ReminderItem();

        // The new item starts at the current local hour (0 to 23) and minute, enabled and without
        // snooze.
        Calendar calendar = Calendar.getInstance();

        item.isEnabled = true;
        item.isSnooze = false;
        item.hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        item.minute = calendar.get(GregorianCalendar.MINUTE);
        item.label = "";
        // getSoundText also fills alarmRingtoneUri, so a new item carries both the default
        // ringtone's title and its URI.
        item.sound = item.getSoundText();
        return item;
    }
	public int getNumberOfItems() {
        return items.size();
    }
    
    // リマインダー用のログインユーザー名
    private String loginUserName = null;
    public DataBase database(){
    	// Each call rereads the login name and opens a new DataBase for that user, so both
    	// loginUserName and the target database follow the current login.
    	loginUserName = ADSharedPreferences.getString("login_username", "");
    	return new DataBase(getContext(), loginUserName);
    }

    public ReminderItem getItem(int position) {
        return items.get(position);
    }
    /**
     * The database row is deleted, then the alarm is cancelled using the item's data, and only
     * then is the item removed from the list.
     */
    public void removeItem(int position, ReminderItem item){
        /*ここでＤＢよりアイテムを削除*/
    	database().deleteReminderItem(item.id);
        cancelAlarm(item);  /*削除したアイテムのアラームをキャンセルする*/

        items.remove(position);
    }
    /**
     * item.id is taken from the database insert, then its alarm is set. Returns the new item's
     * index.
     */
    public int addItem(ReminderItem item){
    	Goal_value_infobean ginfo=convertItemToInfoBean(item);
    	// database() runs before loginUserName is read as the argument, so the row is saved under
    	// the current user. The id it returns is set before setAlarm, so the alarm service
    	// receives the database id.
    	item.id=database().addReminderItem(ginfo,loginUserName);
    	setAlarm(item);
        items.add(item);
        return items.size() - 1;
    }
    /**
     * The item at position is replaced in place, so the list order stays the same. setAlarm is
     * sent the new item, so the alarm is set again with its current settings.
     */
    public void updateItem(int position, ReminderItem item){
    	Goal_value_infobean ginfo=convertItemToInfoBean(item);
    	database().updateReminderItem(item.id, ginfo);
    	items.remove(position);
        setAlarm(item);   
        items.add(position, item);
    }
    /**
     * The item is found by id rather than by position, and only the database and the list are
     * updated, with no alarm intent sent. If no id matches, nothing changes.
     */
    public void updateItemWithoutControllingAlarm(ReminderItem newItem){
    	for (int i = 0; i < items.size(); i++) {
			if (items.get(i).id == newItem  .id) {
				Goal_value_infobean ginfo=convertItemToInfoBean(newItem);
		    	database().updateReminderItem(newItem.id, ginfo);
		    	items.remove(i);
		    	items.add(i, newItem);
				break;
			}
		}
    }
    private Goal_value_infobean convertItemToInfoBean(ReminderItem item){
		// Locale.US keeps "AM"/"PM" in English so loadReminderItems can read them: 15:05 is stored
		// as "03:05PM" and 0:00 as "00:00AM".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("KK:mma", Locale.US);
		Calendar calendar = new GregorianCalendar(2000, 1, 1, item.hour, item.minute, 0);
		String time = simpleDateFormat.format(calendar.getTime());
		Goal_value_infobean ginfo=new Goal_value_infobean();
		ginfo.setAlarm_time(time);
		ginfo.setAlarm_repeat_days(item.getRepeatTextForDatabase());
		ginfo.setAlarm_sound(item.sound);
		ginfo.setAlarm_label(item.label);
		ginfo.setAlarmRingtoneUri(item.alarmRingtoneUri);
		// Flags are stored as the text "on" or "off", the same values loadReminderItems compares
		// against.
		ginfo.setAlarm_snooze((item.isSnooze == true)?"on":"off");
		ginfo.setAlarm_enabled((item.isEnabled == false)?"off":"on");
		return ginfo;
    }
    
    /**
     * Asks AlarmService to set the alarms again; this intent carries no item.
     */
    public void setAllAlarms() {
        Intent intent = new Intent(getContext(), AlarmService.class);
        intent.setAction("jp.co.midetix.andconnect.alarmservice.action.SET_ALL_ALARMS");
        getContext().startService(intent);
    }

    /**
     * The item travels as a Serializable extra under the key "item", so the service works with a
     * copy taken when the intent is sent.
     */
    public void setAlarm(ReminderItem item) {
        Intent intent = new Intent(getContext(), AlarmService.class);
        intent.setAction("jp.co.midetix.andconnect.alarmservice.action.SET_ALARM");
        intent.putExtra("item", item);
        getContext().startService(intent);
    }

    /**
     * This sends the same "item" extra as setAlarm with the cancel action, so the service can find
     * that alarm by the item's data.
     */
    public void cancelAlarm(ReminderItem item) {
        Intent intent = new Intent(getContext(), AlarmService.class);
        intent.setAction("jp.co.midetix.andconnect.alarmservice.action.CANCEL_ALARM");
        intent.putExtra("item", item);
        getContext().startService(intent);
    }
	/**
	 * ReminderManagerクラスのシングルトンを一意にするためのクラス
	 */
    private static class Singleton {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization creates the instance exactly once, even when several threads call at the
         * same time.
         */
        private static final ReminderManager INSTANCE = new ReminderManager();
    }
}
