/*
 * Joins the elements of an array into one string, optionally mapping each element through an
 * ObjectParamGener first. The shorter overloads default to no mapping and a comma separator.
 */
package cn.ixvaren.java.utils;

public class ArrayUtil {
    private static final String DEFAULT_SEPARATOR = ",";

    public static <T> String separateToString(T[] array) {
        return separateToString(array, null, DEFAULT_SEPARATOR);
    }

    public static <T> String separateToString(T[] array, ObjectParamGener<T> paramGener) {
        return separateToString(array, paramGener, DEFAULT_SEPARATOR);
    }

    /**
     * The separator is added only when the buffer is already non-empty. So {1,2,3} gives "1,2,3",
     * an empty array gives "", and a leading element whose text is empty gets no separator after
     * it ({"", "a"} gives "a"). A null element, or a null returned by genParam, throws
     * NullPointerException at toString.
     */
    public static <T> String separateToString(T[] array, ObjectParamGener<T> paramGener, String separator) {
        StringBuffer buffer = new StringBuffer();
        for (T obj : array) {
            if (buffer.length() > 0) {
                buffer.append(separator);
            }

            if (null != paramGener) {
                // The cast to T is unchecked and erased at runtime, so genParam may return any
                // type; only its toString result is used.
                obj = (T) paramGener.genParam(obj);
            }

            buffer.append(obj.toString());
        }
        return buffer.toString();
    }


    public interface ObjectParamGener<T> {
        public Object genParam(T t);
    }
}
