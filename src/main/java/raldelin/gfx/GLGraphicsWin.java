/*
 * Concrete, empty subclass that makes the abstract GLGraphics instantiable.
 */
package raldelin.gfx;

public class GLGraphicsWin extends GLGraphics{
}
