package me.talromex.betterhorses.utils;

import me.talromex.betterhorses.libs.kyori.adventure.text.Component;
import me.talromex.betterhorses.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.entity.Player;

// Converts an Adventure component to BungeeCord chat components via JSON and
// sends it to the action bar.
public final class ActionBarSender {
    private ActionBarSender() {
    }

    /**
     * Round-trips through JSON text so formatting carries over between the two component models.
     */
    public static void send(Player player, Component message) {
        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(message)));
    }
}
