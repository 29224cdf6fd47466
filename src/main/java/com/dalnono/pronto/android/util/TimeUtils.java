package com.dalnono.pronto.android.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtils {
    // date and time with or without separators, optional fraction, optional zone (none = GMT)
    private static final Pattern TIME_PATTERN = Pattern.compile(
            "(\\d{4})-?(\\d\\d)-?(\\d\\d)T(\\d\\d):?(\\d\\d):?(\\d\\d)(?:[.,](\\d+))?(Z|[+-]\\d\\d(?::?\\d\\d)?)?");

    /** XMPP time stamps: 2024-01-02T03:04:05[.123](Z|+hh:mm), or the legacy 20240102T03:04:05; null if not parsed. */
    public static Date parseISOTime(String text) {
        return parse(text);
    }

    /** XIMSS calendar time (yyyyMMdd'T'HHmmss in GMT, an optional fraction); null if not parsed. */
    public static Date parseCalendarTime(String text) {
        return parse(text);
    }

    private static Date parse(String text) {
        Matcher m = (text == null) ? null : TIME_PATTERN.matcher(text.trim());
        if (m == null || !m.matches()) {
            return null;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.clear();
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long millis = cal.getTimeInMillis();
        if (m.group(7) != null) {
            millis += Integer.parseInt((m.group(7) + "00").substring(0, 3));
        }
        String zone = m.group(8);
        if (zone != null && !zone.equals("Z")) {
            String digits = zone.substring(1).replace(":", "");
            int minutes = Integer.parseInt(digits.substring(0, 2)) * 60
                    + (digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0);
            millis -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60000L;
        }
        return new Date(millis);
    }

    /** Call duration in milliseconds as "m:ss" or "h:mm:ss". */
    public static String getPrintableCallDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        return hours > 0 ?
                String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60) :
                String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
