/*
 * Supplies a shadow texture, the 3D bounds it covers and a 2D vector.
 */
package raldelin.gfx;

import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;

public interface ShadowProjector{
	public Texture getShadowTexture();
	public Rect3D getShadowBounds();
	public Vector2D getShadowVector();
}
