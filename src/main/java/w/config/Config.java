/*
 * Defines read access to one config object whose values are scalars, lists or nested maps, all
 * held in the map returned by asMap. The default typed reads all start from findRaw, which looks
 * the key up in that map, and then apply a Mapper, usually one from mapAs. Reads without a
 * fallback turn an empty lookup into ConfigMissingKeyException, while reads with one return the
 * fallback. List reads convert each element in turn. walk returns a ConfigPath that repeats the
 * lookup each time it is asked.
 */
package w.config;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

import w.config.mapper.Mapper;
import w.config.path.ConfigPath;

/**
 * The read side of a config object: plain keys of one object, whose values are scalars, lists or
 * nested objects. The typed reads are built on findRaw and mapAs.
 */
public interface Config {
    List<? extends Config> getObjectList(String path);

    Optional<? extends Config> findObject(String path);

    /**
     * Turns a raw mapping into a config of the same provider.
     */
    Mapper<? extends Config> configMapper();

    Config getObject(String path) throws ConfigMissingKeyException;

    /**
     * A deep copy that later changes to either side do not reach.
     */
    Config copyContents();

    <T> T asType(Class<T> clazz);

    <T> Mapper<T> mapAs(Class<T> clazz);

    /**
     * Backs every default method below; keySet, values, contains, size and isEmpty all query this
     * same map, so they reflect changes made through it.
     */
    Map<String, Object> asMap();

    default Set<String> keySet() {
        return asMap().keySet();
    }

    default Collection<Object> values() {
        return asMap().values();
    }

    /**
     * Leaves the writer open.
     */
    void writeTo(Writer writer);

    /**
     * Leaves the stream open.
     */
    void writeTo(OutputStream os);

    default void writeTo(@NotNull final File f) {
        writeTo(f.toPath());
    }

    @SneakyThrows
    default void writeTo(@NotNull final Path p) {
        // The try closes the stream here because the stream form leaves it open;
        // Files.newOutputStream with no options creates the file or truncates an existing one.
        try (final OutputStream os = Files.newOutputStream(p)) {
            writeTo(os);
        }
    }

    default boolean contains(final String key) {
        return asMap().containsKey(key);
    }

    default boolean isEmpty() {
        return asMap().isEmpty();
    }

    default int size() {
        return asMap().size();
    }

    default String getString(final String key) throws ConfigMissingKeyException {
        return getAs(key, String.class);
    }

    default String getString(final String key, final String orElse) {
        return getAs(key, String.class, orElse);
    }

    /**
     * Only a key mapped to a non-null value counts as present, so a key holding null throws just
     * like an absent key.
     */
    default Object getRaw(final String key) throws ConfigMissingKeyException {
        return findRaw(key).orElseThrow(() -> new ConfigMissingKeyException(key));
    }

    /**
     * The fallback is returned both for an absent key and for one holding null.
     */
    default Object getRaw(final String key, final Object orElse) {
        return findRaw(key).orElse(orElse);
    }

    /**
     * If the mapper returns null, Optional.map yields empty, so the result then looks the same as
     * an absent key.
     */
    default <T> Optional<T> find(final String key, @NotNull final Mapper<T> mapper) {
        return findRaw(key).map(mapper::map);
    }

    default <T> T get(final String key, @NotNull final Mapper<T> mapper) throws ConfigMissingKeyException {
        return mapper.map(getRaw(key));
    }

    /**
     * The fallback covers only an absent or null value; a value the mapper cannot convert still
     * throws from the mapper.
     */
    default <T> T get(final String key, @NotNull final Mapper<T> mapper, final T orElse) {
        return find(key, mapper).orElse(orElse);
    }

    default <T> T getAs(final String key, final Class<T> as) throws ConfigMissingKeyException {
        return get(key, mapAs(as));
    }

    default <T> T getAs(final String key, final Class<T> as, final T orElse) {
        return get(key, mapAs(as), orElse);
    }

    default boolean getBoolean(final String key, final boolean orElse) {
        return getAs(key, Boolean.class, orElse);
    }

    default boolean getBoolean(final String key) throws ConfigMissingKeyException {
        return getAs(key, Boolean.class);
    }

    default int getInt(final String key) throws ConfigMissingKeyException {
        return getAs(key, Integer.class);
    }

    default double getDouble(final String key) throws ConfigMissingKeyException {
        return getAs(key, Double.class);
    }

