/*
 * Runs as a pause rather than a process: it sleeps for length milliseconds and returns null.
 */
package com.cyvevan.tools.weblauncher.data;

public class TimeoutCommand
   extends RunCommand
{
   public int length;

   public TimeoutCommand(int length)
   {
      this.length = length;
   }

   @Override
   public Process execute()
   {
      try
      {
         Thread.sleep(length);
      }
      catch (InterruptedException e)
      {
      }

      return null;
   }

}
