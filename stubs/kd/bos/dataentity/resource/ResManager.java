// Stand-in for the form platform: the text resources (returns the given text, formatted with its arguments).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /**
     * This stub ignores resourceId and project; the platform uses them to look up the text for the
     * current language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
