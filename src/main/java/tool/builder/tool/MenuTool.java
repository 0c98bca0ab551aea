/*
 * Shows context popup menus for the layout editor and runs the chosen command on the sheet's
 * selection, the target container or the envelope builder. Event 501 cancels: it resets the tool
 * and switches the sheet to tool 801. Event 502 with bit 0x80 asks the selection which object lies
 * at the canvas point and builds a menu by its kind. The kinds are: nothing there, a Figure (its
 * subtype decides the entries), a Component (panels get more entries), or any other object
 * (envelope menus chosen by how many items are selected). Every path then returns the sheet to
 * tool 801, except the text-editing command.
 */
package tool.builder.tool;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.SimplePopupMenu;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ui.ColorSelectMenu;

/**
 * 編集メニューGUIを実装したツールクラス。
 * <p>
 * コンテナやドロー部品の階層構造を操作するメニューを実装する。
 */

public class MenuTool extends AbstractTool {

  // Defaults

  static KWTColor[] colorlist = {
  CosmicStyle.yellow, CosmicStyle.dyellow, CosmicStyle.orange, CosmicStyle.red,
  CosmicStyle.dred, CosmicStyle.green, CosmicStyle.dgreen, CosmicStyle.blue,
  CosmicStyle.dblue, CosmicStyle.black, CosmicStyle.gray0, CosmicStyle.gray1,
  CosmicStyle.gray2, CosmicStyle.gray3, CosmicStyle.gray4, CosmicStyle.gray5,
  CosmicStyle.white,
  };

  // Points

  SimplePopupMenu popupMenu;

  // Variables

  boolean none = true;

  // Constructor

  public MenuTool(LayoutingSheet ls) {
    super(ls);
  }

  // Controller

  /**
   * ツールクリーンアップ。
   */
  @Override
  public void epilogue() {
    none = true;
    super.epilogue();
  }

