/*
 * Tests both XML parsers on in-memory text. parse builds a Configuration for host srv, port 8080
 * and base path /app, whose host identifier comes out as srv-8080-app, and runs
 * ConfigurationParser with the given extra arguments. The cases cover the version-list tree,
 * placeholder resolution, the choice of the most specific os entry, and commands and timeouts
 * running in order.
 */
package com.cyvevan.tools.weblauncher.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvevan.tools.weblauncher.data.Configuration;
import com.cyvevan.tools.weblauncher.data.Folder;
import com.cyvevan.tools.weblauncher.data.OSConfiguration;
import com.cyvevan.tools.weblauncher.data.RunCommand;
import com.cyvevan.tools.weblauncher.data.TimeoutCommand;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class ParserTest {

    private static InputSource xml(String text) {
        return new InputSource(new StringReader(text));
    }

    private static Configuration parse(String text, String... arguments) throws Exception {
        Configuration config = new Configuration();
        config.setHost("srv");
        config.setPort(8080);
        config.setBasePath("/app");
        new ConfigurationParser().parse(xml(text), config, arguments);
        return config;
    }

    @Test
    void versionListBuildsTheTreeWithPathsBelowAnUnnamedRoot() throws Exception {
        Folder root = new FileVersionParser().parse(xml("<folder><file name=\"a.sh\" lastModified=\"12\" size=\"3\"/>"
                + "<folder name=\"lib\"><folder name=\"x\"><file name=\"b.jar\" lastModified=\"7\" size=\"9\"/></folder></folder></folder>"));

        // Paths start with a slash below the unnamed root.
        assertEquals("/a.sh", root.getFile("a.sh").getPath());
        assertEquals(12, root.getFile("a.sh").getLastModified());
        com.cyvevan.tools.weblauncher.data.File jar = root.getFolder("lib").getFolder("x").getFile("b.jar");
        assertEquals("/lib/x/b.jar", jar.getPath());
        assertEquals(9, jar.getSize());
        // Counts files at every depth.
        assertEquals(2, root.getAllSubFiles().size());
        // Unclosed XML fails with SAXException.
        assertThrows(SAXException.class, () -> new FileVersionParser().parse(xml("<folder><file name=\"a\"")));
    }

    @Test
    void placeholdersTakeHostIdentifierInstallationPathPropertiesAndEnvironment() throws Exception {
        System.setProperty("parser.test.dir", "/opt");
        Configuration config = parse("<configuration><os name=\"\" installationPath=\"${parser.test.dir}/${hostIdentifier}\">"
                + "<command name=\"${installationPath}/run\" workingDir=\"${installationPath}/bin\"/></os>"
                + "<os name=\"Env\" installationPath=\"${APPDATA}|${no.such.name}\"/></configuration>");

        assertEquals("/opt/srv-8080-app", config.getOSConfiguration("Linux", false).getInstallationPath());
        // Expects APPDATA to be set: an unset variable would leave ${APPDATA} in the path but put
        // null into the expected text.
        assertEquals(System.getenv("APPDATA") + "|${no.such.name}", config.getOSConfiguration("Env", false).getInstallationPath());
    }

    @Test
    void mostSpecificOSEntryWinsAndTheEmptyOneCatchesTheRest() throws Exception {
        Configuration config = parse("<configuration language=\"en\" versionFile=\"/v.xml\"><os name=\"Windows\" installationPath=\"w\"/>"
                + "<os name=\"Windows 10\" installationPath=\"w10\"/><os name=\"\" installationPath=\"any\"/></configuration>");

        // The exact name wins. Windows 11 has no entry of its own and falls back to Windows, and
        // Linux falls back to the empty name.
        assertEquals("w10", config.getOSConfiguration("Windows 10", false).getInstallationPath());
        assertEquals("w", config.getOSConfiguration("Windows 11", false).getInstallationPath());
        assertEquals("any", config.getOSConfiguration("Linux", false).getInstallationPath());
        assertEquals("en", config.getLanguage());
        assertEquals("/v.xml", config.getVersionFile());
        // Without the root attributes, a fresh Configuration has no language and
        // /currentversions.xml as its version file.
        assertNull(parse("<configuration/>").getLanguage());
        assertEquals("/currentversions.xml", parse("<configuration/>").getVersionFile());
    }

    @Test
    void commandsAndTimeoutsRunInOrderWithTheExtraArguments(@TempDir Path dir) throws Exception {
        // sh -c takes the parameter after the script as $0, so each run appends its label followed
        // by the extra arguments to out.txt in the working directory.
        String script = "echo \"$0 $*\" >> out.txt";
        // The space-padded script parameter checks trimming; sh must be on the path.
        String text = "<configuration><os name=\"\" installationPath=\"" + dir + "\">"
                + "<command name=\"sh\" workingDir=\"${installationPath}\"><parameter>-c</parameter><parameter> " + script + " </parameter><parameter>first</parameter></command>"
                + "<timeout length=\"50\"/>"
                + "<command name=\"sh\" workingDir=\"${installationPath}\"><parameter>-c</parameter><parameter>" + script + "</parameter><parameter>second</parameter></command>"
                + "</os></configuration>";
        Configuration config = parse(text, "x=1", "y");
        OSConfiguration os = config.getOSConfiguration("Linux", false);
        List<RunCommand> commands = os.getCommands();
        // The timeout sits between the two commands, at index 1.
        assertTrue(commands.get(1) instanceof TimeoutCommand);
        assertEquals(50, ((TimeoutCommand) commands.get(1)).length);

        os.runCommands();
        Path out = dir.resolve("out.txt");
        // Polls up to 100 times 50 ms, since the commands may still be running when runCommands
        // returns.
        for (int i = 0; i < 100 && Files.readAllLines(out).size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("first x=1 y", "second x=1 y"), Files.readAllLines(out));

        // A second parse into the same Configuration starts from empty
        new ConfigurationParser().parse(xml(text), config, new String[0]);
        // Two commands and the timeout again, not six entries.
        assertEquals(3, config.getOSConfiguration("Linux", false).getCommands().size());
        assertThrows(SAXException.class, () -> new ConfigurationParser().parse(xml("<configuration>"), config, new String[0]));
    }
}
