// Stand-in for the server's logging library (not served by any registry): writes one line a
// message (level, number, parameters) to standard error.
package COM.elrolix.utility;

public class MessageLogger {
    public void inform(int msgNum, String... params) { log("INFORM", msgNum, params); }

    public void warn(int msgNum, String... params) { log("WARN", msgNum, params); }

    public void error(int msgNum, String... params) { log("ERROR", msgNum, params); }

    public void debug(int msgNum, String... params) { log("DEBUG", msgNum, params); }

    private static void log(String level, int msgNum, String... params) {
        System.err.println(level + " " + msgNum + " " + String.join(" | ", params));
    }
}
