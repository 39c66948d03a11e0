// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** An online player: state the host sets, permissions, visibility, inventories, messages, post effects. */
public class Player extends HumanEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<UUID> shown = new HashSet<>();
    private final Set<UUID> hidden = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(InventoryType.ENDER_CHEST, 27, null);
    private final InventoryView defaultView;
    private final List<String> messages = new ArrayList<>();
    private final PostEffects postEffects = new PostEffects();
    private InventoryView view;
    private ItemStack cursor;
    private String actionBar;
    private boolean online = true;
    private boolean op;
    private boolean sneaking;
    private boolean sprinting;
    private boolean swimming;
    private boolean gliding;
    private boolean flying;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        defaultView = new InventoryView(new Inventory(InventoryType.CRAFTING, 5, null), inventory, this);
        view = defaultView;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Stand-in hook for a permission attachment. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    /** A set permission wins; otherwise the default that a plug-in declared, and op for unknown ones. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean value = permissions.get(permission);
        if (value != null) return value;
        String fallback = server.getPluginManager().getPermissionDefault(permission);
        return switch (fallback == null ? "op" : fallback) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    @Override
    public void sendMessage(String message) {
        // This only appends to the list that getMessages copies. Bukkit sends the text to the
        // client.
        messages.add(message);
    }

    public List<String> getMessages() {
        return List.copyOf(messages);
    }

    public String getActionBar() {
        return actionBar;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    public boolean isFlying() {
        return flying;
    }

    /**
     * There is no check here. Bukkit throws IllegalArgumentException when a player whose flight is
     * not allowed is set to fly.
     */
    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /**
     * This only stores the mode. Bukkit fires PlayerGameModeChangeEvent first and keeps the old
     * mode if that event is cancelled.
     */
    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * The plugin argument is ignored here, so one show undoes every hide. Bukkit tracks hides per
     * plugin and shows the entity again only after each plugin that hid it has shown it.
     */
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shown.add(entity.getUniqueId());
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        shown.remove(entity.getUniqueId());
        hidden.add(entity.getUniqueId());
    }

    public boolean canSee(Entity entity) {
        UUID id = entity.getUniqueId();
        return entity.isValid() && (shown.contains(id) || entity.isVisibleByDefault() && !hidden.contains(id));
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    /** Fires the open event; a cancelled one leaves the current view open. */
    public InventoryView openInventory(Inventory top) {
        InventoryView opened = new InventoryView(top, inventory, this);
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        call(event);
        if (event.isCancelled()) return null;
        view = opened;
        return opened;
    }

    /**
     * This starts null and returns whatever was set, null included. Bukkit returns an empty stack
     * instead of null.
     */
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    /** Stand-in hook for a client's move: the move event, then the player and its vehicle move. */
    public boolean move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        call(event);
        if (event.isCancelled()) return false;
        (getVehicle() != null ? getVehicle() : this).setLocation(event.getTo());
        return true;
    }

    /** The teleport event; a change of world also fires the changed-world event. */
    @Override
    public boolean teleport(Location to) {
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, to.clone());
        call(event);
        if (event.isCancelled()) return false;
        moveTo(event.getTo());
        if (from.getWorld() != getWorld()) call(new PlayerChangedWorldEvent(this, from.getWorld()));
        return true;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public PostEffects postEffects() {
        return postEffects;
    }

    public class Spigot {
        /**
         * Only plain text is stored, so colours and other formatting that Bukkit would send are
         * dropped.
         */
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toPlainText(components);
            if (type == ChatMessageType.ACTION_BAR) actionBar = text; else messages.add(text);
        }
    }

    /** Paper 26.3's post effects of one player: changes take effect at once. */
    public static class PostEffects {
        private final List<Key> active = new ArrayList<>();
        private int updates;

        public List<Key> values() {
            return List.copyOf(active);
        }

        public boolean add(Key key) {
            return !active.contains(key) && active.add(key);
        }

        public boolean remove(Key key) {
            return active.remove(key);
        }

        public void update() {
            updates++;
        }

        public int updates() {
            return updates;
        }
    }
}
