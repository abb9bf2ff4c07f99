/*
 * Formats values for display: byte sizes as B, K or M, counts in units of 万 or 亿, and timestamps
 * either as a pattern or as a relative phrase. It also matches email text and checks for empty or
 * "null" strings. formatTimeCompareSec converts seconds to milliseconds and passes them to
 * formatTimeCompareMs, which compares calendar fields against the current time and falls back to
 * formatTime for older dates.
 */
package org.quatetix.library.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StringUtil {
    static final int TEN_THOUSAND = 10000;
    static final int HUNDRED_MILLION = 100000000;

    /**
     * 判断一个字符串是否为邮箱
     */
    public static boolean isEmail(String str) {
        // The whole string must match; a null str throws.
        return str.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
    }

    /**
     * 将文件大小格式化成可读的大小
     * 
     * @param size 单位为Byte
     * @return xxB, xxK or xxM
     */
    public static String formatReadableSize(long size) {
        // Sizes of at least 1048576 bytes get two decimals: 3145728 gives "3.00M" and 1572864
        // gives "1.50M". Smaller sizes use integer division, so 1536 gives "1K" and 1000 gives
        // "1000B".
        if (size / 1024 / 1024 > 0) {
            float tmpSize = (float) size / (1024 * 1024);
            DecimalFormat df = new DecimalFormat("#.00");
            return df.format(tmpSize) + "M";
        } else {
            if (size / 1024 > 0) {
                return size / 1024 + "K";
            } else {
                return size + "B";
            }
        }
    }

    /**
     * 将文件大小格式化成可读的大小
     * 
     * @param size 单位为Byte
     * @return xxB, xxK or xxM
     */
    public static String formatReadableSize(String size) {
        String result = "";
        try {
            // Any text that Long.parseLong rejects, such as "12KB" or null, yields an empty
            // string.
            result = formatReadableSize(Long.parseLong(size));
        } catch (Exception e2) {
        }
        return result;
    }

    /**
     * 将评论、赞、访问量、阅读量等数量格式化：不足1万原样输出，超过1亿以亿为单位，其余以万为单位
     * 
     * @param count 评论、赞、访问量、阅读量等数量
     */
    public static String formatReadableCount(long count) {
        try {
            // Values below 10000, negatives included, print as they are; 12345 gives "1万+" and
            // 250000000 gives "2亿+". Exactly 100000000 is not above the threshold, so it gives
            // "10000万+".
            if (count < TEN_THOUSAND)
                return String.valueOf(count);
            if (count > HUNDRED_MILLION) {
                return String.valueOf(count / HUNDRED_MILLION).concat("\u4ebf+");// 亿为单位
            } else {
                return String.valueOf(count / TEN_THOUSAND).concat("\u4e07+");// 万为单位
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String formatTime(long timeMillis, String format) {
        // A new formatter is built on each call, using the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(new Date(timeMillis));
    }

    /**
     * 显示时间（秒）
     */
    public static String formatTimeCompareSec(Long time) {
        if (time != null) {
            return formatTimeCompareMs(time * 1000l);
        }
        return "";
    }

    /**
     * 显示时间（毫秒）
     */
    public static String formatTimeCompareMs(Long time) {
        if (time != null) {
            try {
                // The current time, or any later time, reads as 刚刚.
                if (time >= System.currentTimeMillis()) return "刚刚";
                Calendar calendar = Calendar.getInstance();
                int nowYear = calendar.get(Calendar.YEAR);
                int nowMonth = calendar.get(Calendar.MONTH) + 1;
                int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
                int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
                int nowMinute = calendar.get(Calendar.MINUTE);
                calendar.setTime(new Date(time));
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // Each field difference is taken on its own, not as one elapsed span.
                int yearinterval = nowYear - year;
                int monthinterval = nowMonth - month;
                int daysinterval = nowDay - day;
                int hourinterval = nowHour - hour;
                int minuteinterval = nowMinute - minute;
                String str;
                // The first positive difference, checked in the order year, month, day, hour,
                // minute, decides the output; negative ones are passed over. A time of 10:50
                // checked at 11:10 the same day has hourinterval 1, so it gives "1小时前" although 20
                // minutes passed. March 31 seen on April 1 has monthinterval 1 and gets the full
                // date.
                if (yearinterval > 0) {
                    str = formatTime(time, "yyyy-MM-dd HH:mm");
                    return str;
                }
                if (monthinterval > 0) {
                    str = formatTime(time, "yyyy-MM-dd HH:mm");
                    return str;
                }
                if (daysinterval > 0) {
                    str = daysinterval + "天前";
                    return str;
                }
                if (hourinterval > 0) {
                    str = hourinterval + "小时前";
                    return str;
                }
                if (minuteinterval > 0) {
                    str = minuteinterval + "分钟前";
                    return str;
                }
                // Reached when no field difference is positive, for example within the same
                // minute.
                if (minuteinterval <= 0)
                    return "刚刚";
                else {
                    str = formatTime(time, "yyyy-MM-dd HH:mm");
                    return str;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String getString(String text, String defaultValue) {
        return !TextUtils.isEmpty(text) ? text : defaultValue;
    }

    public static boolean isNULL(String s) {
        // True for null, for empty text, and for "null" in any casing with surrounding whitespace,
        // such as " NULL ".
        return TextUtils.isEmpty(s) ? true : s.toLowerCase().trim().equals("null");
    }
}
