/*
 * ShaderRuleEngine.compile turns a configuration tree into rules, which evaluate then checks
 * against a ShaderContext. The context says which condition/value pairs hold and resolves
 * placeholders, and evaluate returns the namespaced keys of the rules that match. Every bad node
 * is reported with its path in one joined warning, and the rest of the tree still compiles. The
 * tests cover nesting, defaults, case handling, lists, value checks and the limits on namespace,
 * depth, rule count and node count.
 */
package me.talromex.betterhorses.shaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ShaderRuleEngineTest {
    final List<String> warnings = new ArrayList<>();

    /**
     * Puts the given object under "rules" in a fresh config and collects warnings in the shared
     * list.
     */
    ShaderRuleEngine compile(Object rules, String namespace) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("rules", rules);
        return ShaderRuleEngine.compile(config.getConfigurationSection("rules"), namespace, warnings::add);
    }

    /** Holds the "condition=value" pairs given; other placeholders echo back unresolved. */
    static ShaderContext context(String holds, Map<String, String> placeholders) {
        return new ShaderContext() {
            public boolean matches(String condition, String value) {
                // Only the value is lowercased here, so condition names must already arrive
                // normalized, such as "mounted" from "Mounted" and "mounttype" from "mount_type".
                return Set.of(holds.split(" ")).contains(condition + "=" + value.toLowerCase());
            }

            public String placeholder(String expression) {
                // Unknown expressions come back unchanged, so they match no value rule.
                return placeholders.getOrDefault(expression, expression);
            }
        };
    }

    @Test
    void compilesNestingDefaultsListsTraitsPlaceholdersAndValueChecks() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("""
                default: [base, 'o:k', 'Up:Per']
                Mounted:
                  default: ride
                  sneaking: [ride_sneak, {gender: {female: mare, filly: bad}}]
                traited: {default: any, Fast: fast, none: bad, sprinting: trait_sprint}
                placeholder:
                  '%mood%': {Calm: calm, default: moody, swimming: mood_swim}
                  '%flag%': flag
                  nopercent: bad
                neutered: {true: cut}
                mount_type: {Skeleton_Horses: skeleton}
                wings: bad
                """);
        ShaderRuleEngine engine = ShaderRuleEngine.compile(config, "bh", warnings::add);
        // The uppercase key "Up:Per" is rejected while 'o:k' keeps its own namespace. "filly" is
        // not a valid gender, "none" is not a trait, an unquoted placeholder key is refused and
        // "wings" is an unknown condition.
        assertEquals(List.of("Ignored invalid postprocessing shader configuration: rules/default[2]: invalid shader"
                + " resource key 'Up:Per'; rules/Mounted/sneaking[1]/gender/filly: unsupported value for gender;"
                + " rules/traited/none: expected a trait name or nested condition; rules/placeholder/nopercent:"
                + " placeholder keys must be quoted expressions such as '%isCold%'; rules/wings: unknown condition"),
                warnings);
        assertEquals(Set.of("gender", "mounted", "mounttype", "neutered", "placeholder", "sneaking", "sprinting",
                "swimming", "traited"), engine.conditions());
        // With nothing holding, only the top-level defaults apply.
        assertEquals(Set.of("bh:base", "o:k"), engine.evaluate(context("", Map.of())));
        assertEquals(Set.of("bh:base", "o:k", "bh:ride", "bh:ride_sneak", "bh:mare"),
                engine.evaluate(context("mounted=true sneaking=true gender=female", Map.of())));
        // The rule "neutered: {true: cut}" matches the context value "yes", and the trait key
        // "Fast" matches "fast". A condition nested under "traited" is checked on its own.
        assertEquals(Set.of("bh:base", "o:k", "bh:any", "bh:fast", "bh:trait_sprint", "bh:cut", "bh:skeleton"),
                engine.evaluate(context("traited=default traited=fast sprinting=true neutered=yes"
                        + " mounttype=skeleton_horses", Map.of())));
        // " CALM " matches the "Calm" rule after trimming and lowercasing, and "Yes" turns on the
        // bare "%flag%" rule.
        assertEquals(Set.of("bh:base", "o:k", "bh:calm", "bh:flag"),
                engine.evaluate(context("swimming=true", Map.of("%mood%", " CALM ", "%flag%", "Yes"))));
        // When the value matches no listed key, the placeholder's default and nested conditions
        // apply instead, and "no" turns "%flag%" off.
        assertEquals(Set.of("bh:base", "o:k", "bh:moody", "bh:mood_swim"),
                engine.evaluate(context("swimming=true", Map.of("%mood%", "on", "%flag%", "no"))));
    }

    @Test
    void namespacesAndLimitsBoundTheRules() {
        assertEquals(Set.of("horses:blur"), compile(Map.of("default", "blur"), "horses").evaluate(context("", Map.of())));
        // An invalid namespace gives an empty engine and a warning.
        assertTrue(compile(Map.of("default", "blur"), "Bad NS").isEmpty());
        Object nested = "deep";
        // Thirty-two nested defaults compile; one more level makes the whole tree fail with a
        // "depth of 32" warning.
        for (int depth = 0; depth < 32; depth++) nested = Map.of("default", nested);
        assertEquals(Set.of("minecraft:deep"), compile(nested, "minecraft").evaluate(context("", Map.of())));
        assertTrue(compile(Map.of("default", nested), "minecraft").isEmpty());
        List<String> many = IntStream.range(0, 5000).mapToObj(index -> "k" + index).toList();
        // 5000 keys are cut to the first 4096 rules, with a warning.
        assertEquals(4096, compile(Map.of("default", many), "minecraft").evaluate(context("", Map.of())).size());
        // 70000 empty lists go past the node limit before "late" is reached, so the whole engine
        // is empty.
        List<Object> wide = new ArrayList<>(Collections.nCopies(70000, List.of()));
        wide.add("late");
        assertTrue(compile(Map.of("default", wide), "minecraft").isEmpty());
        String[] problems = {"default-namespace: must be a lowercase resource namespace", "depth of 32",
                "rules: reached the maximum of 4096 shader rules", "rules: exceeded the maximum number of configuration nodes"};
        // Exactly one warning comes from each limit, in the order the compiles above ran.
        assertEquals(problems.length, warnings.size());
        for (int i = 0; i < problems.length; i++) assertTrue(warnings.get(i).endsWith(problems[i]), warnings.get(i));
    }
}
