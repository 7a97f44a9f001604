/*
 * Formats millisecond timestamps for display, either as a date and time or as a relative phrase.
 */
package org.norneto.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String formatDate(long date) {
        // The separator between date and time is a non-breaking space, so the two stay on one
        // line.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd\u00a0HH:mm");
        return sdf.format(new Date(date));
    }
    public static String formatRelativeTime(long date) {
        // Elapsed seconds: 1 to 59 show seconds, under an hour shows minutes (90 gives 1), under a
        // day shows hours, then fixed words for one and two days. Zero, negative values and three
        // days or more fall back to formatDate.
        long delta = (System.currentTimeMillis() - date) / 1000;
        StringBuffer str = new StringBuffer();
        if (delta > 0 && delta < 60) {
            str.append(delta + "秒前");
        } else if (delta >= 60 && delta < 3600) {
            str.append(delta / 60+ "分钟前");
        } else if (delta >= 3600 && delta < 86400) {
            str.append(delta / 3600  + "小时前");
        } else if (delta >= 86400 && delta < 172800) {
            str.append("昨天");
        } else if (delta >= 172800 && delta < 259200){
            str.append("前天");
        } else {
            str.append(formatDate(date));
        }
        return str.toString();
    }
}
