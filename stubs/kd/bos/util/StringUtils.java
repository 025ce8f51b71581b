// Stand-in for the form platform: string checks (the same as kd.bos.dataentity.utils.StringUtils).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
