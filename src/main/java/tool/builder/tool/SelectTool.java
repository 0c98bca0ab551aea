/*
 * Handles selection editing on the sheet. Event 501 with bit 0x40 goes to isResizeProc or
 * isMoveProc when they accept the point; otherwise it starts a rubber-band region. Event 504 feeds
 * updatePointer or resizes that region, and 502 finishes the drag and selects the objects inside
 * the region. A double click can also open the panel editor, or leave container editing when it
 * lands outside the target container, which returns the edit and script panels to the canvas. The
 * region state and the dragged flag carry over between events, and epilogue clears a region left
 * open; event 501 without bit 0x40 switches to tool 802.
 */
package tool.builder.tool;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;

import tool.builder.LayoutingSheet;

/**
 * ビルダ画面上において、他のツール以外のdefaultのGUIを実装したクラス。
 * <p>
 * オブジェクトの選択に伴う拡大・縮小・移動GUIを実装する。２重クリック時
 * にビルダ画面の表示対象コンテナオブジェクトを切り替える機能もある。
 */

public class SelectTool extends AbstractTool {

  // Variables

  float startw, starth;
  /**
   * This is refreshed from every mouse event before the switch, so both the 500 and 501 branches
   * see the current count.
   */
  int clickCount = 0;
  /**
   * Any 504 event sets this, so only a release that follows a drag calls updatePointer with true.
   */
  boolean dragged = false;

  // Predicates

  boolean selectingRegion = false;

  // Accessories

  Vector2D regionStart = new Vector2D();
  Rect2D region = new Rect2D();
  /**
   * This is a scratch vector reused for canvas and then local coordinates, which is why mousex and
   * mousey are copied out before toLocal overwrites it.
   */
  private final Vector2D _vec = new Vector2D();

  // Constructor

  public SelectTool(LayoutingSheet ls) {
    super(ls);
  }

  // Controller

  /**
   * ツールクリーンアップ。
   */
  @Override
  public void epilogue() {
    // Removing the region from the canvas keeps a rubber band from staying drawn when the tool
    // changes in the middle of a drag.
    if (selectingRegion) {
      sheet.canvas.setRegion(null);
      sheet.want_repaint();
      selectingRegion = false;
    }
    super.epilogue();
  }

