package io.meltevel.donutauction.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * A key's text from the messages file, else the fallback, with &amp; colours and %name% placeholders.
 * A value shows as typed, colouring nothing, unless it went through {@link #trusted}.
 */
public final class MessageUtil {

    /** Leads a value whose colour codes are the plugin's own. */
    private static final String TRUSTED = "\uE000";
    /** Holds the place of a '&' typed by someone else until the colours are read. */
    private static final char TYPED_AMPERSAND = '\uE001';
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    private static final TextReplacementConfig UNESCAPE = TextReplacementConfig.builder()
            .matchLiteral(String.valueOf(TYPED_AMPERSAND)).replacement("&").build();

    private final FileConfiguration messages;

    public MessageUtil(FileConfiguration messages) {
        this.messages = messages;
    }

    public static String trusted(String value) {
        return TRUSTED + value;
    }

    public String format(String key, String fallback, String... pairs) {
        String text = messages.getString(key, fallback);
        for (int index = 0; index + 1 < pairs.length; index += 2) {
            String value = pairs[index + 1] == null ? "" : pairs[index + 1];
            value = value.startsWith(TRUSTED) ? value.substring(TRUSTED.length()) : value.replace('&', TYPED_AMPERSAND);
            text = text.replace("%" + pairs[index] + "%", value);
        }
        return text;
    }

    public Component component(String text) {
        return LEGACY.deserialize(text).replaceText(UNESCAPE);
    }

    public Component component(String key, String fallback, String... pairs) {
        return component(format(key, fallback, pairs));
    }

    public void send(Player player, String text) {
        player.sendMessage(component(text));
    }

    public void sendFormatted(Player player, String key, String fallback, String... pairs) {
        send(player, format(key, fallback, pairs));
    }

    public String unknownSeller() {
        return format("unknown-seller", "Unknown");
    }
}
