/*
 * Carries one remote call: an id, a function name, context data and arguments. A zero id makes the
 * message a notification rather than an invocation. Equality is delegated to MessageComparator,
 * which compares id and name exactly and the two payloads deeply; hashCode and toString both
 * branch on whether the id is zero.
 */
package com.quanoria.uv.message;

import java.io.Serializable;
import java.util.Arrays;

/**
 * RPC remote invoke/notify.
 */
public final class InvokeMessage implements Serializable {

   /**
    * Serialization support.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Remote invoke identifier used to match results to invocations.
    *
    * Zero value means "no reply, notify instead".
    */
   public int                invokeId;

   /**
    * RPC service function name.
    */
   public String             name;

   /**
    * RPC context data.
    */
   public Object             commandObject;

   /**
    * RPC invoke arguments.
    */
   public Object             arguments;

   /**
    * Creates empty invoke message.
    */
   public InvokeMessage() {
   }

   /**
    * Creates new invoke message using specified name, context, and arguments.
    *
    * @param invokeId
    *           invoke ID
    * @param name
    *           name
    * @param commandObject
    *           context data
    * @param arguments
    *           arguments
    */
   public InvokeMessage(final int invokeId, final String name, final Object commandObject, final Object arguments) {

      this.invokeId = invokeId;
      this.name = name;
      this.commandObject = commandObject;
      this.arguments = arguments;

   }

   /**
    * Creates new invoke message using specified name, context, and arguments.
    *
    * @param name
    *           name
    * @param commandObject
    *           context data
    * @param arguments
    *           arguments
    */
   public InvokeMessage(final String name, final Object commandObject, final Object arguments) {

      // A zero id is what marks this message as a notification expecting no reply.
      this.invokeId = 0;
      this.name = name;
      this.commandObject = commandObject;
      this.arguments = arguments;

   }

   /**
    * Returns the hash code value for this message.
    *
    * @return hash code value
    */
   @Override
   public int hashCode() {

      // Uses the id itself when it is non-zero, for example 42 hashes to 42, and otherwise the
      // name's hash. Equal messages share both id and name, so they always get the same hash.
      return invokeId == 0 ? name.hashCode() : invokeId;

   }

   /**
    * Compares this invoke message instance with the specified object.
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

      if (!(obj instanceof InvokeMessage)) {
         return false;
      }

      // Comparison continues field by field in MessageComparator.equalsInvoke.
      return MessageComparator.equalsInvoke(this, (InvokeMessage)obj);

   }

   @Override
   public String toString() {

      final StringBuilder b = new StringBuilder();

      // The ternary covers the whole concatenation on its right, so a notification prints "Notify
      // [" with no id, while id 5 with name connect prints "Invoke [5,connect,...]".
      b.append(invokeId == 0 ? "Notify [" : "Invoke [" + invokeId + ",");
      b.append(name).append(",").append(commandObject).append(",");
      // Object arrays are expanded element by element; any other argument object is printed
      // through its own toString.
      b.append((arguments instanceof Object[]) ? Arrays.toString((Object[])arguments) : arguments);
      b.append("]");

      return b.toString();

   }

}
