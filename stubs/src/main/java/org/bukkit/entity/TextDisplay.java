// Stand-in of the Bukkit/Paper server API (see README): no server can be had here.
package org.bukkit.entity;

import org.bukkit.Color;

/**
 * Only the text has a getter here. Bukkit's TextDisplay also has getters for alignment, shadow,
 * opacity, background and line width.
 */
public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private String text;
    private TextAlignment alignment = TextAlignment.CENTER;
    private boolean shadowed;
    private boolean seeThrough;
    private boolean defaultBackground;
    private Color backgroundColor;
    private byte textOpacity = -1;
    private int lineWidth = 200;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }

    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }

    public void setSeeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
    }

    public void setDefaultBackground(boolean defaultBackground) {
        this.defaultBackground = defaultBackground;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    public void setTextOpacity(byte opacity) {
        textOpacity = opacity;
    }

    public void setLineWidth(int width) {
        lineWidth = width;
    }
}
