/*
 * Each instance only adds its owner's class name as a tag; filtering uses one level shared by
 * every Logger. logLevel is private and never reassigned, so verbose and debug calls always print
 * nothing.
 */
package tv.freewheel.loader.utils;

/**
 * Writes messages tagged with the owner's class name to standard output, so it works on Android
 * and on a plain JVM alike. Levels are android.util.Log's numbers.
 */
public class Logger {
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;

	private static int logLevel = INFO;
	private String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Object owner) {
		// The tag is the runtime class of owner, so a subclass instance logs under the subclass
		// name; a null owner throws NullPointerException.
		return new Logger(owner.getClass().getName());
	}

	public static int getLogLevel() {
		return logLevel;
	}

	private void log(int level, String name, String msg) {
		if (level >= logLevel) {
			// Gives lines such as "W/MyOwner: retry", with the level letter first.
			System.out.println(name + "/" + tag + ": " + msg);
		}
	}

	public void verbose(String msg) {
		log(VERBOSE, "V", msg);
	}

	public void debug(String msg) {
		log(DEBUG, "D", msg);
	}

	public void info(String msg) {
		log(INFO, "I", msg);
	}

	public void warn(String msg) {
		log(WARN, "W", msg);
	}

	public void error(String msg) {
		log(ERROR, "E", msg);
	}
}
