package raldelin.gfx.img;

import raldelin.gfx.GLConstants;

/**
 * The pixel format constants images use, named as in OpenGL. Not the descriptor
 * raldelin.gfx.PixelFormat.
 */
public interface PixelFormat extends GLConstants{
}
