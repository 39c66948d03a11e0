package me.talromex.betterhorses.shaders;

/** What shader rule conditions are checked against: one player at one moment. */
public interface ShaderContext {
    /** Whether the named condition holds with the given value, for example ("weather", "rain"). */
    boolean matches(String condition, String value);

    /** The placeholder expression resolved for the player, or "" when it cannot be. */
    String placeholder(String expression);
}
