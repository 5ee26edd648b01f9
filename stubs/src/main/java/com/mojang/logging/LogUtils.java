// Stand-in for the host class com.mojang.logging.LogUtils.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Gives each class its logger. */
public final class LogUtils {
    private LogUtils() {}

    /** The logger named after the calling class. */
    public static Logger getLogger() {
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
