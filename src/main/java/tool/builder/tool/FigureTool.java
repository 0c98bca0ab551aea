/*
 * Turns mouse events into figure-drawing steps. Each event position is converted to canvas
 * coordinates, and then into the target container's local coordinates when a container other than
 * the canvas is being edited. The result goes to the current FigureObject: while it is empty, the
 * first event with ID 501 and modifier bit 0x40 starts it through prepare; after that it receives
 * clicks, drags and releases. The epilogue cleans the object so the tool's next use starts empty
 * again.
 */
package tool.builder.tool;

import raldelin.geom.Vector2D;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;

import tool.builder.LayoutingSheet;
import tool.builder.figobj.FigureObject;

/**
 * 二次元図形作成用ＧＵＩを実装したツールクラス。
 * @see TextTool
 * @see tool.builder.figobj.FigureObject
 */

public class FigureTool extends AbstractTool {

  // Points

  FigureObject figureObject;

  // Variables

  private final Vector2D _vec = new Vector2D();

  // Constructor

  public FigureTool(LayoutingSheet ls) {
    super(ls);
    figureObject = new FigureObject(ls);
    // Cleaning at construction makes empty() hold, so the first qualifying event goes to prepare
    // rather than leftButtonClicked.
    figureObject.clean();
  }

  /**
   * ツールクリーンアップ。
   */
  @Override
  public void epilogue() {
    figureObject.clean();
    super.epilogue();
  }

  // Event

  @Override
  public void setShiftPressed(boolean pressed) {
    super.setShiftPressed(pressed);
    figureObject.shiftpressed(pressed);
  }

  // Controller

  @Override
  public boolean doProc(Event ev) {
    if (!(ev instanceof MouseEvent)) {
      return false;
    }
    MouseEvent me = (MouseEvent)ev;
    Vector2D loc = sheet.getCanvasLocation(me.getX(), me.getY(), new Vector2D());
    float mousex = loc.x;
    float mousey = loc.y;
    // Figures inside a container are built in that container's coordinates, so the canvas point is
    // converted through toLocal into the reused _vec.
    if (sheet.target != sheet.canvas) {
      //local
      sheet.toLocal(sheet.target, mousex, mousey, _vec);
      mousex = _vec.x;
      mousey = _vec.y;
    }
    switch (me.getID()) {
      case 501:
        if ((me.getModifiers() & 0x40) != 0) {
          if (figureObject.empty()) {
            // prepare returns the object to use from now on, so the field is replaced; the sheet's
            // mode is passed in along with the point.
            figureObject = figureObject.prepare(sheet.getMode(), mousex, mousey);
          }
          else {
            figureObject.leftButtonClicked(mousex, mousey);
          }
          // The selection is cleared on each such event, whether it starts a figure or adds to
          // one.
          sheet.selected.deselect();
          sheet.want_repaint();
        }
        else {
          // An event 501 without bit 0x40 reaches the figure only once a figure has been started.
          if (!figureObject.empty()) {
            figureObject.rightButtonClicked(mousex, mousey);
            sheet.want_repaint();
          }
        }
        break;
      case 504:
        if ((me.getModifiers() & 0x40) != 0) {
          if (!figureObject.empty()) {
            figureObject.dragged(mousex, mousey);
            sheet.want_repaint();
          }
        }
        break;
      case 502:
        if (!figureObject.empty()) {
          figureObject.released(mousex, mousey);
          sheet.want_repaint();
        }
        break;
    }
    // Every MouseEvent is consumed and reported as handled, including IDs not listed in the
    // switch; non-mouse events return false above.
    ev.consume();
    return true;
  }

}
