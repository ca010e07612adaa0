// Stand-in for the platform's StringUtils (kd.bos.util): the same null-safe string tests as kd.bos.dataentity.utils.
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
