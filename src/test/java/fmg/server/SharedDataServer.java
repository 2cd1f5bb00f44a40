package fmg.server;

import de.quavitec.fmg.mucapp.GlobalSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One DataServer for the tests of a JVM, over a temporary copy of src/main/res/raw, and the settings
 * host property pointed at it. GlobalSettings reads that property once: call get() before it loads.
 */
public final class SharedDataServer {

    private static DataServer server;
    private static File folder;

    private SharedDataServer() { }

    public static synchronized DataServer get() throws IOException {
        if (server == null) {
            // A temporary copy lets tests change data files without touching the sources.
            folder = Files.createTempDirectory("dataserver").toFile();
            // Relative path: run from the module folder, or listFiles gives null and this throws.
            for (File raw : new File("src/main/res/raw").listFiles()) {
                Files.copy(raw.toPath(), new File(folder, raw.getName()).toPath());
            }
            server = new DataServer(folder);
            server.start();
            System.setProperty(GlobalSettings.SETTINGS_HOST_PROPERTY, server.getBaseUrl());
        }
        return server;
    }

    /** The data folder the server serves; a test may change its files. */
    public static synchronized File folder() throws IOException {
        get();
        return folder;
    }
}
