/*
 * Holds the field-by-field equality rules for the message types, which their equals methods call
 * after their null, identity and type checks. Names and ints are compared directly, while payload
 * values go through AmfUtil.deepEquals so that nested maps, lists and records compare by content.
 */
package com.quanoria.uv.message;

import com.quanoria.uv.amf.AmfUtil;

/**
 * Utility class for comparing messages.
 */
public final class MessageComparator {

   /**
    * Single utility class instance.
    */
   private MessageComparator() {
   }

   /**
    * Compares two invoke/notify messages.
    *
    * @param m1
    *           invoke/notify message 1
    * @param m2
    *           invoke/notify message 2
    * @return true if equal and false otherwise
    */
   public static boolean equalsInvoke(final InvokeMessage m1, final InvokeMessage m2) {

      // The cheap integer check runs first, so messages with different ids never reach the deep
      // comparisons.
      if (m1.invokeId != m2.invokeId) {
         return false;
      }

      if (!m1.name.equals(m2.name)) {
         return false;
      }

      // Context and arguments may be nested AMF trees, so they are compared by content rather than
      // by identity.
      if (!AmfUtil.deepEquals(m1.commandObject, m2.commandObject)) {
         return false;
      }

      if (!AmfUtil.deepEquals(m1.arguments, m2.arguments)) {
         return false;
      }

      return true;

   }

   /**
    * Compares two shared object message events.
    *
    * @param e1
    *           event 1
    * @param e2
    *           event 2
    * @return true if equal and false otherwise
    */
   public static boolean equalsEvent(final SharedObjectMessage.SharedObjectEvent e1,
         final SharedObjectMessage.SharedObjectEvent e2) {

      if (e1.type != e2.type) {
         return false;
      }

      // Event names are compared through deepEquals rather than String.equals.
      if (!AmfUtil.deepEquals(e1.name, e2.name)) {
         return false;
      }

      if (!AmfUtil.deepEquals(e1.value, e2.value)) {
         return false;
      }

      return true;

   }

   /**
    * Compares two shared object messages.
    *
    * @param m1
    *           shared object message 1
    * @param m2
    *           shared object message 2
    * @return true if equal and false otherwise
    */
   public static boolean equalsSharedObject(final SharedObjectMessage m1, final SharedObjectMessage m2) {

      // Shared object names match regardless of case, so "Scores" and "scores" count as the same
      // name here.
      if (!m1.name.equalsIgnoreCase(m2.name)) {
         return false;
      }

      if (m1.version != m2.version) {
         return false;
      }

      if (m1.persistent != m2.persistent) {
         return false;
      }

      // The size check comes first, so the loop below can call get(n) on both lists without going
      // out of range.
      if (m1.events.size() != m2.events.size()) {
         return false;
      }

      final int size = m1.events.size();

      // Events are compared position by position, so the same events in a different order make the
      // messages unequal.
      for (int n = 0; n < size; n++) {

         if (!equalsEvent(m1.events.get(n), m2.events.get(n))) {
            return false;
         }

      }

      return true;

   }

}
