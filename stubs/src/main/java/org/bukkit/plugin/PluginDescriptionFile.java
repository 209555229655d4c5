// Stand-in for Bukkit's PluginDescriptionFile: name, version, main class and commands of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<String, Map<String, Object>>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> yml = new Yaml().load(in);
        // A missing key becomes the text "null" here, where Bukkit throws
        // InvalidDescriptionException.
        this.name = String.valueOf(yml.get("name"));
        this.version = String.valueOf(yml.get("version"));
        this.main = String.valueOf(yml.get("main"));
        Map<String, Object> cmds = (Map<String, Object>) yml.get("commands");
        if (cmds != null) {
            for (Map.Entry<String, Object> e : cmds.entrySet()) {
                commands.put(e.getKey(), e.getValue() == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) e.getValue());
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name to its keys (usage, aliases, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
