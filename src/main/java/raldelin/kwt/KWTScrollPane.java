/*
 * Shows one content component through a viewport edged by a vertical and a horizontal Scrollbar
 * child. Each frame, updateFrame moves the content to the negated scroll values. updateLayout
 * places the bars along the right and bottom edges inside the border and then calls updateValues.
 * updateValues recomputes the viewport size (vpw, vph), resizes the content to its preferred size
 * and pushes range, visible amount and value into the bars. Both bars must exist before either
 * method runs; finishContainerData creates any missing one. Dragging near the top or bottom edge
 * sets auto-scroll flags, and updateFrame acts on them for ArrayPanel content.
 */
package raldelin.kwt;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLConstants;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.MouseEvent;

public class KWTScrollPane extends Container
	implements 
	  GLConstants
{
  /**
   * Parameter ids handled by setParam and getParam; any other id falls through to the superclass.
   */
  public static final int PARAM_VSCROLL=13,
                          PARAM_HSCROLL=14,
                          PARAM_VARBOUNDS=15,
                          PARAM_FILL=22,
                          PARAM_AUTO_DISAPPEAR=27;

  protected Scrollbar vbar, hbar;
  protected boolean showvbar, showhbar;
  /**
   * The bar settings that were asked for; showvbar and showhbar are what is currently shown, and
   * revalidate may hide a bar without touching these, so the bar comes back when the content grows
   * again.
   */
  private boolean vscroll,hscroll;
  private boolean autoDisappear=true;

  /**
   * vpw and vph are rewritten by every updateValues call; prevh and prevv let updateFrame skip
   * moving the content while the bar values are unchanged.
   */
  float vpw,vph,prevh,prevv,bordersize;//ビューポートの幅・高さ、前回のスクロール位置、枠の太さ
  Component content=null;
  
  private boolean autoup=false;
  private boolean autodown=false;
  /**
   * Set by setContent and finishContainerData; it guards the ArrayPanel casts in mouseWheelMoved
   * and updateAutoScroll.
   */
  private boolean isArraypanel = false;

  /**
   * Appended after the superclass descriptors by getParamDescList.
   */
  private static final ParamDesc[] paramDescs=new ParamDesc[]
	{
    new ParamDesc("VSCROLL", PARAM_VSCROLL,
                  3, true, true),
    new ParamDesc("HSCROLL", PARAM_HSCROLL,
                  3, true, true),
    new ParamDesc("FILL", PARAM_FILL,
                  10, true, true),
    new ParamDesc("AUTO_DISAPPEAR", PARAM_AUTO_DISAPPEAR,
                  3, true, true),
    new ParamDesc("VAR BOUNDS", PARAM_VARBOUNDS,
                  8, false, true)
  };

  Fill backfill;

  /**
   * Shared by every pane and used by the static drawBack overloads.
   */
  static Stroke ostroke,istroke;

  static
	{
	  ostroke=new Stroke(2,new KWTColor(85,85,85,80),1.0f,3.9250002f);
	  istroke=new Stroke(CosmicStyle.border,1.0f);
	}

  public KWTScrollPane()
	{
	  this(true,true);
	}

  /**
   * The bars are not created here, so vbar and hbar stay null until both are added or
   * finishContainerData runs, and anything calling updateLayout before that will dereference null.
   */
  public KWTScrollPane(boolean v,boolean h)
	{
	  super();
	  addAdjustmentListener(this);
      //マウスのリスナー
      addMouseListener(this);

	  bordersize=getBorderSize();
	  backfill=null;
	  vscroll=showvbar=v;
	  hscroll=showhbar=h;
	}

  /**
   * buf must have room for the superclass entries plus these five; the return value is the total
   * count.
   */
  public int getParamDescList(ParamDesc[] buf)
	{
	  int c=super.getParamDescList(buf);
	  for (int i=0;i<paramDescs.length;++i)
		buf[c++]=paramDescs[i];
	  return c;
	}

  public void setParam(int id,Object o)
	{
	  // A null value is ignored outright, so PARAM_FILL cannot clear the fill through this path,
	  // while setBackFill(null) can.
	  if (o==null) return;
	  switch (id)
		{
		case PARAM_VSCROLL:
          vscroll=showvbar=((boolean[])o)[0];
          updateLayout();
		  break;
		case PARAM_HSCROLL:
          hscroll=showhbar=((boolean[])o)[0];
          updateLayout();
		  break;
		case PARAM_VARBOUNDS:
		  {
			Rect2D bounds=(Rect2D)o;
			// The bounds origin is negated into a pivot, so bounds x=-10, y=-5 give pivot (10,5)
			// and position (p.x-10, p.y-5).
			float pivx=-bounds.x;
			float pivy=-bounds.y;
			setRect(p.x-pivx,p.y-pivy,bounds.w,bounds.h,pivx,pivy);
		  }
		  break;
		case PARAM_FILL:
		  setFill((Fill)o);
		  break;
		case PARAM_AUTO_DISAPPEAR:
		  autoDisappear=((boolean[])o)[0];
		  revalidate();
		  break;
		default:
		  super.setParam(id,o);
		}
	}

  public Object getParam(int id)
	{
	  switch (id)
		{
		case PARAM_VSCROLL:
		  return new boolean[] {vscroll};
		case PARAM_HSCROLL:
		  return new boolean[] {hscroll};
		case PARAM_VARBOUNDS:
		  return bnd;
		case PARAM_FILL:
		  return getFill();
		case PARAM_AUTO_DISAPPEAR:
		  return new boolean[] {autoDisappear};
		}
	  return super.getParam(id);
	}

  private Fill getFill()
	{
	  return backfill;
	}

  /**
   * Calls set on its own Fill instance instead of keeping the caller's object, unlike setBackFill,
   * which stores the reference as given.
   */
  private void setFill(Fill fill)
	{
	  if (fill==null)
		backfill=null;
	  else
		{
		  if (backfill==null)
			backfill=new Fill();
		  backfill.set(fill);
		}
	}
  
  /**
   * スクロールバー以外の最後の子要素(中身)を一番下の層へ移し、
   * レイアウトを更新する。
   */
  private void arrangeLayout()
	{
	  ComponentEntry contentEntry=null;
      int pos=0;
	  //パネルの子要素の数
	  int cnt=getEntryCount();
	  for (int i = 0; i < cnt; i++)
		{
          //子要素
		  Entry e=entryAt(i);
          //子要素がコンポーネントの場合
		  if (e instanceof ComponentEntry)
			{
              //子要素の中身
			  Component c=(Component)e.obj;
              //子要素がスクロールバーでない場合
			  if (!(c instanceof Scrollbar))
				{
				  contentEntry=(ComponentEntry)e;
				  pos=i;
				}
			}
		}
	  // With no content child, pos stays 0 and this loop never touches the null contentEntry.
	  for (int i=0;i<pos;++i)
		toLower(contentEntry);
	  updateLayout();
	}

  /**
   * Orientation 0 is the vertical bar. A new bar replaces any bar of the same orientation, and any
   * other component replaces the current content through setContent.
   */
  public ComponentEntry add(Component c)
	{
	  if (c instanceof Scrollbar)//スクロールバーの場合だけ
		{
		  Scrollbar bar=(Scrollbar)c;
		  ComponentEntry e;//追加したスクロールバーのEntry
		  if (bar.getOrientation()==0)
			{
			  if (vbar!=null)
				super.remove(vbar);
			  vbar=bar;
			  e=super.add(vbar);
			}
		  else
			{
			  if (hbar!=null)
				super.remove(hbar);
			  hbar=bar;
			  e=super.add(hbar);
			}
		  // updateLayout reads both bars, so a new or cleared pane is laid out once its second bar
		  // is added.
		  if (vbar!=null && hbar!=null)
			updateLayout();
		  bar.updateLayout();
		  return e;
		}
	  return setContent(c);
	}


  /**
   * 図形は追加せず、新しいFigureEntryだけを作って返す
   */
  public FigureEntry addFigure(Figure fig)
	{
	  FigureEntry e=new FigureEntry();
	  e.changeContainerChild(fig);
	  return e;
	}
  
  /**
   * Removing a bar immediately adds a fresh one of the same orientation, so both bars stay
   * non-null for updateLayout.
   */
  public void remove(Updatable o)
	{
	  super.remove(o);
	  if (o instanceof Scrollbar)
		{
		  Scrollbar bar=(Scrollbar)o;
		  if (bar.getOrientation()==0)
			{
			  vbar=createScrollBar(0);
			  super.add(vbar);
			}
		  else
			{
			  hbar=createScrollBar(1);
			  super.add(hbar);
			}
		}
	  else if (o==content)
		content=null;
	  updateLayout();
	}
  
  /**
   * Leaves both bars null, so both must be added again before anything lays the pane out.
   */
  public void clear()
	{
	  super.clear();
	  vbar=hbar=null;
	  content=null;
	}
  
  /**
   * Needs both bars to be non-null. It strips the place parameters from the bars' and content's
   * motions before the superclass extracts the data, and records this class for rebuilding.
   */
  public ContainerData extractContainerData()
	{
	  Motion.removePlaceParam(vbar.getEntry().motion);
	  Motion.removePlaceParam(hbar.getEntry().motion);
	  if (content!=null)
		Motion.removePlaceParam(content.getEntry().motion);
	  ContainerData cd=super.extractContainerData();
	  cd.setBuildClsName(getClass().getName());
	  return cd;
	}
  
  /**
   * When rebuilding from data, the last non-Scrollbar child becomes the content, and each
   * ArrayPanel seen gets this pane as a mouse listener. Missing bars are created, the content is
   * wired to the bars as their Scrollable, and the content is pushed to the bottom layer.
   */
  protected void finishContainerData()
	{
	  int cnt=getComponentCount();
	  for (int i=0;i<cnt;++i)
		{
		  Component c=componentAt(i);
		  if (c instanceof Scrollbar)
			{
			  Scrollbar bar=(Scrollbar)c;
			  if (bar.getOrientation()==0)
				vbar=bar;
			  else
				hbar=bar;
			}
		  else
          {
			content=c;
            if(c instanceof ArrayPanel)
            {
              isArraypanel = true;
              content.addMouseListener(this);
            }
            else
            {
              isArraypanel = false;
            }
          }
		}
	  // Ensure both scroll bars exist
	  if (vbar==null)
		{
		  vbar=createScrollBar(0);
		  super.add(vbar);
		}
	  if (hbar==null)
		{
		  hbar=createScrollBar(1);
		  super.add(hbar);
		}
	  updateScrollable(content);
	  arrangeLayout();
	}
  
  public void setBackFill(Fill f)
  {
    backfill = f;
    repaint();
  }
  
  protected void drawBack(KWTGraphics g)
	{
	  // Draws nothing when the pane is under 4 by 4 or the fill type is 0; otherwise the
	  // background is inset by one unit.
	  if (bnd.h>=4.0f && bnd.w>=4.0f
		  && backfill!=null && backfill.getType()!=0)
	  {
		drawBack(1,1,bnd.w-1,bnd.h-1,backfill,g);
	  }
	}
  
  public static void drawBack(float x, float y, float w, float h,
                              KWTGraphics g)
	{
	  drawBack(x,y,w,h,CosmicStyle.gray0fill,g);
	}
  
  public static void drawBack(float x, float y, float w, float h, Fill fill,
                              KWTGraphics g)
	{
	  g.setFill(fill);
	  g.fillRect(x,y,w,h,2.0f);
	  g.setStroke(istroke,ostroke);
	  g.drawRect(x,y,w,h,2.0f);
	}
  
  /**
   * Builds the bar from the library's "BasicScrollbar" UI class; on any exception the trace is
   * printed and a RuntimeException without a cause is thrown.
   */
  protected Scrollbar createScrollBar(int orient)
	{
	  try 
		{
		  Library lib=KWTManager.getLibrary();
		  Library.UIClass ui=lib.getUI("BasicScrollbar");
		  Scrollbar sc=(Scrollbar)ui.createComponent();
		  sc.setOrientation(orient);
		  return sc;
		}
	  catch (Exception e)
		{
		  e.printStackTrace();
		}
	  throw new RuntimeException("Can not create BasicScrollbar "+orient);
	}
  
  protected int getBorderSize()
	{
	  return 1;
	}
  
  /**
   * Changes both the requested and the shown state, whereas _setScrollbar changes only the shown
   * state, as revalidate needs.
   */
  public void setScrollbar(boolean v, boolean h)
	{
	  vscroll = v;
      hscroll = h;
	  _setScrollbar(v,h);
	}
  
  private void _setScrollbar(boolean v, boolean h)
	{
	  showvbar=v;//scroll bar vを見せる
	  showhbar=h;
	  updateLayout();
	}
  
  /**
   * With bnd 200x100, bar width 16, border 1 and both bars shown, vbar gets (183,1,16,82) and hbar
   * gets (1,83,182,16).
   */
  public void updateLayout()
	{
	  float hw=hbar.getBarWidth();
	  float vw=vbar.getBarWidth();
	  
	  if (showvbar)
		{
		  vbar.setRect(bnd.w-vw-bordersize,bordersize,vw,
                       bnd.h-(showhbar?hw:0)-bordersize*2);

		  vbar.setVisible(true);
		}
	  else
		vbar.setVisible(false);
	  if (showhbar)
		{
		  hbar.setRect(bordersize,bnd.h-hw-bordersize,
                       bnd.w-(showvbar?vw:0)-bordersize*2,hw);
		  hbar.setVisible(true);
		}
	  else
		hbar.setVisible(false);
	  updateValues();
	}
  
  private void updateScrollable(Component c)
	{
	  if (c instanceof Scrollable)
		{
		  vbar.setScrollable((Scrollable)c);
		  hbar.setScrollable((Scrollable)c);
		}
	  else
		{
		  vbar.setScrollable(null);
		  hbar.setScrollable(null);
		}
	}
  
  public ComponentEntry setContent(Component c)
	{
	  ComponentEntry e=null;
	  if (content!=null)
		{
		  super.remove(content);
		  content.removeMouseListener(this);
		}
	  content=c;
	  if (c!=null)
		{
		  e=super.add(c);
          if (c instanceof ArrayPanel) {
            isArraypanel = true;
            c.addMouseListener(this);
          } else {
            isArraypanel =false;
          }
		}
	  updateScrollable(c);
	  updateValues();
	  return e;
	}

  public Component getContent()
	  {
		  return content;
	  }
  
  private final Vector2D prefSizeBuf=new Vector2D();

  /**
   * The viewport subtracts the shown bars' widths but not the border. An axis whose bar is hidden
   * has its content stretched to at least the viewport size, so it never needs scrolling.
   */
  void updateValues()//スクロールバーの表示する領域
	{
	  vpw=bnd.w-(showvbar?vbar.getBarWidth():0);
	  vph=bnd.h-(showhbar?hbar.getBarWidth():0);
	  if (content==null)
		{
		  vbar.setEnabled(false);
		  hbar.setEnabled(false);
		}
	  else
		{
		  Vector2D ps=content.getPreferredSize(prefSizeBuf);//w,hのsize
		  float cw=(showhbar)?
			ps.x:
			Math.max(ps.x,vpw);
		  float ch=(showvbar)?
			ps.y:
			Math.max(ps.y,vph);
		  content.setRect(content.p.x,content.p.y,cw,ch,0,0);//位置p

        // Example with content 150x300 and viewport 184x84: 84<300 enables vbar with max 300 and
        // amount 84, and 184>=150 disables hbar and resets it to 0.
        if (vph>=content.bnd.h )
			{
              //スクロールバー無効化
			  vbar.setEnabled(false);
			  vbar.setValue(0);
			}
		  else
			{
              //スクロールバー有効化
			  vbar.setEnabled(true);
			  int max=(int)content.bnd.h;
			  int amo=(int)vph;
			  // The value is -p.y clamped to [0, max-amo]; with p.y=-250 and a range of 216 it
			  // becomes 216.
			  int val=(int)Math.max(0,Math.min(-content.p.y,max-amo));
			  vbar.setValues(0,max,amo,val);
			}
          
          //横幅についても同じ

		  if (vpw>=content.bnd.w)
			{
			  hbar.setEnabled(false);
			  hbar.setValue(0);
			}
		  else
			{
			  hbar.setEnabled(true);
			  int max=(int)content.bnd.w;
			  int amo=(int)vpw;
			  int val=(int)Math.max(0,Math.min(-content.p.x,max-amo));
			  hbar.setValues(0,max,amo,val);
			}
		}
	}
  
  /**
   * Moves the content directly and records the position as applied, so the next updateFrame leaves
   * it alone unless the bar values differ from tox and toy.
   */
  void setTo(float tox,float toy)
	{//コンポネントの座標
	  if (content==null) return;
	  content.p.x=-tox;
	  content.p.y=-toy;
	  content.updateMatrix();
	  prevh=tox;
	  prevv=toy;
	  repaint();
	}
  
  public Vector2D getViewportSize(Vector2D viewportSize)
	{
	  // Recomputing first also resizes the content and resets the bar values as a side effect.
	  updateValues();

	  viewportSize.x=vpw;
	  viewportSize.y=vph;
	  return viewportSize;
	}
  
  /**
   * Runs every frame and translates the content by the negated bar values only when those values
   * change, then steps any auto-scroll.
   */
  public void updateFrame()
	{
	  super.updateFrame();
	  if (content!=null)
		{
		  //スクロールバーの値の取得
          float v=vbar.getValue();
          float h=hbar.getValue();
		  //更新したい場合だけ更新
		  if ((prevh!=h)||(prevv!=v))
			{
			  content.p.x=-h;
			  content.p.y=-v;
			  prevh=h;
			  prevv=v;
			  content.updateMatrix();
			}
          //自動上下スクロール
          updateAutoScroll();
		}
	}
  
  public void paint(KWTGraphics g)
	{
	  drawBack(g);
      //中身をビューポートに切り抜いて描画
	  if (content!=null && content.isVisible())
		{
         g.pushClip();
         // The content is clipped to the viewport inset by the border on every side, and the bars
         // are painted afterwards so they lie over it.
         g.setClip(bordersize, bordersize,//座標
                   vpw-bordersize*2, vph-bordersize*2);//領域
		 content.paintComponent(g); 
		 g.popClip();
		}
      //スクロールバーの描画
	  if (showvbar && vbar!=null)
		vbar.paintComponent(g);
	  if (showhbar && hbar!=null)
		hbar.paintComponent(g);
	}

  private final Vector2D pref=new Vector2D();
  /**
   * When autoDisappear is on, a requested bar is hidden if the content's preferred extent is
   * strictly below the viewport's (equal keeps it). vpw and vph come from the previous
   * updateValues, and _setScrollbar runs only on an actual change because it lays the bars out
   * again.
   */
  public void revalidate()
	{
	  super.revalidate();
	  if (autoDisappear &&
		  content!=null)
		{
		  boolean tmpv=vscroll;
		  boolean tmph=hscroll;
		  content.getPreferredSize(pref);
		  if (pref.x<vpw)
			tmph=false;
		  if (pref.y<vph)
			tmpv=false;
		  if (tmpv!=showvbar || tmph!=showhbar)
			_setScrollbar(tmpv,tmph);
		}
	  updateValues();
	  repaint();
	}
  
  /**
   * r is in viewport coordinates. The right and bottom edges are fitted first, and the left and
   * top checks run last, so they win when r is larger than the viewport. For example, with vpw
   * 184, p.x 0 and r.x 170, w 30, newx becomes -16 and hbar gets 16.
   */
  public void scrollRectToVisible(Rect2D r)
	{
	  if (content==null)
		return;
	  float newx=content.p.x;
	  float newy=content.p.y;
	  if (r.x + r.w > vpw)
		newx = content.p.x - (r.x + r.w - vpw);
	  if (r.x < 0.0F)
		newx = content.p.x - r.x;
	  if (r.y + r.h > vph)
		newy = content.p.y - (r.y + r.h - vph);
	  if (r.y < 0.0F)
		newy = content.p.y - r.y;

	  if (content.p.x!=newx)
		hbar.setValue((int)-newx);
	  if (content.p.y!=newy)
		vbar.setValue((int)-newy);

	  if (getKWTManager()!=null && isVisible())
		setTo(-newx,-newy);
	  else
		setTo(-newx,-newy);
	}

  /**
   * Scrolling the wheel cancels auto-scroll and restores the ArrayPanel's default unit increments,
   * which updateAutoScroll had set to 5. Rotation 1 decrements and any other rotation increments,
   * on vbar if it is shown, otherwise on hbar.
   */
  public void mouseWheelMoved(MouseEvent e){
    autodown = false;
    autoup = false;
    if(isArraypanel && content != null){
      ((ArrayPanel)content).setScrollUnitInc(
          0,((ArrayPanel)content).getDefaultScrollUnitInc(0));
      ((ArrayPanel)content).setScrollUnitInc(
          1,((ArrayPanel)content).getDefaultScrollUnitInc(1));
      }
    if(showvbar){
      if(e.getWheelRotation() == 1){
        vbar.decrementUnit();
      }else{
        vbar.incrementUnit();
      }
    }else if (showhbar){
      if(e.getWheelRotation() == 1){
        hbar.decrementUnit();
      }else{
        hbar.incrementUnit();
      }
    }
  }


  /**
   * Within 25 units of the top, left of vpw and not already at 0, the pane scrolls up; within 25
   * units of bnd.h and below vmax, it scrolls down. With bnd.h 100, y 0..25 scrolls up and y
   * 75..99 scrolls down, and anywhere else cancels both.
   */
  public void mouseDragged(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    int margin = 25;
    int vmax = vbar.getMaximum() - vbar.getVisibleAmount();
    
    //自動上下スクロール
    if( (y>= 0) && (y <= margin) && (x < vpw) && (vbar.getValue() > 0))
    {
      autoup = true;
      autodown = false;
    }
    else if( (y < bnd.h) && (y >= bnd.h-margin) && (x < vpw) && (vbar.getValue() < vmax))
    {
      autoup = false;
      autodown = true;
    }
    else
    {
      autoup = false;
      autodown = false;
    }
    
    repaint();
    super.mouseDragged(e);
  }

  public void mouseReleased(MouseEvent e) {
    autoup = false;
    autodown = false;
    repaint();
    super.mouseReleased(e);
  }

  public void mouseClicked(MouseEvent e){
    super.mouseClicked(e);
    
  }
  
  /**
   * Whenever vbar is shown with ArrayPanel content, this forces the unit increments to 5 each
   * frame even with no flag set. Each flagged frame steps one unit while holding PAINT_LOCK and
   * clears the flag once the value reaches 0 or vmax.
   */
  private void updateAutoScroll(){
    int vmax = vbar.getMaximum() - vbar.getVisibleAmount();
    if(showvbar && isArraypanel && content != null){
      ((ArrayPanel)content).setScrollUnitInc(
          0,5);
      ((ArrayPanel)content).setScrollUnitInc(
          1,5);
      synchronized ( raldelin.kwt.KWTManager.PAINT_LOCK ) {
        if(autoup){
          if(vbar.getValue() > 0){
            vbar.decrementUnit();
          }else{
            autoup = false;
            System.out.println("auto up解除");
          }
        }else if (autodown){
          if (showvbar){
            if( vbar.getValue() < vmax){
              vbar.incrementUnit();
            }else{
              autodown = false;
              System.out.println("auto down解除");
            }
          }
        }
      updateMatrix();
      repaint();
      }
    }
  }
  
  /**
   * Applies the same unit increment to both bars, so both must already exist.
   */
  public void setIncSize(int unit, int block){
    vbar.setUnitInc(unit);
    hbar.setUnitInc(unit);
  }
  public void setBlockInc(int block){
    vbar.setBlockInc(block);
    hbar.setBlockInc(block);
  }
  public void setFixSize(int f){
    vbar.setFixSize(f);
    hbar.setFixSize(f);
  }
  
  
}
