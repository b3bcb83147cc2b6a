/*
 * Builds a tree of folders and files, where each node knows its parent and derives its path and
 * URI by walking up the tree. Two trees can be compared: findFilesToUpdate runs on the new tree
 * against the installed one, and findFilesToDelete runs on the installed tree against the new one.
 * Children are matched only by name at each level.
 */
package com.cyvevan.tools.weblauncher.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Folder
   implements FileSystemWrapper
{
   /**
    * Keyed by name, so adding a second child with the same name replaces the first.
    */
   private Map<String, Folder> folders;
   private Map<String, File> files;
   private Folder parent;
   private String name;
   
   public Folder()
   {
      folders = new HashMap<String, Folder>();
      files = new HashMap<String, File>();
   }
   
   /**
    * Also sets the file's parent, which getPath and getURI on the file depend on.
    */
   public void addFile(File file)
   {
      this.files.put(file.getName(), file);
      file.setParent(this);
   }
   
   public void addFolder(Folder folder)
   {
      this.folders.put(folder.getName(), folder);
      folder.setParent(this);
   }
   
   public File getFile(String name)
   {
      return this.files.get(name);
   }
   
   public Folder getFolder(String name)
   {
      return this.folders.get(name);
   }

   /**
    * A root with no name gives "", so its children get paths like "/a". A root named "r" gives
    * "/r", and its child "a" gives "/r/a".
    */
   public String getPath()
   {
      StringBuffer path = new StringBuffer();
      if (parent != null)
      {
         path.append(parent.getPath());
         path.append("/");
         path.append(name);
      }
      else if (name != null)
      {
         path.append("/");
         path.append(name);
      }
      
      return path.toString();
   }

   public String getURI() throws UnsupportedEncodingException
   {
      StringBuffer path = new StringBuffer();
      if (parent != null)
      {
         path.append(parent.getURI());
         path.append("/");
         path.append(URLEncoder.encode(name, "UTF-8"));
      }
      else if (name != null)
      {
         path.append("/");
         path.append(URLEncoder.encode(name, "UTF-8"));
      }
      
      return path.toString();
   }

   /**
    * Call on the new tree with the installed tree. A file is listed when it is missing from the
    * installed tree or its timestamp differs.
    */
   public List<File> findFilesToUpdate(Folder installedVersion)
   {
      List<File> updateFiles = new ArrayList<File>();
      
      for (File file : files.values())
      {
         File installedFile = installedVersion.getFile(file.getName());
         if (installedFile == null || file.isNewerThan(installedFile))
         {
            updateFiles.add(file);
         }
      }
      
      for (Folder folder : folders.values())
      {
         // A folder missing from the installed tree has every file beneath it listed, however
         // deep.
         if (installedVersion.getFolder(folder.getName()) == null)
         {
            updateFiles.addAll(folder.getAllSubFiles());
         }
         else
         {
            updateFiles.addAll(folder.findFilesToUpdate(installedVersion.getFolder(folder.getName())));
         }
      }
      
      return updateFiles;
   }
   
   /**
    * Call on the installed tree with the new tree. A file that has vanished is listed on its own.
    */
   public List<FileSystemWrapper> findFilesToDelete(Folder newVersion)
   {
      List<FileSystemWrapper> deleteFiles = new ArrayList<FileSystemWrapper>();
      
      for (File file : files.values())
      {
         File newFile = newVersion.getFile(file.getName());
         if (newFile == null)
         {
            deleteFiles.add(file);
         }
      }
      
      for (Folder folder : folders.values())
      {
         // A folder that has vanished is listed as a single entry, without its contents, and is
         // not searched any further.
         if (newVersion.getFolder(folder.getName()) == null)
         {
            deleteFiles.add(folder);
         }
         else
         {
            deleteFiles.addAll(folder.findFilesToDelete(newVersion.getFolder(folder.getName())));
         }
      }
      
      return deleteFiles;
   }
   
   /**
    * Depth first: this folder's files come before those of its subfolders.
    */
   public List<File> getAllSubFiles()
   {
      List<File> subFiles = new ArrayList<File>();
      subFiles.addAll(files.values());
      
      for (Folder folder : folders.values())
      {
         subFiles.addAll(folder.getAllSubFiles());
      }
      
      return subFiles;
   }

   public String getName()
   {
      return name;
   }
   
   public Folder getParent()
   {
      return parent;
   }
   
   public void setName(String name)
   {
      this.name = name;
   }

   public void setParent(Folder parent)
   {
      this.parent = parent;
   }

   /**
    * Returns a live view of the map, not a copy.
    */
   public Collection<File> getFiles()
   {
      return files.values();
   }

   public Collection<Folder> getFolders()
   {
      return folders.values();
   }
}
