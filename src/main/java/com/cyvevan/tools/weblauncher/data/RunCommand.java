/*
 * Describes one external program and its arguments, and starts it as an OS process, optionally in
 * a given working directory.
 */
package com.cyvevan.tools.weblauncher.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RunCommand
{
   private String command;
   private List<String> parameters;
   private String workingDir;

   public RunCommand()
   {
      command = "";
      parameters = new ArrayList<String>();
   }

   public void setCommand(String command)
   {
      this.command = command;
   }

   /**
    * Appends every element in array order.
    */
   public void addParameters(String[] parameter)
   {
      for (String value : parameter)
      {
         parameters.add(value);
      }
   }

   public void addParameters(String parameter)
   {
      parameters.add(parameter);
   }

   public void setWorkingDir(String workingDir)
   {
      this.workingDir = workingDir;
   }

   /**
    * Puts the command at index 0 of the parameter list itself and passes the whole list as the
    * argv array.
    */
   public Process execute() throws IOException
   {
      parameters.add(0, command);
      String[] commands = parameters.toArray(new String[0]);
      if (workingDir == null)
      {
         return Runtime.getRuntime().exec(commands);
      }
      java.io.File fWorkingDir = new java.io.File(workingDir);
      // The directory is checked up front so a missing one fails with a message naming it.
      if (!fWorkingDir.exists())
      {
         throw new IOException("Missing dir "+workingDir);
      }
      // The null environment makes the child inherit this process's environment.
      return Runtime.getRuntime().exec(commands, null, new java.io.File(workingDir));
   }
}
