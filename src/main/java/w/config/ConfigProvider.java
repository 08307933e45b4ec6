package w.config;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the in-memory configs of one file format.
 */
public interface ConfigProvider {
    @NotNull
    MutableConfig parse(@NotNull InputStream is) throws IOException;

    @NotNull
    MutableConfig newObject();
}
