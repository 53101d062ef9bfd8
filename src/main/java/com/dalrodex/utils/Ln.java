package com.dalrodex.utils;

import android.content.Context;
import android.util.Log;

import com.dalrodex.playscapeapp.DalrodexConfig;

import java.util.Locale;

/**
 * Log helper static class.
 * 
 * Allows message text formatting. Wraps Android
 * logger tags to allow more simple uniform tagging.
 * 
 */
public class Ln {

    /**
     * Starts at VERBOSE with an empty scope, so calls made before init() pass every level check
     * and log with an empty tag.
     */
    protected static BaseConfig config = new BaseConfig();
    /**
     * Replaced in init(); until then messages go through this default printer.
     */
    protected static Print print = new Print();

    private Ln() {
    }

    /**
     * Send a {@link Log#DEBUG} log message and log the exception.
     * 
     * @param t
     *        An exception to log
     */
    public static int d(Throwable t) {
        // Each method returns what Print.println returns, or 0 when the level check filters the
        // message out.
        int result = 0;
        // Levels compare numerically: VERBOSE < DEBUG < INFO < WARN < ERROR < ASSERT, so a message
        // passes when its priority is at or above minimumLogLevel.
        if (config.minimumLogLevel <= Log.DEBUG) {
            result = print.println(Log.DEBUG, Log.getStackTraceString(t));
        }
        return result;
    }

