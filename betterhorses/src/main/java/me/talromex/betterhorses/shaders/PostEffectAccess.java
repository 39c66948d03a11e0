/*
 * Locates the player post-effects methods through reflection when the server version string fits
 * SUPPORTED_VERSION, then calls them using plain string keys. detect checks each method it needs
 * by name, modifiers, parameter types and return type. It returns empty on any mismatch or
 * reflection failure, so a constructed instance holds usable postEffects, values, add, remove, key
 * factory and key-to-string methods, while update may be null. values, add and remove each fetch
 * the player's effects object again and convert between strings and the server key type. They
 * throw ReflectiveOperationException when a result has an unexpected type.
 */
package me.talromex.betterhorses.shaders;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/** Strict reflection bridge for the Paper player post-effect API, valid only on Minecraft 26.3 builds. */
public final class PostEffectAccess {
    /**
     * Accepts only version strings that begin with 26.3, followed by optional further numeric
     * parts and at most one of three suffix forms. The whole string must match, so any other
     * version makes detect return empty.
     */
    private static final Pattern SUPPORTED_VERSION = Pattern.compile("26\\.3(?:\\.\\d+)*(?:-R\\d+(?:\\.\\d+)*(?:-[A-Za-z0-9._-]+)?|\\.build\\.\\d+-[a-z]+|\\.local-SNAPSHOT)?");

    private final Method postEffects;
    private final Method values;
    private final Method add;
    private final Method remove;
    private final Method keyFactory;
    private final Method keyString;
    private final Method update;
    private final Class<?> keyType;

    private PostEffectAccess(Method postEffects, Method values, Method add, Method remove,
                             Method keyFactory, Method keyString, Method update) {
        this.postEffects = postEffects;
        this.values = values;
        this.add = add;
        this.remove = remove;
        this.keyFactory = keyFactory;
        this.keyString = keyString;
        this.update = update;
        // detect has already confirmed that add takes exactly one parameter, so index 0 is that
        // method's key type.
        this.keyType = add.getParameterTypes()[0];
    }

    public static Optional<PostEffectAccess> detect(Class<?> playerType, String bukkitVersion) {
        if (playerType == null || bukkitVersion == null || !SUPPORTED_VERSION.matcher(bukkitVersion).matches()) {
            return Optional.empty();
        }

        try {
            Method postEffects = playerType.getMethod("postEffects");
            // A primitive return type offers no methods to look up, so it cannot be the effects
            // object.
            if (!instanceMethod(postEffects) || postEffects.getReturnType().isPrimitive()) return Optional.empty();
            Class<?> effectsType = postEffects.getReturnType();

            Method values = effectsType.getMethod("values");
            // isAssignableFrom accepts List itself or any subtype as the declared return type.
            if (!instanceMethod(values) || !List.class.isAssignableFrom(values.getReturnType())) {
                return Optional.empty();
            }

            Method add = null;
            Method keyFactory = null;
            Method keyString = null;
            // All public add overloads are scanned, because the key parameter type is not known in
            // advance. A candidate qualifies when it is a public instance method taking one
            // argument and returning boolean, and its parameter type offers a static key(String)
            // returning that type plus an instance asString() returning String.
            for (Method candidate : effectsType.getMethods()) {
                if (!candidate.getName().equals("add") || !instanceMethod(candidate)
                        || candidate.getParameterCount() != 1 || candidate.getReturnType() != boolean.class) {
                    continue;
                }
                Class<?> keyType = candidate.getParameterTypes()[0];
                Method factory;
                Method string;
                try {
                    factory = keyType.getMethod("key", String.class);
                    string = keyType.getMethod("asString");
                } catch (NoSuchMethodException ignored) {
                    continue;
                }
                if (!Modifier.isStatic(factory.getModifiers()) || !keyType.isAssignableFrom(factory.getReturnType())
                        || !instanceMethod(string) || string.getReturnType() != String.class) {
                    continue;
                }
                // A second qualifying overload makes the choice ambiguous, so detection gives up
                // instead of picking one.
                if (add != null) return Optional.empty();
                add = candidate;
                keyFactory = factory;
                keyString = string;
            }
            if (add == null) return Optional.empty();

            // remove must accept exactly the key type of the chosen add. A missing overload throws
            // NoSuchMethodException, which is caught below.
            Method remove = effectsType.getMethod("remove", add.getParameterTypes()[0]);
            if (!instanceMethod(remove) || remove.getReturnType() != boolean.class) return Optional.empty();

            Method update = null;
            try {
                update = effectsType.getMethod("update");
                if (!instanceMethod(update) || update.getReturnType() != void.class) return Optional.empty();
            } catch (NoSuchMethodException ignored) {
                // The update method is optional.
            }
            return Optional.of(new PostEffectAccess(postEffects, values, add, remove, keyFactory, keyString, update));
        } catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    public List<String> values(Object player) throws ReflectiveOperationException {
        Object result = values.invoke(effects(player));
        if (!(result instanceof List<?> keys)) {
            throw new ReflectiveOperationException("Post-effects values did not return a list");
        }
        List<String> resultKeys = new ArrayList<>(keys.size());
        for (Object key : keys) {
            // Checking the instance here turns a wrong element type into a
            // ReflectiveOperationException. Otherwise invoke would throw IllegalArgumentException.
            if (!keyType.isInstance(key)) {
                throw new ReflectiveOperationException("Post-effects values contained an incompatible key");
            }
            Object value = keyString.invoke(key);
            if (!(value instanceof String string)) {
                throw new ReflectiveOperationException("Post-effect key did not return a string");
            }
            resultKeys.add(string);
        }
        // Returns an unmodifiable list. Every element has already been proven to be a non-null
        // String.
        return List.copyOf(resultKeys);
    }

    public boolean add(Object player, String key) throws ReflectiveOperationException {
        // detect required a boolean return, so invoke yields a boxed Boolean and the cast holds.
        return (Boolean) add.invoke(effects(player), serverKey(key));
    }

    public boolean remove(Object player, String key) throws ReflectiveOperationException {
        return (Boolean) remove.invoke(effects(player), serverKey(key));
    }

    public void flush(Object player) throws ReflectiveOperationException {
        // With no update method on the server, flush does nothing.
        if (update != null) update.invoke(effects(player));
    }

    private Object effects(Object player) throws ReflectiveOperationException {
        // A null player fails with a NullPointerException named "player" before any reflective
        // call is made.
        Object result = postEffects.invoke(Objects.requireNonNull(player, "player"));
        if (result == null) throw new ReflectiveOperationException("Player post-effects returned null");
        return result;
    }

    private Object serverKey(String key) throws ReflectiveOperationException {
        // The factory is static, so invoke gets a null receiver. The result is still checked
        // against the key type that add and remove expect.
        Object result = keyFactory.invoke(null, Objects.requireNonNull(key, "key"));
        if (!keyType.isInstance(result)) {
            throw new ReflectiveOperationException("Post-effect key factory returned an incompatible key");
        }
        return result;
    }

    private static boolean instanceMethod(Method method) {
        // Both conditions are required: the method must be public and must not be static.
        return Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers());
    }
}
