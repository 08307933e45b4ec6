/*
 * Keeps a configuration file's contents in memory as a MutableConfig bound to one file location.
 * The static factories turn a Path, a File or path strings into a file source and load it once
 * before returning, so each instance has contents from the start. Every reading and editing call
 * goes to the current in-memory delegate. Only save and saveDefaults write to the bound file, and
 * reload replaces the delegate from disk. The ConfigProvider sets the format: it parses input
 * streams and makes empty configs, while the delegate serializes itself.
 */
package w.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public final class SimpleFileConfig implements FileConfig {
    /**
     * getCallerClass only works on a walker built with RETAIN_CLASS_REFERENCE; without that option
     * it throws UnsupportedOperationException.
     */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    @NotNull
    public static FileConfig create(
        @NotNull final Path path,
        @NotNull final ConfigProvider provider
    ) {
        // Only this overload keeps NIO paths; all the others end up as java.io File sources.
        return _create(path, provider);
    }
    @NotNull
    public static FileConfig create(
        @NotNull final File file,
        @NotNull final ConfigProvider provider
    ) {
        return _create(file, provider);
    }
    @NotNull
    public static FileConfig create(
        @NotNull final String pathname,
        @NotNull final ConfigProvider provider
    ) {
        // File resolves a relative pathname against the process working directory when it is made
        // absolute or canonical later.
        return _create(new File(pathname), provider);
    }
    @NotNull
    public static FileConfig create(
        @NotNull final File parent,
        @NotNull final String child,
        @NotNull final ConfigProvider provider
    ) {
        // The File constructor joins parent and child, so parent "conf" and child "app.yml" give
        // conf/app.yml.
        return _create(new File(parent, child), provider);
    }
    @NotNull
    public static FileConfig create(
        @NotNull final String parent,
        @NotNull final String child,
        @NotNull final ConfigProvider provider
    ) {
        return _create(new File(parent, child), provider);
    }

    /**
     * The path is made absolute but not canonical, so ".." parts and links stay as written. For
     * example, "conf/app.yml" under working directory /srv gives /srv/conf/app.yml, with parent
     * /srv/conf.
     */
    private static FileConfig _create(final Path f, ConfigProvider provider) {
        final Path absolute = f.toAbsolutePath();
        final SimpleFileConfig config = new SimpleFileConfig(new NioSrc(absolute, absolute.getParent()), provider);
        // Loading before returning means the delegate is set before any caller can reach a
        // forwarding method.
        config.reload();
        return config;
    }
    @SneakyThrows
    private static FileConfig _create(final File f, ConfigProvider provider) {
        // Canonicalizing resolves "." and ".." and may query the filesystem; its IOException is
        // rethrown undeclared through SneakyThrows.
        final File canonical = f.getCanonicalFile();
        final SimpleFileConfig config = new SimpleFileConfig(new IoSrc(canonical, canonical.getParentFile()), provider);
        config.reload();
        return config;
    }
    @Override
    @SneakyThrows
    public void save() {
        // IOExceptions reach the caller undeclared, so a failed write is not taken for a save.
        src.makeParentDirectory();
        // The parent directory is created first because opening the stream fails when it is
        // missing. Opening truncates an existing file, and try-with-resources closes the stream
        // even if writeTo throws.
        try (final OutputStream os = src.openOutput()) {
            delegate.writeTo(os);
        }
    }
    @Override
    @SneakyThrows
    public void saveDefaults(@NotNull final ClassLoader classLoader, @NotNull final String path) {
        // When the file already exists the call does nothing: neither the file nor the in-memory
        // contents change.
        if (!src.exists()) {
            // Class loader resource names carry no leading slash, so "/defaults.yml" is looked up
            // as "defaults.yml", and a name without a slash passes unchanged.
            try (final InputStream is = classLoader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path)) {
                if (is == null) {
                    // A null resource is never closed by try-with-resources.
                    throw new IllegalStateException("Cannot save defaults, because default config " + path + " not found");
                }
                // The defaults replace the in-memory contents before they are written, so
                // afterwards memory and file match, and any unsaved edits are dropped.
                delegate = provider.parse(is);
                src.makeParentDirectory();
                try (final OutputStream os = src.openOutput()) {
                    delegate.writeTo(os);
                }
            }
        }
    }
    @Override
    public void saveDefaults(@NotNull final String path) {
        // getCallerClass gives the class that called this method, so the defaults resource is
        // looked up through that caller's class loader and not this library's.
        saveDefaults(STACK_WALKER.getCallerClass().getClassLoader(), path);
    }
    @Override
    @SneakyThrows
    public void reload() {
        // A missing file ends in an empty config. A file that fails to open or parse throws and
        // leaves the config as it was, so a later save cannot overwrite that file.
        if (src.exists()) {
            // The stream is closed both on the normal return and when parsing throws.
            try (final InputStream is = src.openInput()) {
                delegate = provider.parse(is);
                // Returning here skips the empty-config fallback below, so it only runs when the
                // file does not exist.
                return;
            }
        }
        delegate = provider.newObject();
    }

    /**
     * Chosen once by the factory; it decides whether NIO or java.io does the file work.
     */
    private final Src src;
    private final ConfigProvider provider;
    /**
     * Null only between the constructor and the first reload, which every factory performs. reload
     * and saveDefaults replace it, and each forwarding method reads it at call time, so calls see
     * the newest contents.
     */
    private MutableConfig delegate;

    /**
     * Private, so instances come only from the factories, which always load contents first.
     */
    private SimpleFileConfig(final Src src, final ConfigProvider provider) {
        this.src = src;
        this.provider = provider;
    }

    @Override
    public List<? extends MutableConfig> getObjectList(final String path) {
        return delegate.getObjectList(path);
    }

    @Override
    public Optional<? extends MutableConfig> findObject(final String path) {
        return delegate.findObject(path);
    }

    @Override
    public Mapper<? extends MutableConfig> configMapper() {
        return delegate.configMapper();
    }

    @Override
    public MutableConfig getObject(final String path) throws ConfigMissingKeyException {
        return delegate.getObject(path);
    }

    @Override
    public MutableConfig createObject(final String path) {
        return delegate.createObject(path);
    }

    /**
     * Changes only the in-memory contents; the file reflects them after the next save.
     */
    @Override
    public void set(final String path, final Object value) {
        delegate.set(path, value);
    }

    @Override
    public void setAll(final Config that) {
        // Copies into the current delegate; a later reload discards these values unless save runs
        // first.
        delegate.setAll(that);
    }

    @Override
    public void remove(final String key) {
        delegate.remove(key);
    }

    @Override
    public Config copyContents() {
        return delegate.copyContents();
    }

    @Override
    public <T> T asType(final Class<T> clazz) {
        return delegate.asType(clazz);
    }

    @Override
    public <T> Mapper<T> mapAs(final Class<T> clazz) {
        return delegate.mapAs(clazz);
    }

    @Override
    public Map<String, Object> asMap() {
        return delegate.asMap();
    }

    @Override
    public Set<String> keySet() {
        return delegate.keySet();
    }

    @Override
    public Collection<Object> values() {
        return delegate.values();
    }

    @Override
    public void writeTo(final Writer writer) {
        // Serializes the current in-memory contents to the given target; the bound file is not
        // touched unless the target is that same file.
        delegate.writeTo(writer);
    }

    @Override
    public void writeTo(final OutputStream os) {
        delegate.writeTo(os);
    }

    /**
     * Writes wherever the argument points, independently of the file source used by save.
     */
    @Override
    public void writeTo(final File f) {
        delegate.writeTo(f);
    }

    @Override
    public void writeTo(final Path p) {
        delegate.writeTo(p);
    }

    @Override
    public boolean contains(final String key) {
        return delegate.contains(key);
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public String getString(final String key) throws ConfigMissingKeyException {
        return delegate.getString(key);
    }

    @Override
    public String getString(final String key, final String orElse) {
        return delegate.getString(key, orElse);
    }

    @Override
    public Object getRaw(final String key) throws ConfigMissingKeyException {
        return delegate.getRaw(key);
    }

    @Override
    public Object getRaw(final String key, final Object orElse) {
        return delegate.getRaw(key, orElse);
    }

    @Override
    public <T> Optional<T> find(final String key, final Mapper<T> mapper) {
        return delegate.find(key, mapper);
    }

    @Override
    public <T> T get(final String key, final Mapper<T> mapper) throws ConfigMissingKeyException {
        return delegate.get(key, mapper);
    }

    @Override
    public <T> T get(final String key, final Mapper<T> mapper, final T orElse) {
        return delegate.get(key, mapper, orElse);
    }

    @Override
    public <T> T getAs(final String key, final Class<T> as) throws ConfigMissingKeyException {
        return delegate.getAs(key, as);
    }

    @Override
    public <T> T getAs(final String key, final Class<T> as, final T orElse) {
        return delegate.getAs(key, as, orElse);
    }

    @Override
    public boolean getBoolean(final String key, final boolean orElse) {
        return delegate.getBoolean(key, orElse);
    }

    @Override
    public boolean getBoolean(final String key) throws ConfigMissingKeyException {
        return delegate.getBoolean(key);
    }

    @Override
    public int getInt(final String key) throws ConfigMissingKeyException {
        return delegate.getInt(key);
    }

    @Override
    public double getDouble(final String key) throws ConfigMissingKeyException {
        return delegate.getDouble(key);
    }

    @Override
    public long getLong(final String key) throws ConfigMissingKeyException {
        return delegate.getLong(key);
    }

    @Override
    public int getInt(final String key, final int orElse) {
        return delegate.getInt(key, orElse);
    }

    @Override
    public double getDouble(final String key, final double orElse) {
        return delegate.getDouble(key, orElse);
    }

    @Override
    public long getLong(final String key, final long orElse) {
        return delegate.getLong(key, orElse);
    }

    @Override
    public List<String> getStringList(final String key) {
        return delegate.getStringList(key);
    }

    @Override
    public <T> List<T> getList(final String key, final Mapper<T> mapper, final List<T> orElse) {
        return delegate.getList(key, mapper, orElse);
    }

    @Override
    public <T> List<T> getList(final String key, final Mapper<T> mapper) {
        return delegate.getList(key, mapper);
    }

    @Override
    public List<Byte> getByteList(final String path, final List<Byte> orElse) {
        return delegate.getByteList(path, orElse);
    }

    @Override
    public List<Byte> getByteList(final String path) {
        return delegate.getByteList(path);
    }

    @Override
    public List<Integer> getIntList(final String path, final List<Integer> orElse) {
        return delegate.getIntList(path, orElse);
    }

    @Override
    public List<Integer> getIntList(final String path) {
        return delegate.getIntList(path);
    }

    @Override
    public List<Long> getLongList(final String path, final List<Long> orElse) {
        return delegate.getLongList(path, orElse);
    }

    @Override
    public List<Long> getLongList(final String path) {
        return delegate.getLongList(path);
    }

    @Override
    public List<Short> getShortList(final String path, final List<Short> orElse) {
        return delegate.getShortList(path, orElse);
    }

    @Override
    public List<Short> getShortList(final String path) {
        return delegate.getShortList(path);
    }

    @Override
    public List<Double> getDoubleList(final String path, final List<Double> orElse) {
        return delegate.getDoubleList(path, orElse);
    }

    @Override
    public List<Double> getDoubleList(final String path) {
        return delegate.getDoubleList(path);
    }

    @Override
    public List<Float> getFloatList(final String path, final List<Float> orElse) {
        return delegate.getFloatList(path, orElse);
    }

    @Override
    public List<Float> getFloatList(final String path) {
        return delegate.getFloatList(path);
    }

    @Override
    public List<Boolean> getBooleanList(final String path, final List<Boolean> orElse) {
        return delegate.getBooleanList(path, orElse);
    }

    @Override
    public List<Boolean> getBooleanList(final String path) {
        return delegate.getBooleanList(path);
    }

    @Override
    public <T> Optional<T> findAs(final String key, final Class<T> as) {
        return delegate.findAs(key, as);
    }

    @Override
    public Optional<Object> findRaw(final String key) {
        return delegate.findRaw(key);
    }

    @Override
    public Optional<Boolean> findBoolean(final String key) {
        return delegate.findBoolean(key);
    }

    @Override
    public OptionalInt findInt(final String key) {
        return delegate.findInt(key);
    }

    @Override
    public OptionalDouble findDouble(final String key) {
        return delegate.findDouble(key);
    }

    @Override
    public OptionalLong findLong(final String key) {
        return delegate.findLong(key);
    }

    @Override
    public Optional<String> findString(final String key) {
        return delegate.findString(key);
    }

    /**
     * Forwarded like the other members, so the returned path belongs to whichever delegate is
     * current at call time.
     */
    @Override
    public ConfigPath walk(String key) {
        return delegate.walk(key);
    }

    /**
     * Lets save, reload and saveDefaults share one code path over NIO paths and java.io files.
     * makeParentDirectory must succeed when the directory already exists, because save calls it
     * every time.
     */
    private interface Src {
        boolean exists();
        void makeParentDirectory() throws IOException;
        @NotNull
        OutputStream openOutput() throws IOException;
        @NotNull
        InputStream openInput() throws IOException;
    }

    private static final class NioSrc implements Src {
        private final Path path;
        private final Path parentPath;

        @Override
        public boolean exists() {
            // Files.exists also returns false when existence cannot be determined, and reload then
            // treats the file as absent.
            return Files.exists(path);
        }

        @Override
        public void makeParentDirectory() throws IOException {
            // createDirectories creates any missing ancestors and does not fail when the directory
            // already exists.
            Files.createDirectories(parentPath);
        }

        @Override
        @NotNull
        public OutputStream openOutput() throws IOException {
            // With no options given, the file is created if absent and truncated if present.
            return Files.newOutputStream(path);
        }

        @Override
        @NotNull
        public InputStream openInput() throws IOException {
            return Files.newInputStream(path);
        }

        private NioSrc(final Path path, final Path parentPath) {
            this.path = path;
            this.parentPath = parentPath;
        }
    }

    private static final class IoSrc implements Src {
        private final File file;
        private final File parentFile;

        @Override
        public boolean exists() {
            return file.exists();
        }

        @Override
        public void makeParentDirectory() throws IOException {
            // The check is needed because mkdirs also returns false when the directory already
            // exists, which would otherwise end in the IOException below.
            if (!parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    throw new IOException("Cannot mkdir: " + parentFile);
                }
            }
        }

        @Override
        @NotNull
        public OutputStream openOutput() throws IOException {
            // FileOutputStream creates the file or truncates an existing one, the same as the NIO
            // source.
            return new FileOutputStream(file);
        }

        @Override
        @NotNull
        public InputStream openInput() throws IOException {
            return new FileInputStream(file);
        }

        private IoSrc(final File file, final File parentFile) {
            this.file = file;
            this.parentFile = parentFile;
        }
    }
}
