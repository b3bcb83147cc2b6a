/*
 * Holds an installation path and an ordered list of commands for one OS, which runCommands starts
 * one after another.
 */
package com.cyvevan.tools.weblauncher.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OSConfiguration
{
   private String installationPath;

   private List<RunCommand> commands;

   public OSConfiguration()
   {
      installationPath = "";
      commands = new ArrayList<RunCommand>();
   }

   public void setInstallationPath(String path)
   {
      installationPath = path;
   }

   public void addCommand(RunCommand command)
   {
      commands.add(command);
   }

   public String getInstallationPath()
   {
      return installationPath;
   }

   /**
    * Waits for each process to end before starting the next, but does not wait for the last one,
    * so it keeps running. A null process, as returned by TimeoutCommand, skips the wait. An
    * interrupt while waiting is ignored, and the loop moves on to the next command.
    */
   public void runCommands() throws IOException
   {
      for (Iterator<RunCommand> it = commands.iterator(); it.hasNext();)
      {
         RunCommand command = it.next();
         Process process = command.execute();
         if (it.hasNext() && process != null)
         {
            try
            {
               process.waitFor();
            }
            catch (InterruptedException e)
            {
               // ignore
            }
         }
      }
   }

   public List<RunCommand> getCommands()
   {
      // Returns the list itself, so changes made by the caller alter what runCommands will
      // execute.
      return commands;
   }
}
