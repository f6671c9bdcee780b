/*
 * Resolves a slash-separated element path, accepted in simple XPath form, against a DOM Document
 * by walking child nodes by name. getNodes collects every element matching the full path, and
 * getField returns the text of the first match or throws when there is none.
 */
package com.teltavel.sdk.common;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementPath {

   private String path;
   
   public ElementPath(){
      this.path = null;
   }
   
   public ElementPath(String path){
      set(path);
   }
   
   static public String getField(String path, Document doc) throws Exception{
      ElementPath thePath = new ElementPath(path);
      return thePath.getField(doc);
   }
   
   public void set(String path){
      this.path = XPathToElementPath(path);
   }
   
   public String toString(){
      return this.path;
   }
   
   public String getName(){
      return path.substring(path.lastIndexOf('/')+1);
   }
   
   public String getField(Document doc) throws Exception{
       Node[] node = getNodes(doc);
       
       if(node.length == 0) {
          throw new Exception("The field "+this.path+" does not exist.");
       }

       return Utils.getTextContent(node[0]);        
   }
   
   /**
    * The first path step is matched against children of the document element, not the document
    * element itself: for "/a/b" it returns each b under each a directly inside the root.
    */
   public Node[] getNodes(Document doc){

      // get elementPath
      String elementPath = XPathToElementPath(this.path);

      // get each node in path
      ArrayList <Node> list= new ArrayList<Node>();
      String[] nodeNames = elementPath.split("/");
      NodeList nodes = doc.getDocumentElement().getChildNodes();

      addNodesToList(list, nodeNames, 0, nodes);

      return list.toArray(new Node[list.size()]);
   }
   
   /**
    * Handles only the first non-empty name at or after nameIndex, then returns, so empty names
    * from leading or doubled slashes are skipped. Every sibling matching that name is followed, so
    * matches come back in document order; a path of only slashes adds nothing.
    */
   private void addNodesToList(ArrayList <Node> list, String[] nodeNames, int nameIndex, NodeList nodes){              
      for(int i=nameIndex;i<nodeNames.length;i++){
         if(nodeNames[i].length() != 0){
            for(int j=0;j<nodes.getLength();j++){   
               Node node = nodes.item(j);
               if(nodeNames[i].equals(node.getNodeName())){                       
                  if(i == nodeNames.length -1){
                     list.add(node);
                  }
                  else{
                     addNodesToList(list, nodeNames, i+1, node.getChildNodes());
                  }
               }
            }
            return;
         }
      }
   }
      
   /**
    * Example: "//a/b/text()" loses the "/text()" suffix, then one leading slash, giving "/a/b";
    * "a/b" gains a slash. An already normalized path passes through unchanged, so getNodes can run
    * it again safely.
    */
   private String XPathToElementPath(String path){
      String result = path;
      
      // strip off text() at end
      if(result.endsWith("/text()")){
         result = result.substring(0, result.length() - 7);
      }
      
      // strip off double slash at start
      if(result.startsWith("//")){
         result = result.substring(1);      
      }
      
      // make sure it starts with one slash
      if(!result.startsWith("/")){
         result = "/" + result;
      }
      
      return result;
   }
}
