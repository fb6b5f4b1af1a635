/*
 * Holds a decoded AMF record: a class name plus an insertion-ordered map of property values, both
 * public so that the AMF readers can assign them directly. The constructors copy any map they are
 * given, so a new object never shares its map with the caller. Equality is delegated to
 * AmfUtil.deepEquals, and hashing combines the name with the map.
 */
package com.quanoria.uv.amf;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class object.
 */
public final class ClassObject implements Serializable {

   /**
    * Serialization support.
    */
   private static final long        serialVersionUID = 1L;

   /**
    * Class name.
    */
   public String                    className        = null;

   /**
    * Class property values.
    */
   public Map<String,Object> propertyValues   = null;

   /**
    * Creates new dummy class object.
    */
   public ClassObject() {
      // Provides a placeholder name; typed-object decoding later overwrites it with the name read
      // from the stream.
      this("Unknown Class");
   }

   /**
    * Creates new class object for specified class name.
    *
    * @param className
    *           class name
    */
   public ClassObject(final String className) {
      this(className, new LinkedHashMap<String,Object>(16));
   }

   /**
    * Creates new class object for specified class name and property values.
    *
    * @param className
    *           class name
    * @param propertyValues
    *           property values
    */
   public ClassObject(final String className, final Map<String,Object> propertyValues) {

      // Only this constructor rejects a null name; the map-only constructor always sets an empty
      // name instead.
      if (className == null) {
         throw new IllegalArgumentException("Parameter 'className' is null");
      }

      this.className = className;
      // Copies into a new LinkedHashMap, so later changes to the caller's map do not show here; a
      // null map makes the LinkedHashMap constructor throw NullPointerException.
      this.propertyValues = new LinkedHashMap<String, Object>(propertyValues);

   }

   /**
    * Creates new anonymous object for specified property values.
    *
    * @param propertyValues
    *           property values
    */
   public ClassObject(final Map<String,Object> propertyValues) {

      // An empty class name is what marks the record as anonymous.
      this.className = "";
      this.propertyValues = new LinkedHashMap<String, Object>(propertyValues);

   }

   /**
    * Compares the specified object with this class object for
    * equality.
    *
    * @param o
    *           other object
    * @return true if equals, false otherwise
    */
   @Override
   public boolean equals(final Object o) {

      if (o == null) {
         return false;
      }

      if (o == this) {
         return true;
      }

      if (!(o instanceof ClassObject)) {
         return false;
      }

      // Both the name and the properties are compared by AmfUtil.deepEquals, so nested values
      // count toward equality.
      return AmfUtil.deepEquals(this, (ClassObject)o);

   }

   /**
    * Returns the hash code value for this class object.
    *
    * @return hash code value
    */
   @Override
   public int hashCode() {

      // The hash adds the name's hash to the map's hash; a null map contributes zero.
      return this.className.hashCode()
          + ((this.propertyValues == null) ? 0 : this.propertyValues.hashCode());

   }

   /**
    * Returns the string representation of the specified object.
    *
    * @return object as string
    */
   @Override
   public String toString() {

      // Only the class name is printed; property values are left out.
      return "ClassObject [" + this.className + "]";

   }

}
