package w.config;

import org.jetbrains.annotations.NotNull;

/**
 * A MutableConfig bound to a file.
 */
public interface FileConfig extends MutableConfig {
    void save();

    void saveDefaults(@NotNull ClassLoader classLoader, @NotNull String path);

    void saveDefaults(@NotNull String path);

    void reload();
}
