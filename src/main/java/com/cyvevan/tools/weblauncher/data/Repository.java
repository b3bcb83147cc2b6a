/*
 * Decides, for a file name and a client OS, whether a file should be left out. It checks the regex
 * excludes first, then applies fixed rules for platform-specific names.
 */
package com.cyvevan.tools.weblauncher.data;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Repository
{
   public static final String DEFAULT_ACCESSOR = "/currentversions.xml";
   
   private String accessor;
   private String path;

   private List<Pattern> excludes;

   public Repository()
   {
      accessor = DEFAULT_ACCESSOR;
      excludes = new ArrayList<Pattern>();
   }

   public void addExclude(String regex)
   {
      excludes.add(Pattern.compile(regex));
   }

   /**
    * Any pattern found anywhere in the name excludes the file. clientOS is compared against
    * lower-case prefixes, so the caller must pass it in lower case.
    */
   public boolean isExcluded(String fileName, String clientOS)
   {
      for (Pattern pattern : excludes)
      {
         if (pattern.matcher(fileName).find(0))
         {
            return true;
         }
      }
      
      boolean mac = clientOS.startsWith("mac");
      boolean linux = clientOS.startsWith("linux");
      
      // For example, "jre" is kept only when the client is neither mac nor linux.
      if (fileName.equals("jre"))
      {
         return linux || mac;
      }
      
      // JxBrowser
      if (fileName.startsWith("jxbrowser-linux")) return !linux;
      if (fileName.startsWith("jxbrowser-mac")) return !mac;
      // Windows builds are dropped on mac and linux.
      if(fileName.startsWith("jxbrowser-win")) return linux || mac;
      
      // Java FX
      if (fileName.startsWith("javafx-") && fileName.endsWith("-win.jar")) return linux || mac;
      if (fileName.startsWith("javafx-") && fileName.endsWith("-mac.jar")) return !mac;

      return false;
   }

   public String getAccessor()
   {
      return accessor;
   }

   public String getPath()
   {
      return path;
   }

   public void setPath(String path)
   {
      this.path = path;
   }
}