  @Override
  public boolean doProc(Event ev) {
    if (!(ev instanceof MouseEvent)) {
      return false;
    }
    MouseEvent me = (MouseEvent)ev;
    // The raw event coordinates place the popup menus, while mx and my below are canvas
    // coordinates used for the hit test.
    float mousex = me.getX();
    float mousey = me.getY();
    Vector2D loc = sheet.getCanvasLocation(me.getX(), me.getY(), new Vector2D());
    float mx = loc.x;
    float my = loc.y;
    switch (me.getID()) {
      case 501:
        //キャンセル
        epilogue();
        // This is the same tool the 502 branch switches to after a menu.
        sheet.selectTool(801);
        System.out.println("canceled: ");
        break;
      case 502:
        if ((me.getModifiers() & 0x80) != 0) {
          Object ob = sheet.selected.selectObjectAt(mx, my);
          System.out.println("Object: "+ob);
          // With nothing under the point, the menu acts on sheet.target, which is either a
          // container being edited or the canvas itself.
          if (ob == null) {
            // Inside a container, the menu offers "EditPanel Done"; on the canvas it offers
            // "SetBoundRect" instead.
            if (sheet.target != sheet.canvas) {
              popupMenu = new SimplePopupMenu(sheet, mousex, mousey,
                  new String[] { "EditMethod", "SetEnvelope", "MoveTo Library", "EditPanel Done"});
            }
            else {
              popupMenu = new SimplePopupMenu(sheet, mousex, mousey,
                  new String[] {
                    "EditMethod", "SetEnvelope", "SetBoundRect", "MoveTo Library"
                  });
            }
            // Only an exact match with one of the listed labels runs an action; anything else
            // falls through to the tool switch at the end.
            String cmd = popupMenu.choice();
            if (cmd.equals("EditMethod")) {
              sheet.editMethod(sheet.target);
            }
            else if (cmd.equals("EditPanel Done")) {
              sheet.selected.doneContEdit();
            }
            else if (cmd.equals("SetEnvelope")) {
              sheet.env.setEnvelope(sheet.target);
            }
            else if (cmd.equals("SetBoundRect")) {
              sheet.selected.setBoundRect();
            }
            else if (cmd.equals("MoveTo Library")) {
              // A container target is moved to the library on its own, while the canvas is moved
              // together with sheet.constructFrame.
              if (sheet.canvas != sheet.target) {
                sheet.selected.movePanelToLib(sheet.target);
              }
              else {
                sheet.selected.movePanelToLib(sheet.canvas, sheet.constructFrame);
              }
            }
          }
          else if (ob instanceof Figure) {
            // A TextFigure gets text and colour entries, a DrawingFigure gets a library move, and
            // any other Figure gets only stacking and removal.
            if (ob instanceof TextFigure) {
              popupMenu = new SimplePopupMenu(sheet, mousex, mousey,
                    new String[] { "EditText", "SetColor", "Upper", "Lower", "Remove"});
            }
            else if (ob instanceof DrawingFigure) {
              popupMenu = new SimplePopupMenu(sheet, mousex, mousey,
                    new String[] { "Upper", "Lower", "Remove", "MoveTo Library" });
            }
            else {
              popupMenu = new SimplePopupMenu(sheet, mousex, mousey,
                    new String[] { "Upper", "Lower", "Remove" });
            }
            String cmd = popupMenu.choice();
            // These are separate if tests on the same string, so at most one of them matches.
            if (cmd.equals("Upper")) {
              sheet.selected.toUpper();
              sheet.want_repaint();
            }
            if (cmd.equals("Lower")) {
              sheet.selected.toLower();
              sheet.want_repaint();
            }
            if (cmd.equals("Remove")) {
              sheet.selected.remove();
              sheet.want_repaint();
            }
            // The break skips the selectTool call below. The cast assumes sheet.textTool holds a
            // TextTool, and the cast of ob assumes only TextFigure menus list this entry.
            if (cmd.equals("EditText")) {
              ((TextTool)sheet.textTool).editTextFigure((TextFigure)ob);
              // keep the text tool active instead of returning to the select tool
              break;
            }
            else if (cmd.equals("SetColor")) {
              // The colour menu is placed at the event point shifted by sheet.pl, unlike the popup
              // menus, which use the event point directly.
              ColorSelectMenu cmenu = new ColorSelectMenu(sheet,
                mousex+sheet.pl.x, mousey+sheet.pl.y,colorlist);
              Object kolor = cmenu.choice();
              // A null or non-colour choice leaves the colour as it was, but the state is still
              // saved and the selection cleared.
              if (kolor != null && kolor instanceof KWTColor) {
                ((TextFigure)ob).setColor((KWTColor)kolor);
              }
              sheet.selected.saveCurrState();
              sheet.selected.deselect();
              sheet.want_repaint();
            }
            if (cmd.equals("MoveTo Library")) {
              sheet.selected.moveToLib(ob);
            }
          }
          else if (ob instanceof Component) {
            // Panels get editing, envelope, method and library entries; other components get only
            // stacking and removal.
            if (sheet.selected.isPanel((Component)ob)) {
              popupMenu = new SimplePopupMenu(sheet, mousex, mousey,
                      new String[] { "Upper", "Lower", "Edit Panel", "SetEnvelope", "Remove", "EditMethod", "MoveTo Library" });
            }
            else {
              popupMenu = new SimplePopupMenu(sheet, mousex, mousey,
                      new String[] { "Upper", "Lower", "Remove" });
            }
            String cmd = popupMenu.choice();
            if (cmd.equals("Upper")) {
              sheet.selected.toUpper();
              sheet.want_repaint();
            }
            if (cmd.equals("Lower")) {
              sheet.selected.toLower();
              sheet.want_repaint();
            }
            // Only Upper and Lower request a repaint here; the commands in this chain do not.
            if (cmd.equals("Edit Panel")) {
              sheet.selected.editPanel();
            }
            else if (cmd.equals("Remove")) {
              sheet.selected.remove();
            }
            else if (cmd.equals("EditMethod")) {
              sheet.editMethod((Component)ob);
            }
            else if (cmd.equals("MoveTo Library")) {
              sheet.selected.moveToLib((Container)ob);
            }
            else if (cmd.equals("SetEnvelope")) {
              sheet.env.setEnvelope((Component)ob);
            }

          }
          else {
            // With more than one item selected, the menu wraps the selection in an envelope of the
            // chosen kind. With exactly one item, a panel gets a different list. With none
            // selected, no menu appears and only the tool switch runs.
            if (sheet.selected.getSelectedCount() > 1) {
              popupMenu = new SimplePopupMenu(sheet, mousex, mousey,
                          new String[] { "ボタン", "コンテナ", "チェックボックス" });
              String cmd = popupMenu.choice();
              if (cmd.equals("ボタン")) {
                sheet.env.setEnvelopeCustomButton();
              }
              else if (cmd.equals("コンテナ")) {
                sheet.env.setEnvelopeContainer();
              }
              else if (cmd.equals("チェックボックス")) {
                sheet.env.setEnvelopeCustomCheckbox();
              }
            }
            else if (sheet.selected.getSelectedCount() == 1) {
              Object obj = sheet.selected.getSelected();
              // A single selected panel offers a library move and SetEnvelope in place of the
              // container entry.
              if (obj != null && obj instanceof Component && sheet.selected.isPanel((Component)obj)) {
                popupMenu = new SimplePopupMenu(sheet, mousex, mousey,
                        new String[] { "ボタン", "チェックボックス", "ストレッチイメージ", "MoveTo Library", "SetEnvelope" });
              }
              else {
                popupMenu = new SimplePopupMenu(sheet, mousex, mousey,
                        new String[] { "ボタン", "コンテナ", "チェックボックス", "ストレッチイメージ" });
              }
              String cmd = popupMenu.choice();
              if (cmd.equals("ボタン")) {
                sheet.env.setEnvelopeCustomButton();
              }
              else if (cmd.equals("コンテナ")) {
                sheet.env.setEnvelopeContainer();
              }
              else if (cmd.equals("チェックボックス")) {
                sheet.env.setEnvelopeCustomCheckbox();
              }
              else if (cmd.equals("ストレッチイメージ")) {
                sheet.env.setEnvelopeStretchyImageFigure();
              }
              else if (cmd.equals("MoveTo Library")) {
                sheet.selected.moveToLib((Container)obj);
              }
              else if (cmd.equals("SetEnvelope")) {
                sheet.env.setEnvelope((Component)obj);
              }
            }
          }
          // This is reached after every menu path except EditText, and also when the chosen label
          // matched nothing.
          sheet.selectTool(801);
        }
        break;
    }
    // Every mouse event is consumed, including a 502 without bit 0x80 and IDs the switch ignores.
    ev.consume();
    return true;
  }

}
