/*
 * Locates resource files by trying a fixed sequence of places: a shared SDK home folder, absolute
 * paths, the SPECTRUM_HOME environment variable or system property, and finally the classpath of a
 * caller-supplied context object. The home folder is one static field that setSDKHome replaces and
 * the SPECTRUM_HOME lookup fills in lazily, so it persists across calls. getFileFromInclude layers
 * a template-folder search on getFilePath, and getFileAsInputStream opens a classpath resource
 * directly.
 */
package com.teltavel.sdk.common;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class FileHandler {

   private static final String SPECTRUM_HOME = "SPECTRUM_HOME";

   /**
    * The SetSDKHome method can be used by the calling application to set the SDK home folder to
    * an arbitrary path.
    *
    * @param str
    *           String new SDK home folder path
    */
   public static void setSDKHome(String str) {
      sdkHome = str;
   }

   /**
    * Looks first under templates/include, then in each subfolder of the templates folder in the
    * order File.listFiles returns them, stopping at the first hit; returns null if the templates
    * folder cannot be found or listed.
    */
   public static String getFileFromInclude(Object context, String fileName) {
      String filePath = null;

      filePath = FileHandler.getFilePath(context, fileName, "templates/include");
      if (filePath != null)
         return filePath;

      String includeDirectoryPath = FileHandler.getFilePath(context, "templates", null);
      if (includeDirectoryPath == null)
         return null;

      File includeDirectoryList = new File(includeDirectoryPath);
      File[] includeList = includeDirectoryList.listFiles();
      if (includeList == null)
         return null;
      for (int i = 0; i < includeList.length; i++) {
         if (includeList[i].isDirectory()) {
            filePath = FileHandler.getFilePath(context, fileName, "templates/" + includeList[i].getName());
            if (filePath != null)
               return filePath;
         }
      }

      return filePath;
   }

   public static String getFilePath(Object context, String fileName,
      String subDir) {
      if (fileName == null)
         return null;

      fileName = fileName.replace('\\', '/');
      if (fileName == null)
         return null;

      // Remove subDir as part of the input file name
      if (subDir != null) {
         // Example: with subDir "templates/include", "templates/include/a.xml" becomes "a.xml", so
         // the subfolder is not doubled when it is joined back on below.
         if (fileName.startsWith(Utils.concat(subDir, "/"))) {
            fileName = fileName.substring(subDir.length() + 1);
         }
      }

      String tempPath = null;
      if ((tempPath = FileHandler.getPathFromSDKHome(fileName, subDir)) != null)
         return tempPath;

      // Check for the absolute path
      if (Utils.isAbsolutePath(fileName)) {
         File temp = new File(fileName);
         if (temp.exists())
            return fileName;
      }

      // Check subDir as a full path
      if ((subDir != null) && Utils.isAbsolutePath(subDir)) {
         File temp = new File(subDir + "/" + fileName);
         if (temp.exists())
            return temp.getAbsolutePath();
      }

      // Only reached when the SDK home lookup missed; with no home set this reads SPECTRUM_HOME
      // and stores it as the SDK home.
      if ((tempPath = FileHandler.getPathFromSpectrumHome(fileName, subDir)) != null)
         return tempPath;

      if (subDir != null) {
         if ((tempPath = FileHandler.getPathFromClassPath(context, subDir
            + "/" + fileName)) != null)
            return tempPath;
      } else {
         if ((tempPath = FileHandler.getPathFromClassPath(context, fileName)) != null)
            return tempPath;
      }

      return null;
   }

   /**
    * The getSDKHomePath method can be used by the calling application to get the SDK home folder
    * that it is currently using.
    *
    * @return String The SDK home folder that's currently set
    */
   public static String getSDKHomePath() {
      return sdkHome;
   }

   private static String getPathFromSDKHome(String fileName, String subDir) {
      if (sdkHome == null)
         return null;

      // Example: home "/opt/sdk", subDir "templates" and file "a.xml" give
      // "/opt/sdk/templates/a.xml", returned only if that file exists.
      StringBuffer tempStr = new StringBuffer(sdkHome);
      if (!sdkHome.endsWith("/"))
         tempStr.append("/");
      if ((subDir != null) && (subDir.length() > 0)
         && !fileName.startsWith(subDir + "/")) {
         tempStr.append(subDir);
         tempStr.append("/");
      }
      tempStr.append(fileName);

      String tempPath = tempStr.toString();
      File temp = new File(tempPath);
      if (temp.exists())
         return tempPath;
      else
         return null;
   }

   private static String getPathFromSpectrumHome(String fileName, String subDir) {
      if (sdkHome != null)
         return getPathFromSDKHome(fileName, subDir);

      // The environment variable wins over the system property; a non-null result stays in sdkHome
      // for later calls, while a null one leaves the lookup to be retried next time.
      sdkHome = Utils.getenv(SPECTRUM_HOME);
      if (sdkHome == null)
         sdkHome = System.getProperty(SPECTRUM_HOME);

      return getPathFromSDKHome(fileName, subDir);
   }

   /**
    * Requires the resource to be visible to the context object's class first; the result is "/"
    * plus fileName when the context class loader can open it, fileName itself when the URL opens,
    * or null if opening throws.
    */
   private static String getPathFromClassPath(Object context, String fileName) {
      URL fileUrl = context.getClass().getResource("/" + fileName);
      if (fileUrl == null)
         return null;

      // try the contextClassLoader
      InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(
         "/" + fileName);
      if (is != null) {
         // got it
         return "/" + fileName;
      } else {
         // open the URL to make sure the resource can actually be read
         try {
            is = fileUrl.openStream();
         } catch (Exception e) {
            return null;
         }
         if (is != null)
            return fileName;
         else
         // couldn't be certain. Return whatever we have.
            return fileUrl.getPath();
      }
   }

   /**
    * Tries the context class loader with a slash-prefixed name, then the caller's class with the
    * name as given, which Class.getResourceAsStream resolves relative to the caller's package
    * unless it starts with a slash, then with the slash-prefixed name; returns null when none
    * finds it.
    */
   public static InputStream getFileAsInputStream(Object caller, String file) {

      InputStream result = null;

      String alternateFileName = (file.startsWith("/") ? file : "/"
         + file);
      result = Thread.currentThread().getContextClassLoader().getResourceAsStream(
         alternateFileName);
      if (result == null) {
         result = Thread.currentThread().getContextClassLoader().getResourceAsStream(
            alternateFileName);
      }

      if (result == null) {
         result = caller.getClass().getResourceAsStream(file);
      }

      if (result == null) {
         result = caller.getClass().getResourceAsStream(alternateFileName);
      }

      return result;
   }

   private static String sdkHome = null;
}
