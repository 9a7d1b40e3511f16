package com.telbeza.lonestar.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date helpers.
 */
public class DateUtils {

    /** Time that must pass after a stored date before the rating prompt is shown again. */
    public static final long PROMPT_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(7);

    /** True when at least the prompt interval lies between the stored date and now. */
    public static boolean hasIntervalElapsed(Date stored, Date now) {
        return now.getTime() - stored.getTime() >= PROMPT_INTERVAL_MILLIS;
    }
}
