/*
 * Pans the sheet by dragging. Event 501 with bit 0x40 records the cursor and the current show
 * point. Later 502 or 504 events with that bit set the show point from the cursor's travel divided
 * by the magnification. Event 501 without the bit switches the sheet to tool 802.
 */
package tool.builder.tool;

import raldelin.geom.Vector2D;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;

import tool.builder.LayoutingSheet;

/**
 * スクロールGUIを実装したツールクラス。
 * <p>
 * ドラッグ操作によりスクロールも出来る。
 */

public class ScrollTool extends AbstractTool {
  /**
   * This holds the show point at drag start, so each drag step is computed from it rather than
   * added to the previous step.
   */
  private Vector2D sheetDragStart = new Vector2D();

  // Constructor

  public ScrollTool(LayoutingSheet ls) {
    super(ls);
  }

  // Controller

  @Override
  public boolean doProc(Event ev) {
    if (ev instanceof MouseEvent) {
      MouseEvent me = (MouseEvent)ev;
      float gmx = me.getX();
      float gmy = me.getY();
      switch (me.getID()) {
        case 501:
          if ((me.getModifiers() & 0x40) != 0) {
            startSheetDrag(gmx, gmy);
          }
          else {
            sheet.selectTool(802);
          }
          ev.consume();
          return true;
        case 502:
        case 504:
          if ((me.getModifiers() & 0x40) != 0) {
            if (sheetDrag(gmx, gmy)) {
              sheet.want_repaint();
            }
          }
          ev.consume();
          return true;
      }
    }
    return false;
  }

  // Sub-routines

  private void startSheetDrag(float mx, float my) {
    sheet.getShowPoint(sheetDragStart);
    // The cursor start goes into the fields inherited from AbstractTool, so sheetDrag relies on
    // this having run first.
    startmx = mx;
    startmy = my;
  }

  private boolean sheetDrag(float mx, float my) {
    // The offset is start minus current in screen pixels, scaled to canvas units. A cursor moving
    // from 100 to 60 at magnification 2 gives dx = 20, so the show point moves 20 units right of
    // its start.
    float dx = (startmx-mx)/sheet.getMagnification();
    float dy = (startmy-my)/sheet.getMagnification();
    sheet.setShowPoint(dx+sheetDragStart.x, dy+sheetDragStart.y);
    // This always returns true, so every drag step with bit 0x40 requests a repaint.
    return true;
  }

}
