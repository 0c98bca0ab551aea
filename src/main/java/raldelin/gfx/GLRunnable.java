/*
 * Callback that runs with the GLGraphics instance it should use.
 */
package raldelin.gfx;

public interface GLRunnable{
  public void run( GLGraphics g );
}
