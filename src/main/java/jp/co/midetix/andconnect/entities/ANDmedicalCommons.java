/*
 * Static date helpers: a signed day count between two yyyy-MM-dd strings, and two ways to get age
 * in whole years from a birth date. Each method prints any exception and returns a fallback value
 * instead of throwing.
 */
package jp.co.midetix.andconnect.entities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class ANDmedicalCommons {

    /**
     * Returns start minus end in days, rounded, so "2020-03-10" and "2020-03-01" give 9 and the
     * reverse gives -9. Rounding absorbs 23- or 25-hour days around clock changes. A parse failure
     * returns -1, the same value as a real one-day difference.
     */
    public static long DateDifference(String startDate, String endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        long seconds, minutes, hours, days;

        try {
            Date date1 = sdf.parse(startDate);
            Date date2 = sdf.parse(endDate);

            long diff = date1.getTime() - date2.getTime();
            seconds = diff / 1000 % 60;
            minutes = (diff / (60 * 1000)) % 60;
            hours = (diff / (60 * 60 * 1000)) % 24;
            days = Math.round(diff / (24.0 * 60 * 60 * 1000));

            return days;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 誕生日より年齢を計算します。
     * 年齢が負になる場合もその値を返します。
     *
     * @param y 生年
     * @param m 生月
     * @param d 生日
     * @return 年齢
     */
    public static int getYears(int y, int m, int d) {
        // m is compared with Calendar.MONTH, so it is zero-based. For example, born 1990 with m 5
        // (June) and d 15, checked on 10 June 2024: 34, then the same month with 10 < 15 gives 33.
        // A negative age is thrown and caught, so it is still printed and returned.
        Calendar birthdayCal = null;
        Calendar todayCal = null;
        int age = -1;

        try {
            birthdayCal = new GregorianCalendar();
            todayCal = new GregorianCalendar();
            int nowYear = todayCal.get(Calendar.YEAR);
            int nowMonth = todayCal.get(Calendar.MONTH);
            int nowDay = todayCal.get(Calendar.DAY_OF_MONTH);
            // 誕生日を設定
            birthdayCal.set(y, m, d);
            // 年齢を計算
            age = (nowYear - birthdayCal.get(Calendar.YEAR));
            // まだ年を取っていない場合は-1
            // 同じ年ならば、日付を比較する
            if (nowMonth < birthdayCal.get(Calendar.MONTH)) {
                --age;
            } else if (nowMonth == birthdayCal.get(Calendar.MONTH) && nowDay < birthdayCal.get(Calendar.DAY_OF_MONTH)) {
                --age;
            }
            // 止むを得ないエラーとして取り扱う。
            if (age < 0) {
                throw new IllegalArgumentException("age < 0");
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        System.out.println(age);
        return age;
    }

    /**
     * The returned age is the whole years of a Joda Period from midnight on the birthday to now,
     * which overwrites the manual result; Joda months run 1 to 12. A parse failure returns 0, and
     * a failure building the Joda date returns the manual result.
     */
    public static int getYears2(int y, int m, int d) {

        String dateInString = y+"-"+m+"-"+d;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        int age = 0;

        try{

            Date birthdayCal = sdf.parse(dateInString);
            GregorianCalendar todayCal = new GregorianCalendar();
            int nowYear = todayCal.get(Calendar.YEAR);
            int nowMonth = todayCal.get(Calendar.MONTH);
            int nowDay = todayCal.get(Calendar.DAY_OF_MONTH);

            dateInString = nowYear+"-"+nowMonth+"-"+nowDay;
            Date currentDate = sdf.parse(dateInString);


            Calendar callBirthday = new GregorianCalendar();
            callBirthday.setTime(birthdayCal);

            Calendar callTOday = new GregorianCalendar();
            callTOday.setTime(currentDate);

            callTOday.get(Calendar.YEAR);
            callBirthday.get(Calendar.YEAR);

            age = nowYear - y;
            // まだ年を取っていない場合は-1
            // 同じ年ならば、日付を比較する
            if (nowMonth < m) {
                --age;
            } else if (nowMonth == m && nowDay < d) {
                --age;
            }

            DateTime birthday = new DateTime(y, m,d,0,0,0,0);
            DateTime today = new DateTime();

            Period p = new Period(birthday, today);
            age=p.getYears();
            System.out.println(age);

        }catch (Exception e){
            e.printStackTrace();
        }

        System.out.println(age);
        return age;
    }

}
