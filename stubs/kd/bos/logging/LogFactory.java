// Stand-in for the form platform: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                write("INFO", message, null);
            }

            @Override
            public void info(String format, Object... args) {
                String text = format;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                write("INFO", text, null);
            }

            @Override
            public void warn(String message) {
                write("WARN", message, null);
            }

            @Override
            public void warn(String message, Throwable error) {
                write("WARN", message, error);
            }

            @Override
            public void error(String message) {
                write("ERROR", message, null);
            }

            @Override
            public void error(String message, Throwable error) {
                write("ERROR", message, error);
            }

            @Override
            public void error(Throwable error) {
                write("ERROR", String.valueOf(error), error);
            }

            private void write(String level, String message, Throwable error) {
                // Every level is printed and a throwable shows only its toString, with no stack
                // trace, whereas the platform's loggers go through its configured logging.
                System.err.println(level + " " + name + " - " + message + (error == null ? "" : " : " + error));
            }
        };
    }
}
