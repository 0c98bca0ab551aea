/*
 * Abstract glyph: four metric queries and drawing at a pen position, plain or with a GLFontLayout.
 */
package raldelin.gfx.font;

import raldelin.gfx.GLGraphics;

public abstract class FontCharacter {
    public abstract float getAscent();
    public abstract float getDescent();
    public abstract float getLSB();
    public abstract float getAdvance();

    public abstract void draw(float x, float y, GLGraphics g);
    public abstract void draw(float x, float y, GLFontLayout layout, GLGraphics g);
}
