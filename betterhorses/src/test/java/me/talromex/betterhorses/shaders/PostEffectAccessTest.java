/*
 * Checks PostEffectAccess.detect. It accepts the server version 26.3, along with its patch and
 * snapshot forms, and only accepts a type whose postEffects method returns an object shaped like
 * Effects. The nested classes each change one thing about that shape, so the test can see which
 * shapes are refused.
 */
package me.talromex.betterhorses.shaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.key.Key;

import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PostEffectAccessTest {
    /**
     * Has the values, add and remove methods with the signatures that detection accepts, as the
     * Plain result shows.
     */
    public static class Effects {
        public List<Key> values() { return List.of(); }
        public boolean add(Key key) { return true; }
        public boolean remove(Key key) { return true; }
    }

    public static class Plain extends Effects {
        public Plain postEffects() { return this; }
    }

    public interface OtherKey extends Key {
        static OtherKey key(String value) { return null; }
    }

    /**
     * Adds a second add overload taking OtherKey; with two candidates, detection refuses the type.
     */
    public static class TwoAdds extends Effects {
        public TwoAdds postEffects() { return this; }
        public boolean add(OtherKey key) { return true; }
    }

    /**
     * A type whose effects object also has an update method returning int is refused.
     */
    public static class CountingUpdate extends Effects {
        public CountingUpdate postEffects() { return this; }
        public int update() { return 0; }
    }

    @Test
    void detectionRefusesOtherVersionsAndUnfitApis() {
        // 26.30, an older 1.21 build, a "-beta" suffix and a null version are all refused.
        assertEquals(List.of(true, true, true, false, false, false, false), Arrays.stream(new String[] {"26.3",
                "26.3.1", "26.3-R0.1-SNAPSHOT", "26.30", "1.21.11-R0.1-SNAPSHOT", "26.3-beta", null})
                .map(version -> PostEffectAccess.detect(Player.class, version).isPresent()).toList());
        assertEquals(List.of(true, false, false, false), List.of(Plain.class, TwoAdds.class,
                CountingUpdate.class, Horse.class).stream()
                .map(type -> PostEffectAccess.detect(type, "26.3").isPresent()).toList());
    }
}
