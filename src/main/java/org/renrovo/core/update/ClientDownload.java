/*
 * The client files that the image server offers under /update/ for one server version, from
 * the folder update/client-<version> in the data folder.
 */
package org.renrovo.core.update;

import java.nio.file.Files;
import java.nio.file.Path;

public class ClientDownload {

    public enum State { PREPARING, READY, UNAVAILABLE }

    private final Path dir;

    public ClientDownload(Path dir) {
        this.dir = dir;
    }

    /**
     * Tells whether the client files can be had.
     */
    public State prepare() {
        return Files.isDirectory(dir) ? State.READY : State.UNAVAILABLE;
    }

    /**
     * @return the file with the provided name, or null when the name is not that of a file in the folder
     */
    public Path getFile(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_.-]+") || name.startsWith("."))
            return null;

        Path file = dir.resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }
}
