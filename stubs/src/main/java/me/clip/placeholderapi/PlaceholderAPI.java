// Stand-in of PlaceholderAPI (see README): it cannot be had here.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/** Replaces each %identifier% that the host registered a resolver for; others stay as written. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%]+)%");
    private static final Map<String, Function<Player, String>> RESOLVERS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** Stand-in hook: the host's resolver for one identifier. */
    public static void register(String identifier, Function<Player, String> resolver) {
        RESOLVERS.put(identifier, resolver);
    }

    public static boolean hasResolvers() {
        return !RESOLVERS.isEmpty();
    }

    public static String setPlaceholders(Player player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            Function<Player, String> resolver = RESOLVERS.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(resolver == null ? matcher.group() : resolver.apply(player)));
        }
        return matcher.appendTail(result).toString();
    }
}
