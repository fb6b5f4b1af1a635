/*
 * Joins the elements of a collection into one string in the collection's iteration order,
 * optionally mapping each element through an ObjectParamGener first. The shorter overloads use no
 * mapping and a comma separator.
 */
package cn.ixvaren.java.utils;

import java.util.Collection;

public class CollectionUtil {
    private static final String DEFAULT_SEPARATOR = ",";

    public interface ObjectParamGener<T> {
        public Object genParam(T t);
    }

    public static <T> String separateToString(Collection<T> collection) {
        return separateToString(collection, null, DEFAULT_SEPARATOR);
    }

    public static <T> String separateToString(Collection<T> collection, ObjectParamGener<T> paramGener) {
        return separateToString(collection, paramGener, DEFAULT_SEPARATOR);
    }

    /**
     * A separator is written before every element after the first non-empty text: ["x","y"] gives
     * "x,y", an empty collection gives "". A null element, or a null returned by genParam, throws
     * NullPointerException at toString.
     */
    public static <T> String separateToString(Collection<T> collection, ObjectParamGener<T> paramGener, String separator) {
        StringBuffer buffer = new StringBuffer();
        for (T obj : collection) {
            if (buffer.length() > 0) {
                buffer.append(separator);
            }

            if (null != paramGener) {
                // Unchecked cast erased at runtime; whatever genParam returns is only turned into
                // text.
                obj = (T) paramGener.genParam(obj);
            }

            buffer.append(obj.toString());
        }

        return buffer.toString();
    }
}
