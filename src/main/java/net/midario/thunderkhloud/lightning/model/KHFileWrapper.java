package net.midario.thunderkhloud.lightning.model;

import java.io.File;

/**
 * A local file as a model object; its display name is the file's name, extension included.
 */
public class KHFileWrapper extends KHLoudBaseObject {

    private final File file;

    public KHFileWrapper(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getDisplayName() {
        // The name only, without the path, so files in different folders can show the same name.
        return file.getName();
    }
}