    default long getLong(final String key) throws ConfigMissingKeyException {
        return getAs(key, Long.class);
    }

    default int getInt(final String key, final int orElse) {
        return getAs(key, Integer.class, orElse);
    }

    default double getDouble(final String key, final double orElse) {
        return getAs(key, Double.class, orElse);
    }

    default long getLong(final String key, final long orElse) {
        return getAs(key, Long.class, orElse);
    }

    /**
     * Unlike getString, an absent key gives an empty list rather than an exception, because
     * getList is used with List.of() as the fallback.
     */
    default List<String> getStringList(final String key) {
        return getList(key, mapAs(String.class));
    }

    default <T> List<T> getList(final String key, @NotNull final Mapper<T> mapper, final List<T> orElse) {
        // The raw value is cast to Collection, so a scalar or map under the key throws
        // ClassCastException; elements are mapped in order and toList returns an unmodifiable
        // list, e.g. [1, "2", 3] with mapAs(Integer.class) gives [1, 2, 3].
        return findRaw(key).map(raw -> ((Collection<?>) raw).stream().map(mapper::map).toList()).orElse(orElse);
    }

    default <T> List<T> getList(final String key, @NotNull final Mapper<T> mapper) {
        return getList(key, mapper, List.of());
    }

    default List<Byte> getByteList(final String path, final List<Byte> orElse) {
        return getList(path, mapAs(Byte.class), orElse);
    }

    default List<Byte> getByteList(final String path) {
        return getList(path, mapAs(Byte.class));
    }

    default List<Integer> getIntList(final String path, final List<Integer> orElse) {
        return getList(path, mapAs(Integer.class), orElse);
    }

    default List<Integer> getIntList(final String path) {
        return getList(path, mapAs(Integer.class));
    }

    default List<Long> getLongList(final String path, final List<Long> orElse) {
        return getList(path, mapAs(Long.class), orElse);
    }

    default List<Long> getLongList(final String path) {
        return getList(path, mapAs(Long.class));
    }

    default List<Short> getShortList(final String path, final List<Short> orElse) {
        return getList(path, mapAs(Short.class), orElse);
    }

    default List<Short> getShortList(final String path) {
        return getList(path, mapAs(Short.class));
    }

    default List<Double> getDoubleList(final String path, final List<Double> orElse) {
        return getList(path, mapAs(Double.class), orElse);
    }

    default List<Double> getDoubleList(final String path) {
        return getList(path, mapAs(Double.class));
    }

    default List<Float> getFloatList(final String path, final List<Float> orElse) {
        return getList(path, mapAs(Float.class), orElse);
    }

    default List<Float> getFloatList(final String path) {
        return getList(path, mapAs(Float.class));
    }

    default List<Boolean> getBooleanList(final String path, final List<Boolean> orElse) {
        return getList(path, mapAs(Boolean.class), orElse);
    }

    default List<Boolean> getBooleanList(final String path) {
        return getList(path, mapAs(Boolean.class));
    }

    default <T> Optional<T> findAs(final String key, final Class<T> as) {
        return find(key, mapAs(as));
    }

    /**
     * Empty when the key is missing or holds null.
     */
    default Optional<Object> findRaw(final String key) {
        // Map.get returns null for both an absent key and a stored null, and ofNullable folds the
        // two into empty.
        return Optional.ofNullable(asMap().get(key));
    }

    default Optional<Boolean> findBoolean(final String key) {
        return findAs(key, Boolean.class);
    }

    default OptionalInt findInt(final String key) {
        // Streaming the Optional turns Optional<Integer> into OptionalInt: an empty Optional gives
        // an empty stream and so an empty OptionalInt.
        return findAs(key, Integer.class).stream().mapToInt(Integer::intValue).findFirst();
    }

    default OptionalDouble findDouble(final String key) {
        return findAs(key, Double.class).stream().mapToDouble(Double::doubleValue).findFirst();
    }

    default OptionalLong findLong(final String key) {
        return findAs(key, Long.class).stream().mapToLong(Long::longValue).findFirst();
    }

    default Optional<String> findString(final String key) {
        return findAs(key, String.class);
    }

    @NotNull
    default ConfigPath walk(final String key) {
        // The lambda captures this config and the key, not the current value, so the ConfigPath
        // reads the map again on each findRaw and sees later set or remove calls.
        return new ConfigPath(() -> findRaw(key));
    }
}
