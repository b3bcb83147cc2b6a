/*
 * Builds a Folder tree from a version list in one SAX pass. startElement creates each folder and
 * file and attaches it to the folder on top of the stack, and endElement pops that folder again.
 * parse resets the state and returns the outermost folder.
 */
package com.cyvevan.tools.weblauncher.xml;

import com.cyvevan.tools.weblauncher.data.File;
import com.cyvevan.tools.weblauncher.data.Folder;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a version list: nested folder elements with file elements (name, lastModified in ms, size
 * in bytes). The root folder has no name.
 */
public class FileVersionParser extends DefaultHandler
{
   /**
    * The open folders, innermost on top; it is empty only outside the outermost folder.
    */
   private Deque<Folder> folders = new ArrayDeque<Folder>();
   private Folder root;

   public Folder parse(InputSource source) throws ParserConfigurationException, SAXException, IOException
   {
      // Reset so that one instance can parse several lists; root stays null if the input has no
      // folder element.
      root = null;
      folders.clear();
      SAXParserFactory.newInstance().newSAXParser().parse(source, this);
      return root;
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
   {
      if (qName.equals("folder"))
      {
         Folder folder = new Folder();
         folder.setName(attributes.getValue("name"));
         if (folders.isEmpty())
         {
            root = folder;
         }
         else
         {
            folders.peek().addFolder(folder);
         }
         folders.push(folder);
      }
      else if (qName.equals("file"))
      {
         File file = new File();
         file.setName(attributes.getValue("name"));
         // lastModified and size must be present and numeric, or Long.parseLong throws and the
         // parse stops. A file must also sit inside a folder element.
         file.setLastModified(Long.parseLong(attributes.getValue("lastModified")));
         file.setSize(Long.parseLong(attributes.getValue("size")));
         folders.peek().addFile(file);
      }
   }

   @Override
   public void endElement(String uri, String localName, String qName)
   {
      if (qName.equals("folder"))
      {
         folders.pop();
      }
   }
}
