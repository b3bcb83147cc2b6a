/*
 * Reads the client configuration XML into an existing Configuration. parse builds a DOM tree,
 * clears the old OS entries, copies the optional language and versionFile attributes of the root,
 * and hands each os child to parseOS. parseOS resolves the installation path first, then turns
 * command and timeout children into RunCommand and TimeoutCommand entries in document order. Every
 * name, working directory and parameter passes through resolve, and the extra arguments given to
 * parse are appended to every command after its own parameters.
 */
package com.cyvevan.tools.weblauncher.xml;

import com.cyvevan.tools.weblauncher.data.Configuration;
import com.cyvevan.tools.weblauncher.data.OSConfiguration;
import com.cyvevan.tools.weblauncher.data.RunCommand;
import com.cyvevan.tools.weblauncher.data.TimeoutCommand;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Fills a Configuration from client.xml: one os element per operating system with its
 * installation path, commands and timeouts in the order they run.
 */
public class ConfigurationParser
{
   /**
    * Matches ${name} with a non-empty name up to the first closing brace, so "${}" and an unclosed
    * "${a" are left as plain text.
    */
   private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

   public void parse(InputSource source, Configuration config, String[] additionalArguments) throws ParserConfigurationException, SAXException, IOException
   {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();

      // The same Configuration may be parsed again, e.g. on each start from the Manager
      config.clearOSConfigurations();
      // An absent attribute leaves the Configuration's current value. A reparse without language
      // therefore keeps the language set before, because only the OS entries are cleared above.
      if (root.hasAttribute("language"))
      {
         config.setLanguage(root.getAttribute("language"));
      }
      if (root.hasAttribute("versionFile"))
      {
         config.setVersionFile(root.getAttribute("versionFile"));
      }

      for (Node os = root.getFirstChild(); os != null; os = os.getNextSibling())
      {
         if (os.getNodeName().equals("os"))
         {
            parseOS((Element) os, config, additionalArguments);
         }
      }
   }

   private void parseOS(Element os, Configuration config, String[] additionalArguments)
   {
      // A missing name attribute reads as the empty string, as DOM getAttribute gives for absent
      // attributes.
      OSConfiguration osConfig = config.getOSConfiguration(os.getAttribute("name"), true);
      // Resolved with a null installation path. A ${installationPath} inside the path itself
      // therefore falls through to the system property or environment variable of that name, and
      // stays as written when neither exists.
      String installationPath = resolve(os.getAttribute("installationPath"), config, null);
      osConfig.setInstallationPath(installationPath);

      for (Node child = os.getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child.getNodeName().equals("command"))
         {
            Element element = (Element) child;
            RunCommand command = new RunCommand();
            command.setCommand(resolve(element.getAttribute("name"), config, installationPath));
            if (element.hasAttribute("workingDir"))
            {
               command.setWorkingDir(resolve(element.getAttribute("workingDir"), config, installationPath));
            }
            for (Node parameter = element.getFirstChild(); parameter != null; parameter = parameter.getNextSibling())
            {
               if (parameter.getNodeName().equals("parameter"))
               {
                  // The text is trimmed before resolving, so " -c " becomes "-c".
                  command.addParameters(resolve(parameter.getTextContent().trim(), config, installationPath));
               }
            }
            // Appended after the command's own parameters: -c, script and first, plus the
            // arguments x=1 and y, give -c script first x=1 y.
            command.addParameters(additionalArguments);
            osConfig.addCommand(command);
         }
         else if (child.getNodeName().equals("timeout"))
         {
            // A missing or non-numeric length makes Integer.parseInt throw NumberFormatException,
            // which is unchecked and leaves parse.
            osConfig.addCommand(new TimeoutCommand(Integer.parseInt(((Element) child).getAttribute("length"))));
         }
      }
   }

   /**
    * Replaces ${hostIdentifier}, ${installationPath} and any other ${name} by the system property
    * or else the environment variable of that name; an unknown name stays as it is.
    */
   private String resolve(String value, Configuration config, String installationPath)
   {
      Matcher matcher = PLACEHOLDER.matcher(value);
      StringBuffer resolved = new StringBuffer();
      while (matcher.find())
      {
         String name = matcher.group(1);
         String replacement;
         if (name.equals("hostIdentifier"))
         {
            replacement = config.getHostIdentifier();
         }
         else if (name.equals("installationPath") && installationPath != null)
         {
            replacement = installationPath;
         }
         else
         {
            // A system property wins over an environment variable of the same name.
            replacement = System.getProperty(name, System.getenv(name));
         }
         // quoteReplacement keeps $ and \ in the value literal, and a null replacement puts back
         // the whole ${name} text. Example: "${parser.test.dir}/${hostIdentifier}" with property
         // /opt and host identifier srv-8080-app gives /opt/srv-8080-app.
         matcher.appendReplacement(resolved, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
      }
      matcher.appendTail(resolved);
      return resolved.toString();
   }
}
