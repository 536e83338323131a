/*
 * Logging facade for the whole process, with a lazily created singleton and a logcat-backed
 * default. getInstance creates a debug-level LogcatLogger on first use. setInstance installs a
 * logger only while none exists, so it must run before the first getInstance to have any effect.
 * Both methods lock LOCK. createTag builds a tag that starts with WM- and keeps at most 20
 * characters of the given name.
 */
package unnamed;

import android.util.Log;

public abstract class Logger {
    /**
     * Once set, the instance is never replaced: both setInstance and getInstance leave a non-null
     * value alone.
     */
    public static volatile Logger instance;
    public static final Object LOCK = new Object();
    public static final int MAX_TAG_LENGTH = 20;

    /**
     * Writes to android.util.Log only when the configured level is at or below the call's
     * priority. Log priorities run from VERBOSE 2 up to ERROR 6. For example, level INFO (4) drops
     * debug and verbose but keeps info, warn and error.
     */
    public static class LogcatLogger extends Logger {
        public final int level;

        public LogcatLogger(final int level) {
            // The base constructor ignores the level, so this class keeps it in its own field.
            super(level);
            this.level = level;
        }

        @Override
        public void debug(final String tag, final String message) {
            if (level <= Log.DEBUG) {
                Log.d(tag, message);
            }
        }

        @Override
        public void debug(final String tag, final String message,
                          final Throwable throwable) {
            if (level <= Log.DEBUG) {
                Log.d(tag, message, throwable);
            }
        }

        @Override
        public void error(final String tag, final String message) {
            if (level <= Log.ERROR) {
                Log.e(tag, message);
            }
        }

        @Override
        public void error(final String tag, final String message,
                          final Throwable throwable) {
            if (level <= Log.ERROR) {
                Log.e(tag, message, throwable);
            }
        }

        @Override
        public void info(final String tag, final String message) {
            if (level <= Log.INFO) {
                Log.i(tag, message);
            }
        }

        @Override
        public void info(final String tag, final String message,
                         final Throwable throwable) {
            if (level <= Log.INFO) {
                Log.i(tag, message, throwable);
            }
        }

        @Override
        public void verbose(final String tag, final String message) {
            if (level <= Log.VERBOSE) {
                Log.v(tag, message);
            }
        }

        @Override
        public void warn(final String tag, final String message) {
            if (level <= Log.WARN) {
                Log.w(tag, message);
            }
        }

        @Override
        public void warn(final String tag, final String message,
                         final Throwable throwable) {
            if (level <= Log.WARN) {
                Log.w(tag, message, throwable);
            }
        }
    }

    public static Logger getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                // The default level is DEBUG, so verbose messages are dropped until another logger
                // is installed first.
                instance = new LogcatLogger(Log.DEBUG);
            }
            return instance;
        }
    }

    public static void setInstance(final Logger newLogger) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = newLogger;
            }
        }
    }

    public static String createTag(final String tag) {
        final int length = tag.length();
        // A capacity of 23 holds the 3-character prefix plus at most 20 tag characters.
        final StringBuilder builder = new StringBuilder(23);
        builder.append("WM-");
        // A 25-character tag keeps its first 20 characters, giving WM- plus 20. A tag of exactly
        // 20 comes out whole on either branch. A null tag throws at length().
        if (length >= MAX_TAG_LENGTH) {
            builder.append(tag.substring(0, MAX_TAG_LENGTH));
        } else {
            builder.append(tag);
        }
        return builder.toString();
    }

    public Logger(final int level) {
    }

    public abstract void debug(String tag, String message);

    public abstract void debug(String tag, String message,
                               Throwable throwable);

    public abstract void verbose(String tag, String message);

    public abstract void error(String tag, String message);

    public abstract void error(String tag, String message,
                               Throwable throwable);

    public abstract void info(String tag, String message);

    public abstract void info(String tag, String message,
                              Throwable throwable);

    public abstract void warn(String tag, String message);

    public abstract void warn(String tag, String message,
                              Throwable throwable);
}
