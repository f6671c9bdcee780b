/*
 * Binds exactly one namespace prefix to one URI for XPath evaluation, answering lookups in both
 * directions from those two fields.
 */
package com.teltavel.sdk.common;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class NamespaceContextImpl  implements NamespaceContext {

   String prefixVal= null;
   String uriVal = null;
   
   public NamespaceContextImpl(String prefix, String uri){
      prefixVal = prefix;
      uriVal = uri;
   }

   /**
    * Any prefix other than the bound one maps to a fixed fallback URI rather than null.
    */
   public String getNamespaceURI(String prefix) {
      if(prefix.equals(prefixVal)){
         return uriVal;
      } else{
         return "http://java.sun.com/jaxp/xpath/dom";
      } 
   }

   public String getPrefix(String namespaceURI) {
      if(namespaceURI.equals(uriVal)) {
         return prefixVal;
      } else{
         return null;
      }
   }

   /**
    * Yields the bound prefix for its URI, otherwise an empty iterator.
    */
   public Iterator<?> getPrefixes(String namespaceURI) {
      ArrayList <String>list = new ArrayList <String>();
      
      if(namespaceURI.equals(uriVal)){
         list.add(prefixVal);
      }      
      return list.iterator();
   }

}
