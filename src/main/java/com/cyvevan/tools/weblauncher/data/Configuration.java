/*
 * Holds the settings for one remote source: host, port, protocol, base path, config file name,
 * version file, arguments and a name, plus flags marking whether it was downloaded or came from
 * the server. It also keeps per-OS settings in a map keyed by upper-case OS name prefixes, and
 * getOSConfiguration walks from the most specific prefix to the least. getHostIdentifier,
 * getUniqueIdentifier and getSortName each build a derived string from the connection fields, so
 * basePath and host must be set before those are called.
 */
package com.cyvevan.tools.weblauncher.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class Configuration
{
   private String basePath;
   private String configFileName;
   private String host;
   private String language;
   private String name;
   private String nucleusURL;
   private String protocol;
   /**
    * Default path of the versions listing, used unless setVersionFile replaces it.
    */
   private String versionFile = "/currentversions.xml";
   private String arguments = "";

   /**
    * Keys are upper-case OS words joined by single spaces, such as "MAC OS X", as built by
    * getOSConfiguration.
    */
   private HashMap<String, OSConfiguration> osConfigurations;
   private int port;
   private boolean downloaded;
   private boolean fromServer;

   public Configuration()
   {
      osConfigurations = new HashMap<String, OSConfiguration>();
   }

   public String getBasePath()
   {
      return basePath;
   }

   public String getConfigFileName()
   {
      return configFileName;
   }

   public String getHost()
   {
      return host;
   }

   /**
    * Turns the base path into a dash-separated suffix with exactly one leading dash and no
    * trailing dash. For example, host "srv", port 8080 and basePath "/apps/tool/" give
    * "-apps-tool-", then "-apps-tool", and finally "srv-8080-apps-tool".
    */
   public String getHostIdentifier()
   {
      String cleanedPath = basePath.replaceAll("[/\\\\]","-");
      
      if (cleanedPath.endsWith("-"))
      {
         cleanedPath = cleanedPath.substring(0, cleanedPath.length()-1);
      }
      if (!cleanedPath.startsWith("-"))
      {
         cleanedPath = "-"+cleanedPath;
      }
      
      // Port 80 is left out, so host "srv" with the same path gives "srv-apps-tool".
      return host + ((port == 80) ? "":"-" + port) + cleanedPath;
   }

   public String getLanguage()
   {
      return language;
   }

   /**
    * Finds the settings for an OS name by trying ever shorter word prefixes, so "Mac OS X" tries
    * "MAC OS X", then "MAC OS", then "MAC", and finally the empty key. With add set, the longest
    * form gets a new entry if it has none, so that entry is the one returned.
    */
   public OSConfiguration getOSConfiguration(String os, boolean add)
   {
      List<String> osWordsList = new ArrayList<String>();
      StringBuilder wordsBuilder = new StringBuilder(4);
      os = os.toUpperCase();
      // Spaces and dots both split words, so "Windows 10.0" yields "WINDOWS", "WINDOWS 10" and
      // "WINDOWS 10 0".
      StringTokenizer tokenizer = new StringTokenizer(os, " .");
      while (tokenizer.hasMoreTokens())
      {
         if (wordsBuilder.length() > 0)
         {
            wordsBuilder.append(" ");
         }
         wordsBuilder.append(tokenizer.nextToken());
         osWordsList.add(wordsBuilder.toString());
      }
      // Reversing puts the longest prefix first so the most specific match wins; the empty key is
      // tried last, so an entry stored under it is the fallback.
      Collections.reverse(osWordsList);
      osWordsList.add("");

      // If the name has no words at all, the list holds only the empty key, and that is the key
      // that gets added.
      if (add && !osConfigurations.containsKey(osWordsList.get(0)))
      {
         osConfigurations.put(osWordsList.get(0), new OSConfiguration());
      }

      OSConfiguration retVal = null;
      // Returns null when no prefix and no empty-key entry is present.
      for (String osWords : osWordsList)
      {
         retVal = osConfigurations.get(osWords);
         if (retVal != null)
         {
            return retVal;
         }
      }
      return null;
   }

   public int getPort()
   {
      return port;
   }

   public String getUniqueIdentifier()
   {
      // This is the String hash of the four fields joined together, written in decimal, so it may
      // be negative.
      return String.valueOf((configFileName + basePath + host + port).hashCode());
   }

   public String getVersionFile()
   {
      return versionFile;
   }

   public void setBasePath(String basePath)
   {
      this.basePath = basePath;
   }

   public void setConfigFileName(String configFileName)
   {
      this.configFileName = configFileName;
   }

   public void setHost(String host)
   {
      this.host = host;
   }

   public void setLanguage(String language)
   {
      this.language = language;
   }

   public void setPort(int port)
   {
      this.port = port;
   }

   public void setVersionFile(String versionFile)
   {
      this.versionFile = versionFile;
   }

   public void clearOSConfigurations()
   {
      osConfigurations.clear();
   }

   public Collection<OSConfiguration> getOSConfigurations()
   {
      // This is the map's live values view, so clearOSConfigurations also empties a collection
      // returned earlier.
      return osConfigurations.values();
   }

   public void setProtocol(String protocol)
   {
      this.protocol = protocol;
   }

   public String getProtocol()
   {
      return protocol;
   }
   
   public void setName(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   public String getSortName()
   {
      // The port is appended straight after the host with no separator.
      return name + " - " + host + port;
   }

   public void setArguments(String arguments)
   {
      this.arguments = arguments;
   }

   public String getArguments()
   {
      return arguments;
   }

   public void setNucleusURL(String nucleusURL)
   {
      this.nucleusURL = nucleusURL;
   }

   public String getNucleusURL()
   {
      return nucleusURL;
   }
   
   public void setDownloaded(boolean downloaded)
   {
      this.downloaded = downloaded;
   }
   
   public boolean isDownloaded()
   {
      return downloaded;
   }
   
   public boolean isFromServer()
   {
      return fromServer;
   }
   
   public void setFromServer(boolean fromServer)
   {
      this.fromServer = fromServer;
   }
}
