// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Map<String, Map<String, String>> LANGUAGES = new HashMap<>();

    private final String text;
    private final boolean translatable;
    private Style style = Style.f_131099_;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this(text, false);
    }

    MutableComponent(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    // A key names its namespace as one of its parts (message.<namespace>.<name>): each part's
    // assets/<part>/lang/en_us.json on the class path is read once and asked.
    private static synchronized String translate(String key) {
        // The game looks every key up in one loaded language table, whatever the parts of the key.
        // Here a key is translated only if one of its dotted parts names an assets folder whose
        // en_us.json holds it.
        for (String namespace : key.split("\\.")) {
            String text = LANGUAGES.computeIfAbsent(namespace, MutableComponent::readLanguage).get(key);
            if (text != null) {
                return text;
            }
        }
        return key;
    }

    private static Map<String, String> readLanguage(String namespace) {
        Map<String, String> language = new HashMap<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("assets/" + namespace + "/lang/en_us.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return language;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(translatable ? translate(text) : text);
        for (Component c : siblings) {
            sb.append(c.getString());
        }
        return sb.toString();
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> op) {
        style = op.apply(style);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.m_131157_(format);
        return this;
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting f : formats) {
            style = style.m_131157_(f);
        }
        return this;
    }

    /**
     * This stub returns the plain text, while the game's toString gives a debug form of the
     * contents, style and siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}
