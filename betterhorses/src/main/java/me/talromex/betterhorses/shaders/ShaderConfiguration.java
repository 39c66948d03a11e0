package me.talromex.betterhorses.shaders;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Reads the shader rules straight from the file, so no default rules are merged in. */
final class ShaderConfiguration {
    private ShaderConfiguration() {
    }

    /** The postprocessing-shaders.rules section, or null when the file has none. */
    static ConfigurationSection loadRules(File file) throws IOException, InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        // Keys keep their dots: a permission such as "essentials.fly" is one key, not two nested ones.
        config.options().pathSeparator('\0');
        config.load(file);
        return config.getConfigurationSection("postprocessing-shaders\0rules");
    }
}
