/*
 * A modal strip of ColorButton2 swatches, each 16 pixels square on a 20-pixel pitch, in a window
 * 24 pixels high. Callers load colors with setPalette and read them back with getPalette as packed
 * RRGGBBAA ints, and an action event from any swatch marks the window changed. Enter, Escape, or
 * any modal mouse press or release ends the window.
 */
package tool;

import raldelin.kwt.Component;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Stroke;
import raldelin.kwt.Window;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.ModalMouseListener;
import raldelin.kwt.event.MouseEvent;

public class ColorWindow extends Window implements 
		    ActionListener,ModalMouseListener{
  int cnum;
  ColorButton2[] cols;
  boolean changed = false;
  /**
   * The width is 4+cnum*20; for example, 3 swatches at x 4, 24 and 44 give 64, which is 44+16 plus
   * a 4-pixel right margin.
   */
  public ColorWindow(int num,boolean showAlpha){
    this.cnum=num;
    cols = new ColorButton2[cnum];
    for(int i=0;i<cnum;i++){
      cols[i] = new ColorButton2(showAlpha);
      cols[i].setRect(4+i*20,4,16,16);
      cols[i].addActionListener(this);
      add(cols[i]);
    }
    setRect(0,0,4+cnum*20,24);
    setModal(true);
    addModalMouseListener(this);
  }

  @Override
  public boolean needsRepaint(Component buf[],int bc[]){
    return super.needsRepaint(buf,bc);
  }
  
  // 色を整数で指定。
  public void setPalette(int[]pals){
    // Only min(pals.length, cnum) entries are copied, so a short array leaves the later swatches
    // as they are and extra entries are ignored.
    for(int i=0;i<Math.min(pals.length,cnum);i++){
      cols[i].setColor(pals[i]);
    }
  }
  
  // 色を整数で得る。
  public void getPalette(int[] pals){
    for(int i=0;i<Math.min(pals.length,cnum);i++){
      // Swatches built without alpha report 255 in the low byte.
      pals[i] = cols[i].getIntColor();
    }
  }

  Stroke stroke = new Stroke(CosmicStyle.gray4,2);
  Fill backfill = CosmicStyle.gray1fill;
  
  @Override
  public void paint(KWTGraphics g){
    // 背景色を描画する。
    g.setFill(backfill);
    g.setStroke(stroke,null);
    g.fillRect(0,0,bnd.w,bnd.h,2);
    g.drawRect(0,0,bnd.w,bnd.h,2);
    super.paint(g);
  }

  @Override
  public void actionPerformed(ActionEvent e){
    // Records that at least one swatch was edited, for the caller to read after the window ends.
    changed = true;
    repaint();
  }

  @Override
  public void end(){
    super.end();
  }
  
  @Override
  protected boolean processKeyEvent(KeyEvent e){
    e.getKeyCode();
    switch(e.getID()){
    case 401: // キー押下
      pressed(e.getKeyCode());
      e.consume();
      break;
	
    case 402: // キー解放
      // Releases are consumed but trigger nothing.
      e.consume();
      break;

    default:
      break;
    }
    return super.processKeyEvent(e);
  }
  
  void pressed(int code){
    switch(code){
    case 10: // Enter
    case 27: // Escape
      end();
      break;
    default:
      break;
    }
  }

  @Override
  protected boolean processMouseEvent(MouseEvent e){
    int x = e.getX();
    int y = e.getY();
    switch(e.getID()){
    case 501: // マウス押下
      e.getModifiers();
      // A press with 84<x<193 and 5<y<114 ends the window; any other press goes on to the
      // superclass.
      if(x > 84 && x < 193){
        if(y > 5 && y < 114){
          end();
        }
      }
      break;
    default:
      break;
    }
    return super.processMouseEvent(e);
  }

  // モーダルマウスリスナの実装
  @Override
  public void mousePressedModal(MouseEvent e){
    end();
  }
  @Override
  public void mouseReleasedModal(MouseEvent e){
    end();
  }
  @Override
  public void mouseClickedModal(MouseEvent e){}
  @Override
  public void mouseWheelMovedModal(MouseEvent e){}
  @Override
  public void mouseMovedModal(MouseEvent e){
  }
  @Override
  public void mouseDraggedModal(MouseEvent e){
  }
}
