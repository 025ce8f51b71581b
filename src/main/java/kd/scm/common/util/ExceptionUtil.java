/*
 * Renders an exception's full printed stack trace, including causes, into a string.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具。
 */
public class ExceptionUtil {

    /**
     * 异常堆栈文本。
     */
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
