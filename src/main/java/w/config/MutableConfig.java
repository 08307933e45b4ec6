package w.config;

import java.util.List;
import java.util.Optional;

import w.config.mapper.Mapper;

/**
 * A Config that can be changed. Its child objects are mutable too, and share its storage.
 */
public interface MutableConfig extends Config {
    @Override
    List<? extends MutableConfig> getObjectList(String path);

    @Override
    Optional<? extends MutableConfig> findObject(String path);

    @Override
    Mapper<? extends MutableConfig> configMapper();

    @Override
    MutableConfig getObject(String path) throws ConfigMissingKeyException;

    /**
     * Puts a new empty object under the key and returns it.
     */
    MutableConfig createObject(String path);

    /**
     * Stores the value; a Config is stored as its contents.
     */
    void set(String path, Object value);

    void setAll(Config that);

    void remove(String key);
}
