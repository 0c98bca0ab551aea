/*
 * A floating window that holds one swappable content component and a close button, and can be
 * moved by its title strip or resized from its bottom-right corner. A mouse press classifies the
 * hit point with getPlaceType and stores it in dragplace. Later drag events then shift the
 * position or grow the bounds, and resizing calls updateLayout, which fits content into
 * getContentRegion and pins the close button near the top-right. Clicking the button reaches
 * actionPerformed, which ends the window.
 */
package tool;

import raldelin.geom.Rect2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

//浮动窗口
public class FloatWindow extends Window
{
  public static final int PLACE_NONE=0;
  public static final int PLACE_TITLE=1;
  public static final int PLACE_L=2;
  public static final int PLACE_R=3;
  public static final int PLACE_U=4;
  public static final int PLACE_B=5;
  public static final int PLACE_LU=6;
  public static final int PLACE_RU=7;
  public static final int PLACE_LB=8;
  public static final int PLACE_RB=9;

  Container.ComponentEntry content;//包含的要显示的组件
  Component close;//关闭按钮
  int dragplace;//拖动的位置类型
  Rect2D contentRect=new Rect2D();//位置缓冲
  float oldx,oldy;//用于鼠标拖动

  public FloatWindow()
  {
    // The slot starts empty so setContent can later swap a component in; until then
    // updateContentRegion does nothing.
    content=add(null);//初始化空的content组件
    content.setName("W");//内部名W
    close=createCloseButton();
    add(close);//创建关闭按钮
    // The window listens to its own button, so the click arrives in actionPerformed.
    close.addActionListener(this);
  }

  public void setContent(Component c)
  {
    content.changeComponent(c);
    updateContentRegion();
  }

  //重设布局
  public void updateLayout()
  {
    updateContentRegion();
    // The button sits 32 units from the right edge, e.g. width 200 puts its 24×18 box at x=168.
    close.setRect(bnd.w-32,5,24,18);
  }

  public void setFocused(boolean b)
  {
    super.setFocused(b);
    repaint();
  }

  //重绘覆盖
  public void paint(KWTGraphics g)
  {
    // Focused windows first draw a wider blended backdrop, then an opaque body; unfocused windows
    // draw one translucent body.
    if(containsFocused())
    {
      g.kglSetEnable(3042,true);//GL_BLEND
      g.kglSetBlend(1);
      g.setFill(0x90);
      g.fillRect(-8,8,bnd.w+16,bnd.h+16,8);

      g.kglSetEnable(3042,false);
      g.setFill(0x334455ff);
      g.fillRect(0,0,bnd.w,bnd.h,2);
    }
    else
    {
      g.kglSetEnable(3042,true);
      g.kglSetBlend(1);
      g.setFill(0x445566c0);
      g.fillRect(0,0,bnd.w,bnd.h,2);

      g.kglSetEnable(3042,false);
    }

    super.paint(g);
  }

  //重设组件内含组件位置
  void updateContentRegion()
  {
    Component c=content.getComponent();
    if(c==null)return;
    Rect2D r=getContentRegion(bnd.w,bnd.h,contentRect);
    c.setRect(r.x,r.y,r.w,r.h);
  }

  protected boolean processMouseEvent(MouseEvent e)
  {
    synchronized(KWTManager.PAINT_LOCK)
    {
      switch(e.getID())
      {
        case 501://按下
        {
          // The place chosen on press governs every following drag event until the next press.
          dragplace=getPlaceType(bnd.w,bnd.h,e.getX(),e.getY());
          oldx=e.getX();
          oldy=e.getY();
          requestFocus();
          break;
        }
        case 504://拖动
        {
          // The deltas are measured from the previous event, not from the press point.
          float dx=e.getX()-oldx,dy=e.getY()-oldy;
          oldx=e.getX();//更新鼠标本帧位置
          oldy=e.getY();

          switch(dragplace)
          {
            case PLACE_NONE:{break;}
            case PLACE_RB:
            {
              // E.g. dx=5, dy=-3 widens the window by 5 and shortens it by 3.
              bnd.w+=dx;
              bnd.h+=dy;
              updateMatrix();
              updateLayout();
              break;
            }
            case PLACE_TITLE:
            {
              p.x+=dx;
              p.y+=dy;
              updateMatrix();

              //窗体已移动,鼠标相对坐标随之偏移
              oldx-=dx;
              oldy-=dy;
              break;
            }
          }
          break;
        }
      }
      // Every event ID is consumed while the lock is held, then still passed to the superclass.
      e.consume();
    }
    return super.processMouseEvent(e);
  }

  //事件处理
  public void actionPerformed(ActionEvent e)
  {
    Object src=e.getSource();
    if(src==close)
    {
      end();
    }
  }

  //调整大小
  public Rect2D fitSize(Rect2D io)
  {
    return io;
  }

  //内容区域
  public Rect2D getContentRegion(float bndw,float bndh,Rect2D out)
  {
    // E.g. a 200×150 window gives content at (4,24) sized 192×122: 4-unit borders and a 24-unit
    // title strip.
    return out.set(4,24,bndw-8,bndh-28);
  }

  public int getPlaceType(float bndw,float bndh,float x,float y)
  {
    // E.g. with w=200, h=150, (100,10) is the title, (198,145) is the corner, and (198,50) is
    // NONE.
    if(x>=4&&x<bndw-4&&y>=4&&y<24)return PLACE_TITLE;
    if(x>=bndw-4)
    {
      if(y>=bndh-10)return PLACE_RB;
      return PLACE_NONE;
    }
    if(y>=bndh-4)
    {
      if(x>=bndw-10)return PLACE_RB;
      return PLACE_NONE;
    }
    return PLACE_NONE;
  }

  public Component createCloseButton()
  {
    return new BasicButton("X");
  }
}
