/*
 * Wraps a HashMap of String to Boolean so callers read and write flags as primitives, with an
 * absent key read as false, and renders the entries as text through dump.
 */
package com.teltavel.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Map of string keys to boolean flags; missing keys read as false.
 */
public class BooleanMap extends HashMap<String, Boolean> {
   private static final long serialVersionUID = 1L;

   public BooleanMap() {
      super();
   }

   public BooleanMap(int initialCapacity) {
      super(initialCapacity);
   }

   public BooleanMap(int initialCapacity, float loadFactor) {
      super(initialCapacity, loadFactor);
   }

   /**
    * Overloads rather than overrides HashMap.get(Object): a call with a String-typed argument
    * lands here, unboxes the stored flag and turns a missing key into false.
    */
   public boolean get(String strKey) {
      Boolean value = super.get(strKey);

      return value == null ? false : value.booleanValue();
   }

   public void put(String strKey, boolean value) {
      super.put(strKey, value);
   }

   /**
    * Ends with the same single entry whether or not the key was present, because an existing
    * mapping is removed before the put.
    */
   public void set(String strKey, boolean value) {
      if (!super.containsKey(strKey)) {
         put(strKey, value);
      } else {
         super.remove(strKey);
         put(strKey, value);
      }
   }

   public String dump() {
      return dump(false);
   }

   public String dump(boolean bDuplicates) {
      String strNewline = System.getProperty("line.separator");
      StringBuffer stringValue = new StringBuffer("List of duplicate fields:");
      stringValue.append(strNewline);

      for (Map.Entry<String, Boolean> property : entrySet()) {
         // With bDuplicates true only entries holding true are listed; with false every entry is
         // listed.
         if (bDuplicates && !property.getValue().booleanValue()) {
            continue;
         }

         stringValue.append("  ");
         stringValue.append(property.getKey());
         stringValue.append(" = ");
         stringValue.append(property.getValue().toString());
         stringValue.append(strNewline);
      }

      stringValue.append("End of duplicate fields");
      return stringValue.toString();
   }
}
