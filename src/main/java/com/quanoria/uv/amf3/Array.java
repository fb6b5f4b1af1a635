/*
 * Holds an AMF3 mixed array: a map of named properties plus a list of dense elements, either of
 * which may be null. Amf3Writer writes the map pairs before the list elements.
 */
package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.AmfUtil;

import java.util.List;
import java.util.Map;

/**
 * <p>Mixed array with associative properties and dense elements.</p>
 *
 */
public final
class Array
{

    /**
     * <p>Properties of the array.</p>
     */
    public final Map<String,Object> map;
    /**
     * <p>Elements of the array.</p>
     */
    public final List<Object>       list;


    public
    Array(final Map<String,Object> map,
          final List<Object>       list)
    {
        this.map  = map;
        this.list = list;
    }


    @Override
    public boolean
    equals(final Object o)
    {
        if (o == null) return false;
        if (o == this) return true;
        if (!(o instanceof Array)) return false;
        // Two arrays are equal when both their maps and their lists match under
        // AmfUtil.deepEquals.
        return AmfUtil.deepEquals(this.map, ((Array)o).map) &&
               AmfUtil.deepEquals(this.list, ((Array)o).list);
    }


    @Override
    public int
    hashCode()
    {
        // A constant hash keeps equal arrays hashing alike, however deepEquals compares them. It
        // also places every Array in the same hash bucket.
        return 0;
    }
}
