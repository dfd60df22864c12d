package org.example.allitems;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Messages of the selected language, read from lang/&lt;file name&gt;.yml in the data folder; a
 * missing file is first written from the jar, so admins can edit it and reload.
 */
final class MessageProvider {

    private final JavaPlugin plugin;
    // German until the config names a language, as loadLanguageFromConfig defaults to.
    private Lang lang = Lang.GERMAN;
    private YamlConfiguration messages;

    MessageProvider(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    void setLanguage(Lang lang) {
        this.lang = lang;
        reloadLanguages();
    }

    void reloadLanguages() {
        String path = "lang/" + lang.getFileName() + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) plugin.saveResource(path, false);
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * {0}, {1}, ... take the arguments in call order; &amp; colour codes become section-sign codes.
     */
    String format(Msg msg, Object... args) {
        if (messages == null) reloadLanguages();
        String text = messages.getString(msg.getKey());
        // A key missing from an edited file shows its name instead of failing.
        if (text == null) return msg.getKey();
        // Colours first, so an argument such as a URL keeps its own & characters.
        text = text.replaceAll("&([0-9a-fk-or])", "\u00a7$1");
        for (int i = 0; i < args.length; i++) text = text.replace("{" + i + "}", String.valueOf(args[i]));
        return text;
    }
}
