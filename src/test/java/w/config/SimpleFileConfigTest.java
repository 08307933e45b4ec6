/*
 * Exercises SimpleFileConfig over YamlConfig.PROVIDER against files in a JUnit temporary
 * directory. Most cases write YAML with open and then check reads, changes, saves and reloads
 * through the returned FileConfig. reopen builds a fresh config from the same file to see what
 * save really wrote. Together the cases cover missing keys and fallbacks, string-to-number
 * coercion, shared nested objects, deep copies, key order and writers left open.
 */
package w.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleFileConfigTest {
    /**
     * With the default lifecycle JUnit makes a new directory for each test, so config.yml never
     * carries over between tests.
     */
    @TempDir
    Path dir;

    /**
     * The text is written before create runs so that create loads it; reopen reads this same file
     * name.
     */
    private FileConfig open(final String yaml) throws IOException {
        final Path file = dir.resolve("config.yml");
        Files.writeString(file, yaml);
        return SimpleFileConfig.create(file, YamlConfig.PROVIDER);
    }

    private FileConfig reopen() {
        return SimpleFileConfig.create(dir.resolve("config.yml"), YamlConfig.PROVIDER);
    }

    @Test
    void createLoadsTheFileOrStartsEmpty() throws IOException {
        open("name: a\n");
        final File file = dir.resolve("config.yml").toFile();
        assertEquals("a", SimpleFileConfig.create(file, YamlConfig.PROVIDER).getString("name"));
        assertEquals("a", SimpleFileConfig.create(file.getPath(), YamlConfig.PROVIDER).getString("name"));
        assertEquals("a", SimpleFileConfig.create(dir.toFile(), "config.yml", YamlConfig.PROVIDER).getString("name"));
        assertEquals("a", SimpleFileConfig.create(dir.toString(), "config.yml", YamlConfig.PROVIDER).getString("name"));
        // A file that does not exist gives an empty config instead of an error.
        assertTrue(SimpleFileConfig.create(dir.resolve("missing.yml"), YamlConfig.PROVIDER).isEmpty());
    }

    @Test
    void saveCreatesDirectoriesAndReplacesTheFile() throws IOException {
        final Path file = dir.resolve("a/b/config.yml");
        final FileConfig config = SimpleFileConfig.create(file.toFile(), YamlConfig.PROVIDER);
        // A long first save followed by a short second one checks that save replaces the file,
        // since leftover bytes from the first write would spoil the YAML read back.
        config.set("long", "x".repeat(100));
        config.save();
        config.remove("long");
        config.set("short", 1);
        config.save();
        assertEquals(Map.of("short", 1), SimpleFileConfig.create(file, YamlConfig.PROVIDER).asMap());
    }

    @Test
    void saveDefaultsWritesAMissingFileOnly() throws IOException {
        final FileConfig config = reopen();
        // The file does not exist yet, so the defaults are both written out and loaded into this
        // config, as the next two asserts check.
        config.saveDefaults("/defaults.yml");
        assertEquals("defaults", config.getString("name"));
        assertEquals("defaults", reopen().getString("name"));

        final FileConfig existing = open("name: mine\n");
        existing.saveDefaults("defaults.yml");
        assertEquals("mine", existing.getString("name"));
        // The file text is unchanged, so saveDefaults left the existing file alone.
        assertEquals("name: mine\n", Files.readString(dir.resolve("config.yml")));

        final FileConfig absent = SimpleFileConfig.create(dir.resolve("other.yml"), YamlConfig.PROVIDER);
        assertThrows(IllegalStateException.class, () -> absent.saveDefaults("missing.yml"));
    }

    @Test
    void reloadReadsTheFileAgain() throws IOException {
        final FileConfig config = open("name: a\n");
        Files.writeString(dir.resolve("config.yml"), "name: b\n");
        config.reload();
        assertEquals("b", config.getString("name"));
        Files.writeString(dir.resolve("config.yml"), "name: [\n");
        // Malformed YAML makes reload throw, and the next assert shows that the values loaded
        // before survive the failed reload.
        assertThrows(IOException.class, config::reload);
        assertEquals("b", config.getString("name"));
        // Opening the broken file fails as well, rather than giving an empty config.
        assertThrows(IOException.class, this::reopen);
        // A document of only "---" parses to null, which reload turns into an empty config.
        Files.writeString(dir.resolve("config.yml"), "---\n");
        config.reload();
        assertTrue(config.isEmpty());
    }

    @Test
    void scalarReadsConvertOrFallBack() throws IOException {
        final FileConfig config = open("int: 5\ntext: \"12\"\nreal: 1.5\nflag: true\nword: abc\n");
        assertEquals("5", config.getString("int"));
        assertEquals(5L, config.getLong("int"));
        // The quoted "12" is a YAML string, yet getInt converts it.
        assertEquals(12, config.getInt("text"));
        assertEquals(1.5, config.getDouble("real"));
        assertTrue(config.getBoolean("flag"));
        // getRaw returns the value as parsed, an Integer 5, with no conversion.
        assertEquals(5, config.getRaw("int"));
        assertEquals(12, config.findInt("text").getAsInt());
        // Text that is not a number fails conversion with IllegalArgumentException instead of
        // falling back.
        assertThrows(IllegalArgumentException.class, () -> config.getInt("word"));

        final ConfigMissingKeyException missing = assertThrows(ConfigMissingKeyException.class, () -> config.getInt("none"));
        assertTrue(missing.getMessage().contains("none"));
        assertEquals(7, config.getInt("none", 7));
        assertEquals("x", config.getString("none", "x"));
        assertTrue(config.findInt("none").isEmpty());
    }

    @Test
    void listReadsConvertEachElement() throws IOException {
        final FileConfig config = open("numbers: [1, \"2\", 3]\n");
        assertEquals(List.of("1", "2", "3"), config.getStringList("numbers"));
        assertEquals(List.of(1, 2, 3), config.getIntList("numbers"));
        // The hand-written mapper receives each raw element (Integer 1, String "2", Integer 3) and
        // doubles it to 2, 4 and 6.
        assertEquals(List.of(2, 4, 6), config.getList("numbers", raw -> 2 * Integer.parseInt(raw.toString())));
        assertEquals(List.of(), config.getLongList("none"));
        assertEquals(List.of(true), config.getBooleanList("none", List.of(true)));
    }

    @Test
    void nestedObjectsShareTheParentsTree() throws IOException {
        final FileConfig config = open("db:\n  port: 1\nservers:\n- host: a\n- host: b\n");
        assertEquals(1, config.getObject("db").getInt("port"));
        assertTrue(config.findObject("none").isEmpty());
        assertThrows(ConfigMissingKeyException.class, () -> config.getObject("none"));
        assertEquals(List.of("a", "b"), config.getObjectList("servers").stream().map(s -> s.getString("host")).toList());

        // getObject wraps the stored map, so setting port through it changes what save writes.
        config.getObject("db").set("port", 2);
        config.createObject("cache").set("size", 10);
        config.save();
        final FileConfig saved = reopen();
        assertEquals(2, saved.getObject("db").getInt("port"));
        assertEquals(10, saved.findObject("cache").orElseThrow().getInt("size"));
    }

    @Test
    void changesShowInTheContents() throws IOException {
        final FileConfig config = open("a: 1\nb: 2\n");
        final MutableConfig other = YamlConfig.PROVIDER.newObject();
        other.set("c", 3);
        config.setAll(other);
        config.set("d", other);
        config.remove("a");
        // set with a Config stores its map, so d holds {c: 3}, while setAll copied c to the top
        // level.
        assertEquals(Map.of("b", 2, "c", 3, "d", Map.of("c", 3)), config.asMap());
        // Keys keep insertion order: b from the file, then c and d as they were added, with a
        // removed.
        assertEquals(List.of("b", "c", "d"), List.copyOf(config.keySet()));
        assertTrue(config.values().contains(2));
        assertTrue(config.contains("c"));
        assertFalse(config.contains("a"));
        assertEquals(3, config.size());
        assertFalse(config.isEmpty());

        // The copy is deep, so the following changes to the nested d and to b do not reach it.
        final Config copy = config.copyContents();
        config.getObject("d").set("c", 4);
        config.remove("b");
        assertEquals(Map.of("b", 2, "c", 3, "d", Map.of("c", 3)), copy.asMap());
    }

    /**
     * Jackson binds the YAML to these public fields, and main nests a second Server.
     */
    public static final class Server {
        public String host;
        public int port;
        public Server main;
    }

    @Test
    void mappingConvertsToJavaTypes() throws IOException {
        final FileConfig config = open("host: h\nport: 80\nmain:\n  host: m\n  port: \"81\"\n");
        // The quoted "81" is coerced to an int while main is bound.
        assertEquals(81, config.asType(Server.class).main.port);
        assertEquals("m", config.getAs("main", Server.class).host);
        assertEquals(81, config.findAs("main", Server.class).orElseThrow().port);
        assertEquals(81, config.get("main", config.mapAs(Server.class)).port);
        // configMapper wraps the raw map of main as a config instead of binding it to a Java
        // class.
        assertEquals("m", config.get("main", config.configMapper()).getString("host"));
    }

    @Test
    void writeToWritesYamlThatReadsBack() throws IOException {
        final FileConfig config = open("name: a\nlist: [1, 2]\nobject:\n  key: value\n");
        final StringWriter out = new StringWriter();
        final BufferedWriter writer = new BufferedWriter(out);
        config.writeTo(writer);
        // This write succeeds only because writeTo left the writer open.
        writer.write("extra: 1\n");
        writer.flush();
        final Map<String, Object> expected = config.asMap();
        // Parsing the written text back and removing the extra line must give the original map.
        final Map<String, Object> written = YamlConfig.PROVIDER.parse(new ByteArrayInputStream(out.toString().getBytes())).asMap();
        assertEquals(1, written.remove("extra"));
        assertEquals(expected, written);

        final Path copy = dir.resolve("copy.yml");
        config.writeTo(copy);
        assertEquals(expected, SimpleFileConfig.create(copy, YamlConfig.PROVIDER).asMap());
    }

    @Test
    void walkFollowsNestedKeys() throws IOException {
        final FileConfig config = open("a:\n  b: 1\n");
        assertEquals(Optional.of(1), config.walk("a").walk("b").findRaw());
        // An absent first key empties every later step of the path.
        assertTrue(config.walk("none").walk("b").findRaw().isEmpty());
        // b holds 1, not a map, so walking into it finds nothing instead of failing.
        assertTrue(config.walk("a").walk("b").walk("c").findRaw().isEmpty());
    }
}
