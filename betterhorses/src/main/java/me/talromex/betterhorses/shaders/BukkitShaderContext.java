/*
 * Answers shader rule conditions and placeholder lookups for one player, as things stand when the
 * context is built. The constructor keeps the player's vehicle only when it is a supported mount
 * type that is enabled in the config. Every mount-based condition therefore sees no mount for an
 * unsupported or disabled vehicle: it fails, and "unmounted" succeeds. matches normalizes the
 * condition name and compares most values through equal, which ignores case, underscores, hyphens
 * and spaces. placeholder caches each expression's result for the life of the context.
 */
package me.talromex.betterhorses.shaders;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;
import me.talromex.betterhorses.api.BetterHorseKeys;
import me.talromex.betterhorses.growing.GrowthScale;
import me.talromex.betterhorses.utils.MountConfig;
import me.talromex.betterhorses.utils.SupportedMountType;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class BukkitShaderContext implements ShaderContext {
    private final Player player;
    private final AbstractHorse mount;
    private final SupportedMountType mountType;
    private final FileConfiguration config;
    private final Consumer<String> warning;
    private final Map<String, String> placeholders = new HashMap<>();

    BukkitShaderContext(Player player, FileConfiguration config, Consumer<String> warning) {
        this.player = player;
        this.config = config;
        this.warning = warning;
        SupportedMountType candidate = SupportedMountType.fromEntity(player.getVehicle()).orElse(null);
        // A mount type that is disabled in the config is treated exactly like riding nothing.
        this.mountType = candidate == null || !candidate.isEnabled(config) ? null : candidate;
        // mount is null whenever mountType is null, so every path into data() first checks mount
        // != null, either directly or through hasTrait or ownerMatches.
        this.mount = mountType == null ? null : (AbstractHorse) player.getVehicle();
    }

    @Override
    public boolean matches(String rawCondition, String value) {
        // The condition name is normalized first, so "on_fire", "On-Fire" and "onfire" all reach
        // the same case. Unknown names fall to false.
        return switch (normalize(rawCondition)) {
            case "mounted" -> mount != null;
            case "unmounted" -> mount == null;
            case "sneaking" -> player.isSneaking();
            case "sprinting" -> player.isSprinting();
            case "swimming" -> player.isSwimming();
            case "gliding" -> player.isGliding();
            case "flying" -> player.isFlying();
            case "onfire" -> player.getFireTicks() > 0;
            case "frozen" -> player.isFrozen();
            case "gender" -> mount != null && equal(value, data().get(BetterHorseKeys.GENDER, PersistentDataType.STRING));
            case "mounttype" -> mountType != null && SupportedMountType.fromUserInput(normalize(value)).orElse(null) == mountType;
            // "default" matches any real trait. Without a trait, even "default" fails, because
            // hasTrait is checked first.
            case "traited" -> hasTrait() && (normalize(value).equals("default") || equal(value, data().get(BetterHorseKeys.TRAIT, PersistentDataType.STRING)));
            // Unlike the other cases this compares the raw value, ignoring case only, so
            // underscores, hyphens and spaces in it still matter. It accepts either the world name
            // or its UUID string.
            case "world" -> value.equalsIgnoreCase(player.getWorld().getName()) || value.equalsIgnoreCase(player.getWorld().getUID().toString());
            case "biome" -> equal(value, player.getLocation().getBlock().getBiome().name());
            // At most one of dry, rain and thunder matches, and thunder takes precedence over
            // rain. The world's thunder flag without rain is a clear sky, so it counts as dry.
            case "weather" -> switch (normalize(value)) {
                case "dry" -> !player.getWorld().hasStorm();
                case "rain" -> player.getWorld().hasStorm() && !player.getWorld().isThundering();
                case "thunder" -> player.getWorld().hasStorm() && player.getWorld().isThundering();
                default -> false;
            };
            case "environment" -> equal(value, player.getWorld().getEnvironment().name());
            case "gamemode" -> equal(value, player.getGameMode().name());
            case "permission" -> player.hasPermission(value);
            case "owner" -> ownerMatches(value);
            // Only "baby" and "adult" can match (after normalizing). Any other value is false even
            // on a mount.
            case "growth" -> mount != null && (equal(value, "baby") ? isBaby() : equal(value, "adult") && !isBaby());
            case "neutered" -> mount != null && (equal(value, "yes") ? isNeutered() : equal(value, "no") && !isNeutered());
            default -> false;
        };
    }

    private PersistentDataContainer data() {
        return mount.getPersistentDataContainer();
    }

    private boolean hasTrait() {
        if (mount == null) return false;
        String trait = data().get(BetterHorseKeys.TRAIT, PersistentDataType.STRING);
        // A missing, blank or "none" trait all count as no trait.
        return trait != null && !trait.isBlank() && !trait.equalsIgnoreCase("none");
    }

    private boolean ownerMatches(String value) {
        if (mount == null) return false;
        String owner = data().get(BetterHorseKeys.OWNER, PersistentDataType.STRING);
        // An unowned mount matches only "none". An owned one matches "self" when the stored owner
        // equals the player's UUID string (ignoring case), and "other" otherwise.
        if (owner == null || owner.isBlank()) return equal(value, "none");
        boolean self = player.getUniqueId().toString().equalsIgnoreCase(owner);
        return equal(value, self ? "self" : "other");
    }

    private boolean isNeutered() {
        // Only a stored byte of exactly 1 counts as neutered. An absent key or any other byte does
        // not.
        return Byte.valueOf((byte) 1).equals(data().get(BetterHorseKeys.NEUTERED, PersistentDataType.BYTE));
    }

    private boolean isBaby() {
        Integer stage = data().get(BetterHorseKeys.GROWTH_STAGE, PersistentDataType.INTEGER);
        // Without a stored stage, or with growth disabled for this mount type, the entity's own
        // adult flag decides. Otherwise the mount is a baby until its stage reaches
        // GrowthScale.MAX_STAGE.
        if (stage == null || !MountConfig.isGrowthEnabled(config, mountType)) return !mount.isAdult();
        return stage < GrowthScale.MAX_STAGE;
    }

    @Override
    public String placeholder(String expression) {
        // The empty result from a failure is cached too, so a failing expression is tried and
        // warned about at most once per context.
        return placeholders.computeIfAbsent(expression, key -> {
            if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return "";
            try {
                String result = PlaceholderAPI.setPlaceholders(player, key);
                // An unresolved placeholder comes back unchanged, so output equal to the input is
                // treated like null and yields an empty string.
                return result == null || result.equals(key) ? "" : result.trim();
            } catch (RuntimeException | LinkageError exception) {
                warning.accept("A shader placeholder could not be evaluated: " + key);
                return "";
            }
        });
    }

    private static boolean equal(String expected, String actual) {
        // expected must not be null, since normalize dereferences it. A null actual simply gives
        // false.
        return actual != null && normalize(expected).equals(normalize(actual));
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale. For example,
        // "Warm_Ocean" becomes "warmocean".
        return value.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }
}
