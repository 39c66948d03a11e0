// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.help;

import java.util.LinkedHashMap;
import java.util.Map;

public class HelpMap {
    private final Map<String, HelpTopic> topics = new LinkedHashMap<>();

    public HelpTopic getHelpTopic(String name) {
        return topics.get(name);
    }

    public void addTopic(HelpTopic topic) {
        topics.putIfAbsent(topic.getName(), topic);
    }
}
