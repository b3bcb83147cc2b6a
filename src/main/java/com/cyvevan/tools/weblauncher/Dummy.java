package com.cyvevan.tools.weblauncher;

/**
 * Dieses Objekt stellt keine echte Main-Klasse dar. Die "main"-Methode beendet den Prozess direkt wieder.
 */
public class Dummy {

    public static void main(String[] args) {
        // Exits immediately with status 0.
        System.exit(0);
    }
}
