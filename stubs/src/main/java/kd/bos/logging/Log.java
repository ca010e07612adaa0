// Stand-in for the platform's Log: writes lines to stderr, filling {} placeholders in order.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Always true in this stub, whatever level is configured, whereas a platform logger answers
     * from its configured level.
     */
    public boolean isErrorEnabled() {
        return true;
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void warn(String format, Object... args) {
        write("WARN", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message);
        t.printStackTrace();
    }

    private void write(String level, String format, Object... args) {
        StringBuilder line = new StringBuilder(level).append(' ').append(name).append(" - ");
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            line.append(format, from, at).append(arg);
            from = at + 2;
        }
        System.err.println(line.append(format.substring(from)));
    }
}
