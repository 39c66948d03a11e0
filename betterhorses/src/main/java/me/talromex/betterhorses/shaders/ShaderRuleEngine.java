/*
 * Compiles a nested configuration tree into a flat list of rules. Each rule pairs one shader key
 * with every condition met on the path to it, and evaluation returns the sorted shaders whose
 * conditions all hold for a context. The compiler walks the tree recursively. body handles shader
 * strings, lists, and maps whose keys are conditions or "default". condition, traited and
 * placeholder turn keys into predicates and recurse back into body. One shared compiler instance
 * enforces depth, node and rule limits, gathers up to 16 warnings, and reports them in a single
 * call once compilation ends.
 */
package me.talromex.betterhorses.shaders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/** Immutable set of postprocessing shader rules compiled from configuration. */
public final class ShaderRuleEngine {

    /**
     * MAX_DEPTH bounds nesting per path, MAX_NODES counts every visited node across the whole
     * compile, and MAX_RULES caps the emitted rules.
     */
    private static final int MAX_DEPTH = 32;
    private static final int MAX_RULES = 4_096;
    private static final int MAX_NODES = 65_536;
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern SHADER_KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * States are plain flags tested as context.matches(name, "true"); config keys are normalized
     * first, so "On_Fire" reaches "onfire".
     */
    private static final Set<String> STATES = Set.of(
            "mounted", "unmounted", "sneaking", "sprinting", "swimming",
            "gliding", "flying", "onfire", "frozen");
    private static final Set<String> GROUPS = Set.of(
            "gender", "mounttype", "traited", "world", "biome", "weather",
            "environment", "gamemode", "permission", "placeholder", "owner",
            "growth", "neutered");
    /**
     * Allowed values are checked after normalize, so "Skeleton_Horse" passes as "skeletonhorse".
     * Groups missing from this map (world, biome, permission, placeholder, traited) accept any
     * non-blank value.
     */
    private static final Map<String, Set<String>> VALUES = Map.of(
            "gender", Set.of("male", "female"),
            "mounttype", Set.of("horse", "horses", "skeletonhorse", "skeletonhorses",
                    "zombiehorse", "zombiehorses", "camel", "camels", "llama",
                    "llamas", "mule", "mules", "donkey", "donkeys"),
            "weather", Set.of("dry", "rain", "thunder"),
            "environment", Set.of("normal", "nether", "theend", "custom"),
            "gamemode", Set.of("survival", "creative", "adventure", "spectator"),
            "owner", Set.of("self", "other", "none"),
            "growth", Set.of("baby", "adult"),
            "neutered", Set.of("yes", "no", "true", "false"));

    private final List<Rule> rules;
    /**
     * Sorted, de-duplicated names of every condition used by any rule; rules with no conditions
     * add nothing.
     */
    private final Set<String> conditions;

    private ShaderRuleEngine(List<Rule> rules) {
        this.rules = List.copyOf(rules);
        TreeSet<String> dependencies = new TreeSet<>();
        for (Rule rule : rules) for (Condition condition : rule.conditions)
            dependencies.add(condition.name);
        this.conditions = Collections.unmodifiableSet(dependencies);
    }

    /**
     * A null configuration or an invalid namespace yields an empty engine, but collected warnings
     * are still reported. The walk starts at path "rules" and depth 0.
     */
    public static ShaderRuleEngine compile(
            ConfigurationSection configuration, String namespace, Consumer<String> warning) {
        Compiler compiler = new Compiler(namespace, warning);
        if (configuration != null && compiler.validNamespace)
            compiler.body(configuration, List.of(), "rules", 0);
        compiler.reportWarnings();
        return new ShaderRuleEngine(compiler.rules);
    }

    public boolean isEmpty() { return rules.isEmpty(); }
    public Set<String> conditions() { return conditions; }

    /**
     * A rule matches only when all of its conditions pass, and testing stops at the first failure.
     * A rule with no conditions, such as a top-level string, always matches. The TreeSet merges
     * duplicate shaders and keeps them sorted.
     */
    public Set<String> evaluate(ShaderContext context) {
        TreeSet<String> shaders = new TreeSet<>();
        for (Rule rule : rules) {
            boolean matches = true;
            for (Condition condition : rule.conditions) {
                if (!condition.predicate.test(context)) {
                    matches = false;
                    break;
                }
            }
            if (matches) shaders.add(rule.shader);
        }
        return Collections.unmodifiableSet(shaders);
    }

