package com.teltavel.sdk.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderedHashMap <TKey, TValue> extends HashMap<TKey, TValue>{
   
   /**
    * Records keys in put order. Putting an existing key again appends a second copy of that key.
    */
   private List <TKey> keys;
   
   static final long serialVersionUID = 1240304807876753184L;
   
   public OrderedHashMap(){
      keys = new ArrayList<TKey>();
   }
   
   public TValue put(TKey key, TValue value){
      TValue result = super.put(key, value);
      keys.add(key);
      return result;
   }

   public TValue remove(Object key){
      // Every listed occurrence of the key is dropped.
      for(int i=0;i<keys.size();i++){

         // we can do equals here because we only know that the object being deleted is equal-able       
         if(keys.get(i).equals(key)){
            // remove key
            keys.remove(i);
            i--;
         }
      }
      return super.remove(key);
   }
   
   public void clear(){
      super.clear();
      keys.clear();
   }

   /**
    * Value for the earliest listed key. Null both when empty and when that value is null.
    */
   public TValue getFirstValue(){
      if(this.size()==0){
        return null;
      } else {
         return super.get(keys.get(0));
      }
   }
}
