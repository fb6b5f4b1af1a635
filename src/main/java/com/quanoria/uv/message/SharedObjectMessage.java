/*
 * Models a Flash player shared object update: the object's name, version and persistence flag,
 * plus an ordered list of events, each with a type, a property name and a value. The message's
 * equals delegates to MessageComparator, which compares all fields and walks the events in order.
 * SharedObjectEvent.equals, by contrast, looks only at the event name, and both hash codes come
 * from the name alone.
 */
package com.quanoria.uv.message;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Flash player shared object event message.
 */
public final class SharedObjectMessage implements Serializable {

   /**
    * Event used by Flash player SharedObject class.
    */
   public static final class SharedObjectEvent implements Serializable {

      /**
       * Serialization support.
       */
      private static final long   serialVersionUID = 1L;

      /**
       * Shared object event type.
       */
      public int                  type;

      /**
       * Shared object event property name.
       */
      public String               name;

      /**
       * Shared object event property value.
       */
      public Object               value;

      /**
       * Creates empty shared object event.
       */
      public SharedObjectEvent() {
      }

      /**
       * Creates new shared object event using specified type.
       *
       * @param type
       *           type
       */
      public SharedObjectEvent(final int type) {

         // A type-only event carries no property, so both name and value are left null.
         this.type = type;
         this.name = null;
         this.value = null;

      }

      /**
       * Creates new shared object event using specified type, name and value.
       *
       * @param type
       *           type
       * @param name
       *           name
       * @param value
       *           value
       */
      public SharedObjectEvent(final int type, final String name, final Object value) {

         this.type = type;
         this.name = name;
         this.value = value;

      }

      /**
       * Compares this shared object event instance with the specified object.
       *
       * @param obj
       *           other object
       * @return true if equals, false otherwise
       */
      @Override
      public boolean equals(final Object obj) {

         if (obj == null) {
            return false;
         }

         if (obj == this) {
            return true;
         }

         if (!(obj instanceof SharedObjectEvent)) {
            return false;
         }

         final SharedObjectEvent other = (SharedObjectEvent)obj;

         // This check looks only at the name: two events with the same name are equal whatever
         // their type and value, and an event with a null name equals only itself.
         return (this.name != null) && (this.name.equals(other.name));

      }

      /**
       * Returns hash code value for this event.
       */
      @Override
      public int hashCode() {

         // Hashes on the name alone, matching the name-only equals above; a null name hashes to 0.
         return (this.name == null) ? 0 : this.name.hashCode();

      }

      @Override
      public String toString() {

         final StringBuilder b = new StringBuilder();

         b.append("SharedObjectMessage.Event [").append(this.type).append(",");
         b.append(this.name).append(",");
         // An array value is expanded element by element; any other value is printed through its
         // own toString.
         b.append((this.value instanceof Object[]) ? Arrays.toString((Object[])this.value) : this.value);
         b.append("]");

         return b.toString();

      }

   }

   /**
    * Serialization support.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Shared object name.
    */
   public String             name;

   /**
    * Shared object version.
    */
   public int                version;

   /**
    * Shared object persistence.
    */
   public boolean            persistent;

   /**
    * A list of shared object events.
    */
   public List<SharedObjectEvent> events;

   /**
    * Creates empty shared object message.
    */
   public SharedObjectMessage() {
   }

   /**
    * Creates new shared object message using specified arguments.
    *
    * @param name
    *           name
    * @param version
    *           version
    * @param persistent
    *           persistent
    */
   public SharedObjectMessage(final String name, final int version, final boolean persistent) {
      // Starts with a new, empty LinkedList so events can be appended after construction.
      this(name, version, persistent, new LinkedList<SharedObjectEvent>());
   }

   /**
    * Creates new shared object message using specified arguments.
    *
    * @param name
    *           name
    * @param version
    *           version
    * @param persistent
    *           persistent
    * @param events
    *           events
    */
   public SharedObjectMessage(final String name, final int version, final boolean persistent,
         final List<SharedObjectEvent> events) {

      this.name = name;
      this.version = version;
      this.persistent = persistent;
      // The list is stored as given, not copied, so changes the caller makes to it later show in
      // this message.
      this.events = events;

   }

   /**
    * Compares this shared object message instance with the specified object.
    *
    * @param obj
    *           other object
    * @return true if equals, false otherwise
    */
   @Override
   public boolean equals(final Object obj) {

      if (obj == null) {
         return false;
      }

      if (obj == this) {
         return true;
      }

      if (!(obj instanceof SharedObjectMessage)) {
         return false;
      }

      // The full comparison of name, version, persistence and events is done by
      // MessageComparator.equalsSharedObject.
      return MessageComparator.equalsSharedObject(this, (SharedObjectMessage)obj);

   }

   /**
    * Returns hash code value for this message.
    */
   @Override
   public int hashCode() {

      // Only the name feeds the hash; a null name gives 0.
      return (this.name == null) ? 0 : this.name.hashCode();

   }

   @Override
   public String toString() {

      final StringBuilder b = new StringBuilder();

      b.append("SharedObjectMessage [");
      b.append(this.name).append(",");
      b.append(this.version).append(",");
      b.append(this.persistent).append(",");
      // The events are copied to an array so that Arrays.toString prints each one through its own
      // toString.
      b.append(Arrays.toString(this.events.toArray()));
      b.append("]");

      return b.toString();

   }

}
