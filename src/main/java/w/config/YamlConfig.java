/*
 * Stores one config object as a String-keyed map and converts between that map and YAML text or
 * Java types through a single shared Jackson ObjectMapper. PROVIDER is the entry point: parse
 * reads a stream into a map and wraps it, and newObject starts an empty one. configMapper and
 * createObject wrap nested maps without copying them, so writes through a child change the
 * parent's map. copyContents and the typed reads go through convertValue instead.
 */
package w.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

import w.config.mapper.Mapper;

/**
 * A MutableConfig over a map, read and written as YAML by Jackson. A child object wraps the very
 * map that its parent holds, so changes through it reach the parent.
 */
public final class YamlConfig implements MutableConfig {
    // Writers and streams are left open: their owner closes them.
    private static final ObjectMapper MAPPER = YAMLMapper.builder()
        .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
        .disable(StreamWriteFeature.AUTO_CLOSE_TARGET)
        .build();
    /**
     * Lets Jackson read a top-level mapping as Map<String, Object>; copyContents converts to it
     * too, which rebuilds nested maps and lists.
     */
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {};

    public static final ConfigProvider PROVIDER = new ConfigProvider() {
        @NotNull
        @Override
        public MutableConfig parse(@NotNull final InputStream is) throws IOException {
            // A document of only "---" or "~" reads as null.
            final Map<String, Object> map = MAPPER.readValue(is, MAP);
            // Falls back to an empty object so that a null from Jackson is never the wrapped map.
            return map == null ? newObject() : new YamlConfig(map);
        }

        @NotNull
        @Override
        public MutableConfig newObject() {
            // LinkedHashMap keeps keys in insertion order, which is also the order in which they
            // are written out.
            return new YamlConfig(new LinkedHashMap<>());
        }
    };

    private final Map<String, Object> map;

    private YamlConfig(final Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public List<YamlConfig> getObjectList(final String path) {
        return getList(path, configMapper());
    }

    @Override
    public Optional<YamlConfig> findObject(final String path) {
        return find(path, configMapper());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Mapper<YamlConfig> configMapper() {
        // The cast expects the raw value to be a map; the result wraps that same map, so edits
        // through it land in the parent's tree.
        return raw -> new YamlConfig((Map<String, Object>) raw);
    }

    @Override
    public YamlConfig getObject(final String path) throws ConfigMissingKeyException {
        return get(path, configMapper());
    }

    @Override
    public YamlConfig createObject(final String path) {
        final YamlConfig object = new YamlConfig(new LinkedHashMap<>());
        // The parent stores the child's map itself, so values set on the returned object show up
        // in the parent and in what it writes.
        map.put(path, object.map);
        return object;
    }

    @Override
    public void set(final String path, final Object value) {
        // For a YamlConfig, asMap is its live map, so the stored value stays linked to the source
        // object rather than being a snapshot.
        map.put(path, value instanceof Config config ? config.asMap() : value);
    }

    @Override
    public void setAll(@NotNull final Config that) {
        // putAll copies top-level entries only: nested maps from that are shared, and existing
        // keys are overwritten.
        map.putAll(that.asMap());
    }

    @Override
    public void remove(final String key) {
        map.remove(key);
    }

    @Override
    public YamlConfig copyContents() {
        return new YamlConfig(MAPPER.convertValue(map, MAP));
    }

    @Override
    public <T> T asType(final Class<T> clazz) {
        return MAPPER.convertValue(map, clazz);
    }

    @Override
    public <T> Mapper<T> mapAs(final Class<T> clazz) {
        // convertValue coerces where Jackson allows it, e.g. "12" to 12, and reports a failed
        // conversion as IllegalArgumentException.
        return raw -> MAPPER.convertValue(raw, clazz);
    }

    @Override
    public Map<String, Object> asMap() {
        return map;
    }

    @Override
    @SneakyThrows
    public void writeTo(final Writer writer) {
        MAPPER.writeValue(writer, map);
    }

    @Override
    @SneakyThrows
    public void writeTo(final OutputStream os) {
        MAPPER.writeValue(os, map);
    }
}
