/*
 * Compares two object graphs for structural equality and converts primitive arrays into boxed
 * arrays. deepEquals is the entry point. It hands off to deepEqualsVisited, which branches on the
 * runtime type of its first argument and recurses into the contents of arrays, lists, maps,
 * ClassObjects and byte buffers. Before their children are compared, the two containers are
 * recorded as a pair in a shared visited list, and a pair met again counts as equal, which ends
 * recursion on cyclic graphs. Primitive arrays are boxed with the to*Objects helpers so they can
 * match Object arrays and lists, and numbers compare by their double value.
 */
package com.quanoria.uv.amf;

import com.quanoria.io.ByteArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AmfUtil {

    private AmfUtil() {
    }

    /**
     * Identical references and nulls are settled before the visited list is allocated, so
     * deepEquals(null, x) returns false for any non-null x without allocating anything.
     */
    @SuppressWarnings("unchecked")
    public static boolean deepEquals(final Object object1, final Object object2) {
        if (object1 == object2) return true; // null == null
        // Reaching here with object1 null means object2 is not null, so this yields false. A
        // non-null object1 with a null object2 falls through to the type checks and ends in false.
        if (object1 == null) return object2 == null;

        // The list starts with room for 16 entries, which is eight container pairs, and grows as
        // needed.
        return deepEqualsVisited(object1, object2, new IdentityList<Object>(16));
    }

    /**
     * Shares one visited list across the recursion. Entries are only appended, always as an
     * object1-then-object2 pair. Any false result is returned straight up to the top, so a
     * recorded pair is either still being compared or has already been found equal.
     */
    @SuppressWarnings("unchecked")
    private static boolean deepEqualsVisited(final Object object1, final Object object2, final Collection<Object> visited) {
        if (object1 == object2) return true; // null == null
        if (object1 == null) return object2 == null;

        // Pairs match by identity and by order, so an earlier (a, b) does not match (b, a).
        if (visitedPair(visited, object1, object2)) {
            // Already circled, no more recursion.
            return true;
        }
        else if (object1 instanceof Number) {
            if (!(object2 instanceof Number))
                return false;

            // Compares as doubles, so Integer 1 equals Double 1.0. Double.compare treats NaN as
            // equal to NaN and 0.0 as different from -0.0, and longs that differ only beyond
            // double precision round to the same value.
            return (Double.compare(((Number)object1).doubleValue(), ((Number)object2).doubleValue()) == 0);
        }
        else if (object1 instanceof Object[]) { // covers Object[] and Boolean[]
            // Every array of a reference type, such as String[] or Byte[], reaches this branch,
            // because such arrays are instances of Object[].
            final Object[] x1 = (Object[])object1;

            if (object2 instanceof Object[]) { // covers Object[] and Boolean[]
                final Object[] x2 = (Object[])object2;

                // Lengths are checked before the pair is recorded, so a pair with different
                // lengths is never marked as visited.
                if (x1.length != x2.length) {
                    return false;
                }
                visited.add(object1); // mark threshold after which circular references would occur
                visited.add(object2);
                for (int i = 0; i < x1.length; ++i) {
                    if (!deepEqualsVisited(x1[i], x2[i], visited)) {
                        return false;
                    }
                }
                return true;
            }
            else if (object2 instanceof List) {
                final List x2 = (List)object2;

                if (x1.length != x2.size()) {
                    return false;
                }

                visited.add(object1); // mark threshold after which circular references would occur
                visited.add(object2);

                for (int i = 0; i < x1.length; ++i) {
                    if (!deepEqualsVisited(x1[i], x2.get(i), visited)) {
                        return false;
                    }
                }
                return true;
            }
            else {
                // Anything else on the right, including a primitive array, is unequal here. The
                // primitive-array branches below convert only when the primitive array is the
                // first argument.
                return false;
            }
        }
        else if (object1 instanceof List) {
            final List x1 = (List)object1;

            // Swaps the arguments so the Object array branch handles the mixed case. Going through
            // deepEquals starts a fresh visited list, so pairs recorded so far are not seen in
            // that comparison.
            if (object2 instanceof Object[]) return deepEquals(object2, object1);

            if (object2 instanceof List) {
                final int s = x1.size();
                final List x2 = (List)object2;

                if (s != x2.size()) {
                    return false;
                }
                visited.add(object1); // mark threshold after which circular references would occur
                visited.add(object2);
                for (int i = 0; i < s; ++i) {
                    if (!deepEqualsVisited(x1.get(i), x2.get(i), visited)) {
                        return false;
                    }
                }
                return true;
            }
            else {
                return false;
            }
        }
        else if (object1 instanceof Map) {
            final Map x1 = (Map)object1;

            if (object2 instanceof Map) {
                final Map x2 = (Map)object2;

                // Equal sizes, plus every key of x1 being present in x2, mean both maps hold the
                // same key set as judged by x2's own containsKey.
                if (x1.size() != x2.size()) {
                    return false;
                }

                visited.add(object1); // mark threshold after which circular references would occur
                visited.add(object2);

                // Keys are matched with containsKey, so the map's equals-based lookup decides, not
                // deep comparison. Integer 1 and Long 1 are different keys even though they are
                // equal as values.
                for (Object element : x1.keySet()) {
                    if (!x2.containsKey(element)) {
                        return false;
                    }
                }

                for (Map.Entry<Object, Object> entry : (Set<Map.Entry<Object, Object>>)x1.entrySet()) {
                    // Keys of any type are looked up as they are.
                    final Object key = entry.getKey();

                    // Values are compared deeply. x2.get returns the value stored under the
                    // matching key.
                    if (!deepEqualsVisited(entry.getValue(), x2.get(key), visited)) {
                        return false;
                    }
                }
                return true;
            }
            else {
                return false;
            }
        }
        else if (object1 instanceof ClassObject) {
            final ClassObject x1 = (ClassObject)object1;

            if (object2 instanceof ClassObject) {
                final ClassObject x2 = (ClassObject)object2;

                // Class names must match exactly before the properties are compared, so two
                // ClassObjects with the same properties but different names are unequal.
                if (x1.className.equals(x2.className)) {
                    visited.add(object1); // mark threshold after which circular references would occur
                    visited.add(object2);
                    // The property maps go through the Map branch, which records its own pair as
                    // well.
                    return deepEqualsVisited(x1.propertyValues, x2.propertyValues, visited);
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else if (object1 instanceof ByteArray) {
            final ByteArray x1 = (ByteArray)object1;

            final ByteArray x2;
            // A plain byte array on the right is wrapped, so both sides can be compared as array,
            // offset and length views.
            if (object2 instanceof byte[]) {
                x2 = new ByteArray((byte[])object2);
            }
            else {
                if (object2 instanceof ByteArray) {
                    x2 = (ByteArray)object2;
                }
                else {
                    if (object2 instanceof Object[] || object2 instanceof List) {
                        // Against an Object array or a List, the bytes are boxed and compared
                        // element by element through the Number branch, so bytes {1, 2} equal the
                        // list [1, 2.0].
                        return deepEqualsVisited(toByteObjects(x1), object2, visited);
                    }
                    return false;
                }
            }

            // Only each buffer's window is compared. With x1 at offset 2 and x2 at offset 0,
            // x1.array[2] is compared with x2.array[0], then x1.array[3] with x2.array[1], and so
            // on.
            if (x1.length == x2.length) {
                for (int i = 0, count = x1.length; i < count; ++i) {
                    if (x1.array[x1.offset + i] != x2.array[x2.offset + i])
                        return false;
                }
                // No recursion happens from this branch, so recording the pair here affects only
                // later encounters of the same two buffers.
                visited.add(object1); // mark threshold after which circular references would occur
                visited.add(object2);
                return true;
            }
            else {
                return false;
            }
        }
        else if (object1 instanceof boolean[]) {
            if (object2 instanceof boolean[]) {
                // Both sides are boxed and compared through deepEquals with a fresh visited list.
                // The Boolean elements end at the final equals call.
                final Boolean[] x1 = toBooleanObjects((boolean[])object1);
                final Boolean[] x2 = toBooleanObjects((boolean[])object2);
                return deepEquals(x1, x2);
            }
            else {
                if (object2 instanceof Object[] || object2 instanceof List) {
                    return deepEquals(toBooleanObjects((boolean[])object1), object2);
                }
                return false;
            }
        }
        else if (object1 instanceof byte[]) {
            // The byte array is wrapped and sent back through this method with the same visited
            // list, so the ByteArray branch decides every byte-array case.
            final ByteArray x1 = new ByteArray((byte[])object1);
            return deepEqualsVisited(x1, object2, visited);
        }
        else if (object1 instanceof double[]) {
            // Only a double array, an Object array or a List on the right gets compared. A double
            // array against an int array returns false even when the values are numerically equal.
            if (object2 instanceof double[]) {
                return deepEquals(toDoubleObjects((double[])object1), toDoubleObjects((double[])object2));
            }
            if (object2 instanceof Object[] || object2 instanceof List) {
                return deepEquals(toDoubleObjects((double[])object1), object2);
            }
            return false;
        }
        else if (object1 instanceof float[]) {
            if (object2 instanceof float[]) {
                return deepEquals(toFloatObjects((float[])object1), toFloatObjects((float[])object2));
            }
            if (object2 instanceof Object[] || object2 instanceof List) {
                return deepEquals(toFloatObjects((float[])object1), object2);
            }
            return false;
        }
        else if (object1 instanceof int[]) {
            if (object2 instanceof int[]) {
                // The boxed Integer elements compare through the Number branch, so int {1} equals
                // a List holding Long 1.
                return deepEquals(toIntegerObjects((int[])object1), toIntegerObjects((int[])object2));
            }
            if (object2 instanceof Object[] || object2 instanceof List) {
                return deepEquals(toIntegerObjects((int[])object1), object2);
            }
            return false;
        }
        else if (object1 instanceof short[]) {
            if (object2 instanceof short[]) {
                return deepEquals(toShortObjects((short[])object1), toShortObjects((short[])object2));
            }
            if (object2 instanceof Object[] || object2 instanceof List) {
                return deepEquals(toShortObjects((short[])object1), object2);
            }
            return false;
        }
        else if (object1 instanceof long[]) {
            if (object2 instanceof long[]) {
                return deepEquals(toLongObjects((long[])object1), toLongObjects((long[])object2));
            }
            if (object2 instanceof Object[] || object2 instanceof List) {
                return deepEquals(toLongObjects((long[])object1), object2);
            }
            return false;
        }

        // Strings, booleans and every other type not handled above use object1's own equals, and
        // object2 may be null here.
        return object1.equals(object2);
    }

    /**
     * Reads the visited list two entries at a time. This relies on every add above coming as an
     * object1-then-object2 pair, since an odd count would make the second next() throw
     * NoSuchElementException.
     */
    private static boolean visitedPair(final Collection<Object> visited, final Object object1, final Object object2) {
        for (final Iterator<Object> it = visited.iterator(); it.hasNext();) {
            final Object a = it.next();
            final Object b = it.next();
            // Matching is by identity, not equals, so two distinct but equal lists do not count as
            // visited.
            if (a == object1 && b == object2) return true;
        }
        return false;
    }

    /**
     * Each to*Objects helper allocates a new boxed array of the same length, so an empty input
     * gives an empty array.
     */
    public static Boolean[] toBooleanObjects(final boolean[] x) {
        final int count = x.length;

        final Boolean[] y = new Boolean[count];
        for (int i = 0; i < y.length; i++) {
            // Uses the shared Boolean constants rather than creating new Boolean objects.
            y[i] = x[i] ? Boolean.TRUE : Boolean.FALSE;
        }

        return y;
    }

    /**
     * Copies only the buffer's window. With offset 3 and length 2, elements 3 and 4 of the backing
     * array become y[0] and y[1].
     */
    public static Byte[] toByteObjects(final ByteArray x) {
        final int count = x.length;

        final Byte[] y = new Byte[count];
        for (int i = 0; i < y.length; i++) {
            y[i] = x.array[x.offset + i];
        }

        return y;
    }

    public static Byte[] toByteObjects(final byte[] x) {
        final int count = x.length;

        final Byte[] y = new Byte[count];
        for (int i = 0; i < y.length; i++) {
            y[i] = x[i];
        }

        return y;
    }

    /**
     * Each element is autoboxed, so the result holds Double objects that deepEquals compares by
     * value in its Number branch.
     */
    public static Double[] toDoubleObjects(final double[] x) {
        final int count = x.length;

        final Double[] y = new Double[count];
        for (int i = 0; i < x.length; i++) {
            y[i] = x[i];
        }

        return y;
    }

    public static Float[] toFloatObjects(final float[] x) {
        final int count = x.length;

        final Float[] y = new Float[count];
        for (int i = 0; i < x.length; i++) {
            y[i] = x[i];
        }

        return y;
    }

    public static Integer[] toIntegerObjects(final int[] x) {
        final int count = x.length;

        final Integer[] y = new Integer[count];
        for (int i = 0; i < x.length; i++) {
            y[i] = x[i];
        }

        return y;
    }

    public static Long[] toLongObjects(final long[] x) {
        final int count = x.length;

        final Long[] y = new Long[count];
        for (int i = 0; i < x.length; i++) {
            y[i] = x[i];
        }

        return y;
    }

    public static Short[] toShortObjects(final short[] x) {
        final int count = x.length;

        final Short[] y = new Short[count];
        for (int i = 0; i < x.length; i++) {
            y[i] = x[i];
        }

        return y;
    }

    /**
     * List whose contains() method checks for identity, returning
     * true only if the instance passed is literally the same one
     * (not just equals()).
     */
    private static final class IdentityList<T> extends ArrayList<T> {

        private static final long serialVersionUID = 0x01L;

        public IdentityList(int initialCapacity) {
            super(initialCapacity);
        }

        @Override
        public boolean contains(final Object object) {
            // Scans by index with ==, so each call is linear in the list size.
            for (int i = 0, count = this.size(); i < count; ++i) {
                if (this.get(i) == object) return true;
            }
            return false;
        }
    }
}
