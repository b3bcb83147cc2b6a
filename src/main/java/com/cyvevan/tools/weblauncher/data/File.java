/*
 * Represents one file in a folder tree by its name, size and modification time, and builds its
 * slash path and URL-encoded URI from its parent Folder.
 */
package com.cyvevan.tools.weblauncher.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class File
   implements FileSystemWrapper
{
   private Folder parent;
   
   private String name;
   private long lastModified;
   private long size;

   /**
    * Any difference in timestamp counts, including an older one, so this reports whether the file
    * has changed.
    */
   public boolean isNewerThan(File file)
   {
      return lastModified != file.getLastModified();
   }

   /**
    * Needs the parent to be set, which Folder.addFile does; the path is the parent's path plus "/"
    * and the name.
    */
   public String getPath()
   {
      StringBuffer path = new StringBuffer(parent.getPath());
      path.append("/");
      path.append(name);

      return path.toString();
   }

   public String getURI() throws UnsupportedEncodingException
   {
      StringBuffer path = new StringBuffer(parent.getURI());
      path.append("/");
      // Only this level's name is encoded here; parents encode their own. URLEncoder uses form
      // encoding, so a space becomes "+".
      path.append(URLEncoder.encode(name, "UTF-8"));

      return path.toString();
   }

   public long getLastModified()
   {
      return lastModified;
   }

   public String getName()
   {
      return name;
   }

   public long getSize()
   {
      return size;
   }

   public Folder getParent()
   {
      return parent;
   }

   public void setParent(Folder parent)
   {
      this.parent = parent;
   }

   public void setLastModified(long lastModified)
   {
      this.lastModified = lastModified;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public void setSize(long size)
   {
      this.size = size;
   }
}
