package me.talromex.betterhorses.shaders;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The post effects this plug-in gave one player. Effects from elsewhere are never removed. */
final class ShaderEffectState {
    /** A player's post effects, by key string. */
    interface Effects {
        List<String> values() throws ReflectiveOperationException;

        boolean add(String key) throws ReflectiveOperationException;

        boolean remove(String key) throws ReflectiveOperationException;
    }

    private final Set<String> owned = new LinkedHashSet<>();

    /** Removes its own effects that are no longer desired, then adds the desired ones the player lacks. */
    synchronized void synchronize(Set<String> desired, Effects effects) throws ReflectiveOperationException {
        for (String key : List.copyOf(owned)) {
            if (!desired.contains(key)) {
                effects.remove(key);
                owned.remove(key);
            }
        }
        List<String> present = effects.values();
        for (String key : desired) {
            if (!present.contains(key) && effects.add(key)) {
                owned.add(key);
            }
        }
    }

    void clear(Effects effects) throws ReflectiveOperationException {
        synchronize(Set.of(), effects);
    }
}
