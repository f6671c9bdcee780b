/*
 * Splits a file name string into path, base name and extension after turning backslashes into
 * forward slashes, and rebuilds combinations of those parts on request. The static helpers parse a
 * throwaway instance for a single part.
 */
package com.teltavel.sdk.common;

public class FileName {

   private String name = null;
   private String path = null;
   private String extension = null;

   public FileName() {

   }

   public FileName(String filename) {
      setFilename(filename);
   }

   public String getName() {
      return name;
   }

   public static String getName(String filename) {
      FileName fname = new FileName(filename);
      return fname.getName();
   }

   public String getNameAndExtension() {
      StringBuffer fullPath = new StringBuffer(name);
      if (extension != null) {
         fullPath.append(".");
         fullPath.append(extension);
      }
      return fullPath.toString();
   }

   public static String getNameAndExtension(String filename) {
      FileName fname = new FileName(filename);
      return fname.getNameAndExtension();
   }

   /**
    * An empty path, as left by a name such as "/a.txt", reads back as "/"; a name with no slash
    * has a null path and reads back as "".
    */
   public String getPath() {
      if ((path != null) && (path.length() == 0))
         return "/";
      else if (path == null)
         return "";
      else
         return path;
   }

   public String getExtension() {
      return extension;
   }

   public static String getPath(String filename) {
      FileName fname = new FileName(filename);
      return fname.getPath();
   }

   public static String getExtension(String filename) {
      FileName fname = new FileName(filename);
      return fname.getExtension();
   }

   public String toString() {
      StringBuffer fullPath = null;

      if (path == null)
         fullPath = new StringBuffer();
      else
         fullPath = new StringBuffer(path);
      // The separator is added only when a path exists, so "/a.txt" comes back as "/a.txt" from
      // its empty path and "a.txt" stays without a slash.
      if (path != null)
         fullPath.append("/");
      fullPath.append(name);
      if (extension != null) {
         fullPath.append(".");
         fullPath.append(extension);
      }

      return fullPath.toString();
   }

   public void setFilename(String filename) {
      // Convert '\' into '/'
      name = filename.replace('\\', '/');

      // The path is set up in the right part of the file name
      int pathEnd = name.lastIndexOf("/");
      if (pathEnd != -1) {
         path = name.substring(0, pathEnd);
         name = name.substring(pathEnd + 1);
      }

      // The extension is set up in the right part of the file name
      int extensionStart = name.lastIndexOf(".");
      if (extensionStart != -1) {
         extension = name.substring(extensionStart + 1);
         name = name.substring(0, extensionStart);
      }
   }

   public void setExtension(String newExtension) {
      extension = newExtension;
   }

   public void setPath(String newPath) {
      path = newPath;
   }

}