    /**
     * Turns a section (top level only) or any map into string-keyed entries in iteration order.
     * Returns null for scalars and lists so callers can treat them as leaves.
     */
    private static Map<String, Object> mapping(Object value) {
        if (value instanceof ConfigurationSection section) return section.getValues(false);
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet())
                result.put(String.valueOf(entry.getKey()), entry.getValue());
            return result;
        }
        return null;
    }

    /**
     * Copies instead of mutating, so sibling branches never share or leak conditions into each
     * other.
     */
    private static List<Condition> append(
            List<Condition> conditions, String name, Predicate<ShaderContext> next) {
        List<Condition> copy = new ArrayList<>(conditions);
        copy.add(new Condition(name, next));
        return copy;
    }

    /**
     * Example: "%isCold%" resolving to "Yes" is true, while resolving to "%isCold%" itself or to
     * null becomes "" and is false.
     */
    private static boolean truthy(String value, String expression) {
        return Set.of("true", "yes", "on", "1")
                .contains(resolved(value, expression).toLowerCase(Locale.ROOT));
    }

    private static String resolved(String value, String expression) {
        // A placeholder that comes back unchanged as its own expression is treated as unresolved
        // and maps to the empty string.
        return value == null || value.trim().equals(expression) ? "" : value.trim();
    }

    /**
     * Example: "On_Fire" and "on-fire" both become "onfire".
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "")
                .replace(" ", "");
    }

    private record Condition(String name, Predicate<ShaderContext> predicate) {}
    private record Rule(List<Condition> conditions, String shader) {}

    /**
     * Mutable, single-use state for one compile call; the rule list and counters are shared by all
     * recursive calls.
     */
    private static final class Compiler {
        private final String namespace;
        private final Consumer<String> warning;
        private final boolean validNamespace;
        private final List<Rule> rules = new ArrayList<>();
        private final Set<String> warnings = new LinkedHashSet<>();
        private int nodes;

        private Compiler(String namespace, Consumer<String> warning) {
            // A null namespace becomes "", which fails the pattern and disables compilation.
            this.namespace = namespace == null ? "" : namespace.trim();
            this.warning = warning == null ? ignored -> { } : warning;
            this.validNamespace = NAMESPACE.matcher(this.namespace).matches();
            if (!validNamespace) warn("default-namespace", "must be a lowercase resource namespace");
        }

        /**
         * Every call goes through visit, which counts a node and checks depth. List elements
         * extend the path with their index, for example "rules/mounted[0]".
         */
        private void body(Object value, List<Condition> conditions, String path, int depth) {
            if (!visit(path, depth)) return;
            if (value instanceof String shader) { shader(shader, conditions, path); return; }
            if (value instanceof List<?> list) {
                for (int i = 0; i < list.size() && !exhausted(); i++)
                    body(list.get(i), conditions, path + "[" + i + "]", depth + 1);
                return;
            }
            Map<String, Object> map = mapping(value);
            if (map == null) { warn(path, "expected a shader key, list, or nested conditions"); return; }
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (exhausted()) return;
                String key = normalize(entry.getKey());
                String child = path + "/" + entry.getKey();
                // A "default" key adds no condition, so its content applies under the conditions
                // already collected.
                if (key.equals("default")) body(entry.getValue(), conditions, child, depth + 1);
                else condition(key, entry.getValue(), conditions, child, depth + 1);
            }
        }

        private void condition(
                String name, Object value, List<Condition> conditions, String path, int depth) {
            if (!visit(path, depth)) return;
            if (STATES.contains(name)) {
                // Depth is passed unchanged here because this path was already counted by visit
                // above.
                body(value, append(conditions, name, context -> context.matches(name, "true")),
                        path, depth);
                return;
            }
            if (!GROUPS.contains(name)) { warn(path, "unknown condition"); return; }
            if (name.equals("traited")) {
                traited(value, append(conditions, "traited",
                        context -> context.matches("traited", "default")), path, depth);
                return;
            }
            // Non-state groups need a map whose keys are the values to compare against.
            Map<String, Object> choices = mapping(value);
            if (choices == null) { warn(path, "condition requires a map of values"); return; }
            for (Map.Entry<String, Object> entry : choices.entrySet()) {
                if (exhausted()) return;
                String selected = entry.getKey().trim();
                String child = path + "/" + entry.getKey();
                if (!visit(child, depth + 1)) continue;
                if (name.equals("placeholder")) {
                    placeholder(selected, entry.getValue(), conditions, child, depth + 1);
                } else if (validValue(name, selected)) {
                    // "true" and "false" are rewritten to "yes" and "no", so both spellings test
                    // the same value. Other values are compared using the trimmed original key,
                    // not the normalized form.
                    String expected = name.equals("neutered") && normalize(selected).equals("true")
                            ? "yes"
                            : name.equals("neutered") && normalize(selected).equals("false")
                                    ? "no" : selected;
                    body(entry.getValue(), append(conditions, name,
                            context -> context.matches(name, expected)), child, depth + 1);
                } else warn(child, "unsupported value for " + name);
            }
        }

        /**
         * A non-map value applies under the bare traited condition. In a map, "default" stays at
         * that level and state or group keys nest further conditions. Any other non-blank key
         * except "none" adds a second traited condition on the raw key.
         */
        private void traited(Object value, List<Condition> conditions, String path, int depth) {
            Map<String, Object> traits = mapping(value);
            if (traits == null) {
                body(value, conditions, path, depth + 1);
                return;
            }
            for (Map.Entry<String, Object> entry : traits.entrySet()) {
                if (exhausted()) return;
                String key = normalize(entry.getKey());
                String child = path + "/" + entry.getKey();
                if (!visit(child, depth + 1)) continue;
                if (key.equals("default")) {
                    body(entry.getValue(), conditions, child, depth + 1);
                } else if (STATES.contains(key) || GROUPS.contains(key)) {
                    condition(key, entry.getValue(), conditions, child, depth + 1);
                } else if (!entry.getKey().isBlank() && !key.equals("none")) {
                    body(entry.getValue(), append(conditions, "traited",
                            context -> context.matches("traited", entry.getKey())), child, depth + 1);
                } else warn(child, "expected a trait name or nested condition");
            }
        }

        private void placeholder(
                String expression, Object value, List<Condition> conditions, String path, int depth) {
            if (!visit(path, depth)) return;
            // The expression must be wrapped in percent signs with at least one character inside,
            // as in "%a%".
            if (expression.length() < 3 || !expression.startsWith("%") || !expression.endsWith("%")) {
                warn(path, "placeholder keys must be quoted expressions such as '%isCold%'");
                return;
            }
            Predicate<ShaderContext> truthy = context ->
                    truthy(context.placeholder(expression), expression);
            Map<String, Object> choices = mapping(value);
            // A non-map value applies only when the placeholder is truthy.
            if (choices == null) {
                body(value, append(conditions, "placeholder", truthy), path, depth + 1);
                return;
            }
            for (Map.Entry<String, Object> entry : choices.entrySet()) {
                if (exhausted()) return;
                String key = normalize(entry.getKey());
                String child = path + "/" + entry.getKey();
                if (!visit(child, depth + 1)) continue;
                if (key.equals("default")) {
                    // "default" and nested state or group keys both require the placeholder to be
                    // truthy as well.
                    body(entry.getValue(), append(conditions, "placeholder", truthy), child, depth + 1);
                } else if (STATES.contains(key) || GROUPS.contains(key)) {
                    condition(key, entry.getValue(), append(conditions, "placeholder", truthy), child, depth + 1);
                } else {
                    // Any other key is an exact, case-insensitive comparison with the trimmed key.
                    // An unresolved or empty placeholder never matches.
                    String expected = entry.getKey().trim();
                    if (expected.isEmpty()) {
                        warn(child, "placeholder comparisons cannot use an empty value");
                        continue;
                    }
                    body(entry.getValue(), append(conditions, "placeholder", context -> {
                        String actual = resolved(context.placeholder(expression), expression);
                        return !actual.isEmpty() && actual.equalsIgnoreCase(expected);
                    }), child, depth + 1);
                }
            }
        }

        private void shader(String value, List<Condition> conditions, String path) {
            String shader = value.trim();
            // A bare key gets the default namespace, for example "blur" with namespace
            // "betterhorses" becomes "betterhorses:blur". A key with its own namespace keeps it
            // but must still be lowercase.
            if (!shader.contains(":")) shader = namespace + ":" + shader;
            if (!SHADER_KEY.matcher(shader).matches()) {
                warn(path, "invalid shader resource key '" + value + "'");
                return;
            }
            if (rules.size() >= MAX_RULES) {
                warn("rules", "exceeded the maximum of " + MAX_RULES + " shader rules");
                return;
            }
            // Conditions are copied into an immutable list for the stored rule.
            rules.add(new Rule(List.copyOf(conditions), shader));
        }

        private boolean visit(String path, int depth) {
            // Depth is checked before the node counter is incremented, so nodes rejected for depth
            // are not counted.
            if (depth > MAX_DEPTH) {
                warn(path, "exceeded the maximum nesting depth of " + MAX_DEPTH);
                return false;
            }
            if (++nodes > MAX_NODES) {
                warn("rules", "exceeded the maximum number of configuration nodes");
                return false;
            }
            return true;
        }

        /**
         * Checked before each sibling, so loops stop once a limit is hit. The node case returns
         * without warning because visit already warned.
         */
        private boolean exhausted() {
            if (rules.size() >= MAX_RULES) {
                warn("rules", "reached the maximum of " + MAX_RULES + " shader rules");
                return true;
            }
            return nodes > MAX_NODES;
        }

        private boolean validValue(String group, String value) {
            // Blank values are rejected for every group, including those with no fixed value set.
            if (value.isBlank()) return false;
            Set<String> allowed = VALUES.get(group);
            return allowed == null || allowed.contains(normalize(value));
        }

        private void warn(String path, String message) {
            // At most 16 warnings are kept. Repeated messages collapse into one and keep their
            // first position.
            if (warnings.size() < 16) warnings.add(path + ": " + message);
        }

        private void reportWarnings() {
            // All kept warnings are joined with "; " and sent in one call, and only when there is
            // at least one.
            if (!warnings.isEmpty())
                warning.accept("Ignored invalid postprocessing shader configuration: "
                        + String.join("; ", warnings));
        }
    }
}
