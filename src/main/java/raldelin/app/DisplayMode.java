/*
 * Value holder for one video mode: width, height, color depth and refresh rate, any of which may
 * be USE_DEFAULT (-1) where the environment accepts it.
 */
package raldelin.app;

/**
 * x系のVideoModeに応じるクラス。
 * USE_DEFAULTに対応するかは環境による。
 */
public class DisplayMode
{
  public static final int USE_DEFAULT = -1;
  
	public int width, height, colordepth, refreshrate;
	public DisplayMode(int w, int h, int color, int rate)
	{ width = w; height = h; colordepth = color; refreshrate = rate; }	
  public String toString()
  {
    return "DisplayMode (" + width +"," + height +") color:" + colordepth + " refresh:" + refreshrate;
  }
}
