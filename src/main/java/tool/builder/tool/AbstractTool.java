/*
 * Base for tools that share one LayoutingSheet. It holds the sheet reference and a start point
 * that subclasses fill in, and its epilogue clears the dirty marker. By default it declines every
 * event, and it stores the shift flag on the sheet rather than on the tool.
 */
package tool.builder.tool;

import raldelin.kwt.event.Event;

import tool.builder.LayoutingSheet;

/**
 * 操作ツール基底抽象クラス。
 * <p>
 * 各ツールクラス定義時に必要な機能を大まかにグルーピングする。
 */

public abstract class AbstractTool implements Tool {

  // Points

  protected final LayoutingSheet sheet;
  protected float startmx, startmy;

  // Variables

  protected Object dirty = null;

  // Constructor

  AbstractTool(LayoutingSheet ls) {
    sheet = ls;
  }

  /**
   * ツールクリーンアップ。
   */
  @Override
  public void epilogue() {
    if (dirty != null) {
      dirty = null;
    }
  }

  // Controller

  @Override
  public boolean doProc(Event ev) {
    return false;
  }

  // Events

  @Override
  public void setShiftPressed(boolean pressed) {
    sheet.shift = pressed;
  }
  @Override
  public boolean isShiftPressed() {
    return sheet.shift;
  }

}
