package w.config.path;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A position in a config tree. The value is looked up at each findRaw, so it follows later changes.
 */
public final class ConfigPath {
    private final Supplier<Optional<Object>> raw;

    public ConfigPath(@NotNull final Supplier<Optional<Object>> raw) {
        this.raw = raw;
    }

    @NotNull
    public ConfigPath walk(@NotNull final String key) {
        return new ConfigPath(() -> findRaw().filter(Map.class::isInstance).map(map -> ((Map<?, ?>) map).get(key)));
    }

    @NotNull
    public Optional<Object> findRaw() {
        return raw.get();
    }
}
