/*
 * Common view of files and folders as named entries with a path and URI.
 */
package com.cyvevan.tools.weblauncher.data;

import java.io.UnsupportedEncodingException;

public interface FileSystemWrapper
{
   public String getPath();
   public String getURI() throws UnsupportedEncodingException;
   public String getName();
}