    /**
     * Send a {@link Log#DEBUG} log message and log the exception.
     * 
     * @param t
     *            An exception to log
     * @param debugMessage
     *            The message to log, supports string formatting
     * @param args
     *            The arguments the debugMessage is formatted with
     */
    public static int d(Throwable t, Object debugMessage, Object... args) {

        int result = 0;
        if (config.minimumLogLevel <= Log.DEBUG) {
            StringBuilder sb = new StringBuilder(100);
            // toString() runs before the level is used, so a null debugMessage throws
            // NullPointerException instead of logging.
            String message = debugMessage.toString();
            // With no args the message is used as is, so a literal '%' in it is safe; with args a
            // bad format string throws from String.format.
            sb.append(args.length > 0 ? String.format(message, args) : message)
                    .append('\n')
                    .append(Log.getStackTraceString(t));
            result = print.println(Log.DEBUG, sb.toString());
        }

        return result;
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     * 
     * @param message
     *            The message to log, supports string formatting
     * @param args
     *            The arguments the message is formatted with
     */
    public static int d(Object message, Object... args) {
        int result = 0;
        if (config.minimumLogLevel <= Log.DEBUG) {
            // A null message throws NullPointerException here.
            String text = message.toString();
            // For example d("x=%d", 5) gives "x=5", while d("100%") with no args logs "100%"
            // unchanged.
            text = args.length > 0 ? String.format(text, args) : text;

            result = print.println(Log.DEBUG, text);
        }
        return result;
    }

    /**
     * Send a {@link Log#ERROR} log message and log the exception.
     * 
     * @param t
     *        An exception to log
     */
    public static int e(Throwable t) {
        int result = 0;
        if (config.minimumLogLevel <= Log.ERROR) {
            result = print.println(Log.ERROR, Log.getStackTraceString(t));
        }
        return result;
    }

    /**
     * Send a {@link Log#ERROR} log message and log the exception.
     * 
     * @param t
     *            An exception to log
     * @param debugMessage
     *            The message to log, supports string formatting
     * @param args
     *            The arguments the debugMessage is formatted with
     */
    public static int e(Throwable t, Object debugMessage, Object... args) {
        int result = 0;
        if (config.minimumLogLevel <= Log.ERROR) {

            StringBuilder sb = new StringBuilder(100);
            String message = debugMessage.toString();
            sb.append(args.length > 0 ? String.format(message, args) : message)
                    .append('\n')
                    .append(Log.getStackTraceString(t));
            result = print.println(Log.ERROR, sb.toString());
        }

        return result;
    }

    /**
     * Send a {@link Log#ERROR} log message.
     * 
     * @param message
     *            The message to log, supports string formatting
     * @param args
     *            The arguments the message is formatted with
     */
    public static int e(Object message, Object... args) {
        int result = 0;
        if (config.minimumLogLevel <= Log.ERROR) {
            String text = message.toString();
            text = args.length > 0 ? String.format(text, args) : text;

            result = print.println(Log.ERROR, text);
        }
        return result;
    }

    /**
     * Returns the live config, so setLoggingLevel on it changes filtering for every later call.
     */
    public static Config getConfig() {
        return config;
    }

    /**
     * Send a {@link Log#INFO} log message and log the exception.
     * 
     * @param t
     *        An exception to log
     */
    public static int i(Throwable t) {
        int result = 0;
        if (config.minimumLogLevel <= Log.INFO) {
            result = print.println(Log.INFO, Log.getStackTraceString(t));
        }
        return result;
    }

    /**
     * Send a {@link Log#INFO} log message and log the exception.
     * 
     * @param t
     *            An exception to log
     * @param debugMessage
     *            The message to log, supports string formatting
     * @param args
     *            The arguments the debugMessage is formatted with
     */
    public static int i(Throwable t, Object debugMessage, Object... args) {
        int result = 0;
        if (config.minimumLogLevel <= Log.INFO) {

            StringBuilder sb = new StringBuilder(100);
            String message = debugMessage.toString();
            sb.append(args.length > 0 ? String.format(message, args) : message)
                    .append('\n')
                    .append(Log.getStackTraceString(t));
            result = print.println(Log.INFO, sb.toString());
        }

        return result;
    }

    /**
     * Send a {@link Log#INFO} log message.
     * 
     * @param message
     *            The message to log, supports string formatting
     * @param args
     *            The arguments the message is formatted with
     */
    public static int i(Object message, Object... args) {
        int result = 0;
        if (config.minimumLogLevel <= Log.INFO) {
            String text = message.toString();
            text = args.length > 0 ? String.format(text, args) : text;

            result = print.println(Log.INFO, text);
        }
        return result;
    }

    public static void init(Context context) {
        config = MoDi.getInjector(context).getInstance(BaseConfig.class);
        print = MoDi.getInjector(context).getInstance(Print.class);
    }

    /**
     * Check whether a log for a priority exists which is at least the
     * configured log level.
     * 
     * @return true if {@link Log#DEBUG} log will be sent, otherwise false.
     */
    public static boolean isDebugEnabled() {
        return config.minimumLogLevel <= Log.DEBUG;
    }

    /**
     * Check whether a log for a priority exists which is at least the
     * configured log level.
     * 
     * @return true if {@link Log#VERBOSE} log will be sent, otherwise false.
     */
    public static boolean isVerboseEnabled() {
        return config.minimumLogLevel <= Log.VERBOSE;
    }

    /**
     * WARN is listed after ASSERT, but order doesn't matter in a switch; any value outside the six
     * levels gives "UNKNOWN".
     */
    public static String logLevelToString(int logLevel) {
        String rc;
        switch (logLevel) {
            case Log.VERBOSE:
                rc = "VERBOSE";
                break;
            case Log.DEBUG:
                rc = "DEBUG";
                break;
            case Log.INFO:
                rc = "INFO";
                break;
            case Log.ERROR:
                rc = "ERROR";
                break;
            case Log.ASSERT:
                rc = "ASSERT";
                break;
            case Log.WARN:
                rc = "WARN";
                break;
            default:
                rc = "UNKNOWN";
        }

        return rc;
    }

    /**
     * Send a {@link Log#VERBOSE} log message and log the exception.
     * 
     * @param t
     *        An exception to log
     */
    public static int v(Throwable t) {
        int result = 0;
        if (config.minimumLogLevel <= Log.VERBOSE) {
            result = print.println(Log.VERBOSE, Log.getStackTraceString(t));
        }
        return result;
    }

    /**
     * Send a {@link Log#VERBOSE} log message and log the exception.
     * 
     * @param t
     *            An exception to log
     * @param debugMessage
     *            The message to log, supports string formatting
     * @param args
     *            The arguments the debugMessage is formatted with
     */
    public static int v(Throwable t, Object debugMessage, Object... args) {

        int result = 0;
        if (config.minimumLogLevel <= Log.VERBOSE) {

            StringBuilder sb = new StringBuilder(100);
            String message = debugMessage.toString();
            sb.append(args.length > 0 ? String.format(message, args) : message)
                    .append('\n')
                    .append(Log.getStackTraceString(t));
            result = print.println(Log.VERBOSE, sb.toString());
        }

        return result;
    }

    /**
     * Send a {@link Log#VERBOSE} log message.
     * 
     * @param message
     *            The message to log, supports string formatting
     * @param args
     *            The arguments the message is formatted with
     */
    public static int v(Object message, Object... args) {
        int result = 0;
        if (config.minimumLogLevel <= Log.VERBOSE) {
            String text = message.toString();
            text = args.length > 0 ? String.format(text, args) : text;

            result = print.println(Log.VERBOSE, text);
        }
        return result;
    }

    /**
     * Send a {@link Log#WARN} log message and log the exception.
     * 
     * @param t
     *        An exception to log
     */
    public static int w(Throwable t) {
        int result = 0;
        if (config.minimumLogLevel <= Log.WARN) {
            result = print.println(Log.WARN, Log.getStackTraceString(t));
        }
        return result;
    }

    /**
     * Send a {@link Log#WARN} log message and log the exception.
     * 
     * @param t
     *            An exception to log
     * @param debugMessage
     *            The message to log, supports string formatting
     * @param args
     *            The arguments the debugMessage is formatted with
     */
    public static int w(Throwable t, Object debugMessage, Object... args) {
        int result = 0;
        if (config.minimumLogLevel <= Log.WARN) {

            StringBuilder sb = new StringBuilder(100);
            String message = debugMessage.toString();
            sb.append(args.length > 0 ? String.format(message, args) : message)
                    .append('\n')
                    .append(Log.getStackTraceString(t));
            result = print.println(Log.WARN, sb.toString());
        }

        return result;
    }

    /**
     * Send a {@link Log#WARN} log message.
     * 
     * @param message
     *            The message to log, supports string formatting
     * @param args
     *            The arguments the message is formatted with
     */
    public static int w(Object message, Object... args) {
        int result = 0;
        if (config.minimumLogLevel <= Log.WARN) {
            String text = message.toString();
            text = args.length > 0 ? String.format(text, args) : text;

            result = print.println(Log.WARN, text);
        }
        return result;
    }

    public interface Config {
        /**
         * Returns the minimum log level which is currently configured.
         */
        int getLoggingLevel();

        /**
         * Resets the minimum log level at run time.
         * 
         * @param logLevel
         *        A new log level to be assigned
         */
        void setLoggingLevel(int logLevel);
    }

    public static class BaseConfig implements Config {    
        /**
         * Only the protected constructor keeps this default; the injected one resets it from the
         * debug mode.
         */
        protected int    minimumLogLevel = Log.VERBOSE;
        protected String packageName     = "";
        protected String scope           = "";
        
        /**
         * Used by the static default in Ln before the injector exists.
         */
        protected BaseConfig() {
        }
        
        @Inject
        public BaseConfig(Context context)
        {
            try {
                packageName = context.getPackageName();
                // Debug mode shows VERBOSE and up, otherwise INFO and up.
                minimumLogLevel = (DalrodexConfig.getInstance().getDebugMode()) ? Log.VERBOSE : Log.INFO;
                // Locale.ENGLISH keeps the tag stable under locales whose upper-case rules differ,
                // such as Turkish dotless i.
                scope = packageName.toUpperCase(Locale.ENGLISH);

                // This still uses the config from before init(), because Ln.config is only
                // reassigned after this constructor returns.
                Ln.d("Configuring Logging, minimum log level is %s", Ln.logLevelToString(minimumLogLevel));
            } catch (Exception e) {
                // If packageName failed to load it is still "", so the error goes out with an
                // empty tag.
                Log.e(packageName, "Error configuring logger", e);
            }
        }

        
        @Override
        public int getLoggingLevel() {
            return minimumLogLevel;
        }

        @Override
        public void setLoggingLevel(int logLevel) {
            minimumLogLevel = logLevel;
        }
    }

    public static class Print {
        /**
         * stackIndex counts frames from Thread.getStackTrace, whose first frames are getStackTrace
         * and getScope themselves.
         */
        protected static String getScope(int stackIndex) {
            String scope;
            if (config.minimumLogLevel <= Log.DEBUG) {
                // File and line are added only at DEBUG or lower, since walking the stack on every
                // message costs time.
                StackTraceElement trace = Thread.currentThread().getStackTrace()[stackIndex];
                scope = config.scope + '/' + trace.getFileName() + ':' + trace.getLineNumber();
            } else {
                scope = config.scope;
            }
            
            return scope;
        }
        
        protected Config getConfig() {
            return config;
        }

        public int println(int priority, String message) {
            // Nothing reaches logcat unless debug mode is on, whatever minimumLogLevel says; 0 is
            // then returned.
            return (DalrodexConfig.getInstance().getDebugMode()) ?
                    Log.println(priority, getScope(5), processMessage(message)) :
                    0;
        }
        
        protected String processMessage(String message) {
            // At DEBUG or lower the thread name goes first, e.g. "main hello".
            if (config.minimumLogLevel <= Log.DEBUG) {
                return String.format("%s %s", Thread.currentThread().getName(), message);
            } else {
                return message;
            }
        }        
    }

}
