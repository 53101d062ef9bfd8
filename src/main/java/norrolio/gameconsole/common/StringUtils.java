/*
 * Static helpers for null-aware emptiness checks, null-tolerant equality and joining list elements
 * with a separator.
 */
package norrolio.gameconsole.common;

import java.util.Iterator;
import java.util.List;

public class StringUtils {
    public static boolean isNotEmpty(String in) {
        return in != null && in.length() > 0;
    }

    public final static boolean isNullOrEmpty(String val) {
        return val == null || val.length() == 0;
    }

    /**
     * Both null gives true, exactly one null gives false, otherwise lhs.equals(rhs) decides;
     * nullOrEquals computes the same result.
     */
    public static boolean isNullOrEquals(Object lhs, Object rhs) {
        boolean isSame = (lhs == null) == (rhs == null);
        if (isSame) {
            if (lhs != null)
                isSame = lhs.equals(rhs);
        }
        return isSame;
    }

    /**
     * Elements are appended via their string form, so ["a", null, 3] with ", " gives "a, null, 3";
     * an empty list gives "".
     */
    public static String join(List<?> strings, String separator) {
        StringBuffer buffer = new StringBuffer();
        Iterator<?> iterator = strings.iterator();
        while (iterator.hasNext()) {
            buffer.append(iterator.next());
            if (iterator.hasNext()) {
                buffer.append(separator);
            }
        }
        return buffer.toString();
    }

    public final static boolean nullOrEquals(Object lhs, Object rhs) {
        boolean isSame = (lhs == null) == (rhs == null);
        if (isSame && lhs != null) {
            isSame = lhs.equals(rhs);
        }
        return isSame;
    }
}
