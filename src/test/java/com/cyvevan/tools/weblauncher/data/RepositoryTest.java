/*
 * Checks that Repository.isExcluded applies both the exclude regex and the OS rules for lower-case
 * OS names. old.bak is dropped everywhere, jre is kept only for windows 10, and each platform
 * keeps only its own jxbrowser and javafx jars.
 */
package com.cyvevan.tools.weblauncher.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RepositoryTest {

    @Test
    void excludePatternsAndOSRulesDecideWhatEachClientGets() {
        Repository repository = new Repository();
        repository.addExclude("\\.bak$");
        List<String> names = List.of("app.jar", "old.bak", "jre", "jxbrowser-linux64.jar", "jxbrowser-mac.jar",
                "jxbrowser-win64.jar", "javafx-base-win.jar", "javafx-base-mac.jar");

        assertEquals(List.of("app.jar", "jxbrowser-linux64.jar"), kept(repository, names, "linux"));
        assertEquals(List.of("app.jar", "jxbrowser-mac.jar", "javafx-base-mac.jar"), kept(repository, names, "mac os x"));
        assertEquals(List.of("app.jar", "jre", "jxbrowser-win64.jar", "javafx-base-win.jar"), kept(repository, names, "windows 10"));
    }

    private static List<String> kept(Repository repository, List<String> names, String os) {
        // Keeps the input order.
        return names.stream().filter(name -> !repository.isExcluded(name, os)).collect(Collectors.toList());
    }
}
