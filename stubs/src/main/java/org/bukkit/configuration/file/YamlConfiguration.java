// Stand-in for Bukkit's YamlConfiguration: loads YAML through SnakeYAML; a missing file loads empty.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /**
     * Unlike Bukkit's, read errors here are not logged, and YAML syntax errors are thrown rather
     * than logged.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return loadConfiguration(in);
        } catch (IOException e) {
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(InputStream in) {
        YamlConfiguration config = new YamlConfiguration();
        Object data = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                config.set(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return config;
    }
}