  @Override
  public boolean doProc(Event ev) {
    if (ev instanceof MouseEvent) {
      MouseEvent me = (MouseEvent)ev;
      // start point.
      float gmx = me.getX();
      float gmy = me.getY();
      sheet.getCanvasLocation(gmx, gmy, _vec);
      float mousex = _vec.x;
      float mousey = _vec.y;
      clickCount = me.getClickCount();
      switch (me.getID()) {
        case 500:
          if (clickCount >= 2) {
            // A double click that isMoveProc accepts opens the panel editor and points both the
            // edit and script panels at the sheet's target.
            if (sheet.selected.isMoveProc(mousex, mousey)) {
              sheet.selected.keepEditPanelMethods();
              sheet.selected.editPanel();
              sheet.selected.setEditPanelTarget(sheet.target);
              sheet.selected.setKWTScriptPanelTarget(sheet.target);
              sheet.selected.updateEditPanel();
              sheet.selected.updateKWTScriptPanel();
            }
            else if (sheet.target != sheet.canvas) {
              //Changeable state.
              sheet.toLocal(sheet.target, mousex, mousey, _vec);
              // Inside means 0 <= x < w and 0 <= y < h in the container's frame, so with w = 100 a
              // local x of 100 is outside. Outside ends container editing, resets action to 0 and
              // retargets both panels to the canvas.
              if (_vec.x < 0 || _vec.y < 0 || _vec.x >= ((Container)sheet.target).bnd.w
                  || _vec.y >= ((Container)sheet.target).bnd.h) {
                sheet.selected.keepEditPanelMethods();
                sheet.selected.doneContEdit();
                sheet.selected.action = 0;
                sheet.selected.setEditPanelTarget(sheet.canvas);
                sheet.selected.setKWTScriptPanelTarget(sheet.canvas);
                sheet.selected.updateEditPanel();
                sheet.selected.updateKWTScriptPanel();
              }
            }
          }
          ev.consume();
          return true;
        case 504:
          if ((me.getModifiers() & 0x40) != 0) {
            // Passing false marks an intermediate step; when it reports a change, the selection is
            // flagged as dragging.
            if (sheet.selected.updatePointer(mousex, mousey, false)) {
              sheet.want_repaint();
              sheet.selected.setDragging(true);
            }
            else {
              if (selectingRegion) {
                // The region is normalized so its width and height are never negative: a start of
                // (50,40) and a cursor at (20,70) give x 20, y 40, w 30, h 30.
                float x = Math.min(regionStart.x, mousex);
                float y = Math.min(regionStart.y, mousey);
                float w = Math.abs(mousex - regionStart.x);
                float h = Math.abs(mousey - regionStart.y);
                region.set(x, y, w, h);
                sheet.want_repaint();
              }
            }
          }
          ev.consume();
          dragged = true;
          return true;
        case 502:
          if (dragged) {
            // release drag
            if (sheet.selected.updatePointer(mousex, mousey, true)) {
              //Completed.
              sheet.want_repaint();
            }
            sheet.selected.setDragging(false);
          }
          ev.consume();
          dragged = false;
          // The region is rebuilt from the release point, so the selection uses the final cursor
          // position.
          if (selectingRegion) {
            float x = Math.min(regionStart.x, mousex);
            float y = Math.min(regionStart.y, mousey);
            float w = Math.abs(mousex - regionStart.x);
            float h = Math.abs(mousey - regionStart.y);
            region.set(x, y, w, h);
            sheet.selected.selectObjectRegion(region);
            sheet.canvas.setRegion(null);
            sheet.want_repaint();
            selectingRegion = false;
          }
          return true;
        case 501:
          dragged = false;
          if ((me.getModifiers() & 0x40) != 0) {
            if (sheet.selected.isResizeProc(mousex, mousey)) {
            }
            else if (sheet.selected.isMoveProc(mousex, mousey)) {
              sheet.want_repaint();
            }
            else if (sheet.target != sheet.canvas && clickCount >= 2) {
              //コンテナ上をクリックした場合、(コンテナ上以外がクリックされた場合はキャン
              //バスをターゲットとする)、
              //コンテナ座標系に変換した座標を計算して配置オブジェクトの表示を移る。
              sheet.toLocal(sheet.target, mousex, mousey, _vec);
              if (_vec.x < 0 || _vec.y < 0 || _vec.x >= ((Container)sheet.target).bnd.w
                  || _vec.y >= ((Container)sheet.target).bnd.h) {
                //コンテナ外
                sheet.selected.keepEditPanelMethods();
                sheet.selected.doneContEdit();
                sheet.selected.action = 0;
                sheet.selected.setEditPanelTarget(sheet.canvas);
                sheet.selected.setKWTScriptPanelTarget(sheet.canvas);
                sheet.selected.updateEditPanel();
                sheet.selected.updateKWTScriptPanel();
              }
            }
            else {
              // select region. using regionStart and region.
              selectingRegion = true;
              // Both the start and the zero-size region are set before the canvas receives the
              // region, so the first repaint draws nothing stale.
              regionStart.set(mousex, mousey);
              region.set(mousex,mousey, 0, 0);
              sheet.canvas.setRegion(region);
              sheet.selected.contentsUpdated();
              sheet.want_repaint();
            }
          }
          else {
            sheet.selectTool(802);
          }
          ev.consume();
          return true;
        // Every other ID is consumed too, so this tool absorbs all mouse events while active.
        default:
          ev.consume();
          return true;
      }
    }
    return false;
  }

  @Override
  public void setShiftPressed(boolean pressed) {
    super.setShiftPressed(pressed);
    // The shift state goes both to the sheet flag and to the selection.
    sheet.selected.shiftPressed(pressed);
  }

}
