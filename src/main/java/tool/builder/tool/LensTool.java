/*
 * Steps the sheet magnification on event 501 and re-anchors the view so the canvas point under the
 * cursor stays under it. Values of 1 and above move in whole numbers, while values below 1 are
 * handled as reciprocals 1/n, with n stepped instead.
 */
package tool.builder.tool;

import raldelin.geom.Vector2D;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;

import tool.builder.LayoutingSheet;

/**
 * レンズGUIを実装したツールクラス。
 * <p>
 * クリックすると表示倍率を拡大・縮小する。
 */

public class LensTool extends AbstractTool {

  // Constructor

  public LensTool(LayoutingSheet ls) {
    super(ls);
  }

  // Controller

  @Override
  public boolean doProc(Event ev) {
    if (ev instanceof MouseEvent) {
      MouseEvent me = (MouseEvent)ev;
      float gmx = me.getX();
      float gmy = me.getY();
      Vector2D loc = sheet.getCanvasLocation(gmx, gmy, new Vector2D());
      float mag = sheet.getMagnification();
      sheet.getShowPoint(new Vector2D());
      switch (me.getID()) {
        case 501:
          float fmag;
          if ((me.getModifiers() & 0x40) != 0) {
            // With bit 0x40: 2.5 becomes 3. For 0.25, n rounds to 4, steps to 3, and the result is
            // 1/3. For 0.9, n rounds to 1 and steps to 0, which is clamped back to 1, so the
            // result is 1.
            if (mag >= 1) {
              mag = (int)(mag+1);
            }
            else {
              fmag = (int)((1.0f/mag)+0.5f);
              fmag = (int)(fmag-1);
              if (fmag < 1) {
                fmag = 1.0f;
              }
              mag = 1.0f/fmag;
            }
          }
          else {
            // Without the bit: 3 becomes 2. At exactly 1, the else branch rounds n to 1 and steps
            // it to 2, giving 0.5.
            if (mag > 1) {
              mag = (int)(mag-1);
            }
            else {
              fmag = (int)((1.0f/mag)+0.5f);
              fmag = (int)(fmag+1);
              mag = 1.0f/fmag;
            }
          }
          // The new show point puts the old canvas point under the cursor at the new scale: a
          // canvas x of 100, a cursor x of 40 and a magnification of 2 give tx 80, and 80 + 40/2 =
          // 100.
          float tx = loc.x-gmx/mag;
          float ty = loc.y-gmy/mag;
          sheet.varyMagnification(mag);
          sheet.setShowPoint(tx, ty);
          sheet.want_repaint();
          ev.consume();
          return true;
      }
    }
    return false;
  }

}
