/*
 * Represents a control event: a type code from the constants below plus up to three integer
 * parameters, with -1 filling any parameter the constructor was not given. Equality and hashing
 * use only the type and the three parameters. The mutable data field is never compared, hashed or
 * printed.
 */
package com.quanoria.uv.message;

import java.io.Serializable;

/**
 * Service-level message.
 */
public final class UserControlMessage implements Serializable {

   /**
    * Serialization support.
    */
   private static final long     serialVersionUID    = 1L;

   /**
    * Sent when stream is begin.
    */
   public static final short     STREAM_BEGIN        = 0;

   /**
    * Sent when stream is end.
    */
   public static final short     STREAM_EOF          = 1;

   /**
    * Sent when stream has no data to play.
    */
   public static final short     STREAM_DRY          = 2;

   /**
    * Sent from client to server to notify length of client's buffer.
    */
   public static final short     SET_BUFFER_LENGTH   = 3;

   /**
    * Sent when stream is recorded.
    */
   public static final short     STREAM_IS_RECORDED  = 4;

   /**
    * Client "ping" request.
    */
   public static final short     PING_REQUEST        = 6;

   /**
    * Server "pong" response.
    */
   public static final short     PING_RESPONSE       = 7;

   /**
    * SWF verification request, sent from server to client.
    */
   public static final short     SWF_VERIFY_REQUEST  = 0x1a;

   /**
    * SWF verification response, sent from client to server.
    */
   public static final short     SWF_VERIFY_RESPONSE = 0x1b;

   /**
    * Buffer empty notification, sent from server to client.
    */
   public static final short     BUFFER_EMPTY        = 0x1f;

   /**
    * Buffer ready notification, sent from server to client.
    */
   public static final short     BUFFER_READY        = 0x20;

   /**
    * Event type.
    */
   public final int              type;

   /**
    * Event data.
    */
   public final int              param1;

   /**
    * Event data.
    */
   public final int              param2;

   /**
    * Event data.
    */
   public final int              param3;

   /**
    * Event data.
    */
   public Object                 data;

   /**
    * Creates new user control message of specified type using specified data.
    *
    * @param type
    *           type
    * @param param1
    *           parameter 1
    */
   public UserControlMessage(final int type, final int param1) {
      // Parameters not supplied default to -1, so new UserControlMessage(PING_REQUEST, 1000)
      // stores 6, 1000, -1, -1.
      this(type, param1, -1, -1);
   }

   /**
    * Creates new user control message of specified type using specified data.
    *
    * @param type
    *           type
    * @param param1
    *           parameter 1
    * @param param2
    *           parameter 2
    */
   public UserControlMessage(final int type, final int param1, final int param2) {
      this(type, param1, param2, -1);
   }

   /**
    * Creates new user control message of specified type using specified data.
    *
    * @param type
    *           type
    * @param param1
    *           parameter 1
    * @param param2
    *           parameter 2
    * @param param3
    *           parameter 3
    */
   public UserControlMessage(final int type, final int param1, final int param2, final int param3) {

      this.type = type;
      this.param1 = param1;
      this.param2 = param2;
      this.param3 = param3;

   }

   /**
    * Gets hash code.
    *
    * @return hash code
    */
   @Override
   public int hashCode() {

      // The hash is a plain sum that wraps on int overflow: 6 + 1000 - 1 - 1 gives 1004. Because
      // the sum ignores order, messages with swapped parameters share a hash but still compare
      // unequal.
      return type + param1 + param2 + param3;

   }

   /**
    * Compares this user control message instance with the specified object.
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

      if (!(obj instanceof UserControlMessage)) {
         return false;
      }

      // The four integer fields are compared one by one; data is left out, so messages that differ
      // only in data are equal.
      final UserControlMessage other = (UserControlMessage)obj;

      if (this.type != other.type) {
         return false;
      }

      if (this.param1 != other.param1) {
         return false;
      }

      if (this.param2 != other.param2) {
         return false;
      }

      if (this.param3 != other.param3) {
         return false;
      }

      return true;

   }

   @Override
   public String toString() {

      // Prints the type and the three parameters in constructor order; data does not appear.
      return "UserControlMessage [" + this.type + "," + this.param1 + "," + this.param2 + "," + this.param3 + "]";

   }

}
