/*
 * Date helpers: static whole-unit differences between two Calendars, timestamp formatting, and
 * lenient parsing with fallbacks, plus two instance methods that format with patterns from string
 * resources. The static methods swallow exceptions, print them, and return 0, "" or a fallback
 * date. The instance methods need the singleton's weak context to have been set first; getInstance
 * only creates the object and leaves context null.
 */
package com.eldebex.smsparser3.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import android.content.Context;
import android.os.Build;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class DateUtils {

    public WeakReference<Context> context;

    private static volatile DateUtils instance = null;

    private DateUtils() {}

    /**
     * On API 26 and later, both instants are shifted to the default zone and ChronoUnit counts
     * complete years. That result is signed, so an end before the start gives a negative number.
     * Older devices use Joda with Math.abs, which always gives a non-negative count.
     */
    public static int yearsBetween(Calendar start, Calendar end) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDateTime ldt1 = LocalDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault());
                LocalDateTime ldt2 = LocalDateTime.ofInstant(end.toInstant(), ZoneId.systemDefault());

                // ChronoUnit returns a long and the cast narrows it to int. Years cannot overflow,
                // but secondsBetween uses the same cast and wraps past about 68 years.
                return (int) ChronoUnit.YEARS.between(ldt1, ldt2);
            } else {
                return Math.abs(Years.yearsBetween(new DateTime(start), new DateTime(end)).getYears());
            }
        } catch (Exception e) {
            // Any exception, such as a null Calendar, ends here, so a 0 result can mean either no
            // difference or a failure.
            ThrowableExtension.printStackTrace(e);
            return 0;
        }
    }

    public static DateUtils getInstance() {
        if (instance == null) {
            synchronized (DateUtils.class) {
                if (instance == null) {
                    instance = new DateUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the pattern from the extension's DATE_FORMAT parameter. A null extension or a missing
     * parameter falls back to day.month.year with 24-hour time.
     */
    public static String formatTimestampWithSetting(Long timestamp, Extension extension) {
        Parameter dateFormatParam = extension == null ? null : extension.getParameter(ParameterKey.DATE_FORMAT);
        return formatTimestamp(timestamp, dateFormatParam != null ? dateFormatParam.value : "dd.MM.yyyy HH:mm:ss");
    }

    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe. A null
     * timestamp fails on unboxing and an invalid pattern throws IllegalArgumentException; both are
     * caught and yield "".
     */
    public static String formatTimestamp(Long timestamp, String format) {
        String returnValue;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            returnValue = sdf.format(calendar.getTime());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            returnValue = "";
        }
        return returnValue;
    }

    /**
     * The fallback is the epoch, Date(0), so callers cannot tell a failed parse from a real epoch
     * value.
     */
    public static Date parseDate(String date, String format) {
        return parseDateOr(date, format, new Date(0));
    }

    /**
     * SimpleDateFormat is lenient by default and parses from the start of the string, ignoring
     * trailing text. ParseException, or a null date or format, returns the supplied fallback.
     */
    public static Date parseDateOr(String date, String format, Date fallback) {
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).parse(date);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return fallback;
        }
    }

    /**
     * Same scheme as yearsBetween: signed on API 26 and later, absolute through Joda before that,
     * and 0 on any exception.
     */
    public static int monthsBetween(Calendar start, Calendar end) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDateTime startTime = LocalDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault());
                LocalDateTime endTime = LocalDateTime.ofInstant(end.toInstant(), ZoneId.systemDefault());

                return (int) ChronoUnit.MONTHS.between(startTime, endTime);
            } else {
                return Math.abs(Months.monthsBetween(new DateTime(start), new DateTime(end)).getMonths());
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Counts complete weeks only. On API 26 and later, a start at 10:00 and an end at 09:00
     * fourteen days later gives 1, because the second week is one hour short.
     */
    public static int weeksBetween(Calendar start, Calendar end) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDateTime startTime = LocalDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault());
                LocalDateTime endTime = LocalDateTime.ofInstant(end.toInstant(), ZoneId.systemDefault());

                return (int) ChronoUnit.WEEKS.between(startTime, endTime);
            } else {
                return Math.abs(Weeks.weeksBetween(new DateTime(start), new DateTime(end)).getWeeks());
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Counts whole days between wall-clock times in the default zone. For example, 10:00 to 09:30
     * three days later gives 2.
     */
    public static int daysBetween(Calendar start, Calendar end) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDateTime startTime = LocalDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault());
                LocalDateTime endTime = LocalDateTime.ofInstant(end.toInstant(), ZoneId.systemDefault());

                return (int) ChronoUnit.DAYS.between(startTime, endTime);
            } else {
                return Math.abs(Days.daysBetween(new DateTime(start), new DateTime(end)).getDays());
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Truncates toward zero, so 10:00 to 12:59 gives 2 hours. It shares the sign rule of the other
     * methods.
     */
    public static int hoursBetween(Calendar start, Calendar end) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDateTime startTime = LocalDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault());
                LocalDateTime endTime = LocalDateTime.ofInstant(end.toInstant(), ZoneId.systemDefault());

                return (int) ChronoUnit.HOURS.between(startTime, endTime);
            } else {
                return Math.abs(Hours.hoursBetween(new DateTime(start), new DateTime(end)).getHours());
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Same pattern at minute granularity; partial minutes are dropped.
     */
    public static int minutesBetween(Calendar start, Calendar end) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDateTime startTime = LocalDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault());
                LocalDateTime endTime = LocalDateTime.ofInstant(end.toInstant(), ZoneId.systemDefault());

                return (int) ChronoUnit.MINUTES.between(startTime, endTime);
            } else {
                return Math.abs(Minutes.minutesBetween(new DateTime(start), new DateTime(end)).getMinutes());
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return 0;
        }
    }

    /**
     * The long-to-int cast wraps for spans longer than Integer.MAX_VALUE seconds, roughly 68
     * years.
     */
    public static int secondsBetween(Calendar start, Calendar end) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDateTime startTime = LocalDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault());
                LocalDateTime endTime = LocalDateTime.ofInstant(end.toInstant(), ZoneId.systemDefault());

                return (int) ChronoUnit.SECONDS.between(startTime, endTime);
            } else {
                return Math.abs(Seconds.secondsBetween(new DateTime(start), new DateTime(end)).getSeconds());
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Reads the pattern from the format_datetime resource in the default locale. If context was
     * never set, or the Context has been collected, getContext or getResources throws.
     */
    public final String formatFullDateTime(Date date) {
        return new SimpleDateFormat(getContext().getResources().getString(R.string.format_datetime), Locale.getDefault()).format(date);
    }

    public final String formatShortDate(Date date) {
        return new SimpleDateFormat(getContext().getResources().getString(R.string.format_date), Locale.getDefault()).format(date);
    }

    /**
     * Returns null once the referenced Context has been garbage collected, and throws if the
     * context field itself was never assigned.
     */
    public final Context getContext() {
        return context.get();
    }
}
