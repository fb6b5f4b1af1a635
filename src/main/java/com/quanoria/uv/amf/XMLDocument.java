/*
 * Wraps the text of an XML document read from an AMF stream as an immutable, non-null string;
 * equality, hashing and the string form are all taken from that text.
 */
package com.quanoria.uv.amf;

/**
 * XML document.
 */
public final class XMLDocument {

   /**
    * XML document content.
    */
   public final String content;

   /**
    * Creates XML document instance using specified content.
    *
    * @param content
    *           XML document content
    */
   public XMLDocument(final String content) {

      // Rejecting null here lets equals, hashCode and toString use content without null checks.
      if (content == null) {
         throw new IllegalArgumentException("Parameter 'content' is null");
      }

      this.content = content;

   }

   /**
    * Two documents are equal exactly when their content strings are equal, which keeps equals
    * consistent with hashCode.
    */
   @Override
   public boolean equals(final Object o) {

      if (o == null) {
         return false;
      }

      if (o == this) {
         return true;
      }

      if (!(o instanceof XMLDocument)) {
         return false;
      }

      return this.content.equals(((XMLDocument)o).content);

   }

   /**
    * Returns the hash code value for this XML document.
    *
    * @return hash code value
    */
   @Override
   public final int hashCode() {

      return content.hashCode();

   }

   /**
    * Returns the string representation of this XML document.
    *
    * @return XML document as string
    */
   @Override
   public String toString() {

      // Returns the raw XML text unchanged, so printing a document prints its markup.
      return this.content;

   }

}
