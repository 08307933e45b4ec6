import java.nio.file.Files;
import java.nio.file.Path;

import w.config.FileConfig;
import w.config.SimpleFileConfig;
import w.config.YamlConfig;

/**
 * Opens the YAML file named by the argument, counts runs in it, saves it and prints it.
 */
public class Example {
    public static void main(final String[] args) throws Exception {
        final FileConfig config = SimpleFileConfig.create(args[0], YamlConfig.PROVIDER);
        final String name = config.getString("name", "world");
        config.set("runs", config.getInt("runs", 0) + 1);
        config.createObject("last").set("greeted", name);
        config.save();
        System.out.println("Hello, " + name + "! The file " + args[0] + " now reads:");
        System.out.print(Files.readString(Path.of(args[0])));
    }
}
