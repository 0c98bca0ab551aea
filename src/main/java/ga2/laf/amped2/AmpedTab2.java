/*
 * A horizontal tab strip that builds one TabItem child for each comma-separated token of an items
 * string, places tabs left to right at a fixed tab width, and tracks a single selected index.
 * setItemsString clears the strip and passes each trimmed token to addItem, which grows the items
 * array by one, widens the strip's bounds and selects the first tab added. Every selection change
 * goes through setSelectedIndex, which deselects the old tab and selects the new one. Mouse
 * presses on a tab and the controlR1/controlL1 controller actions lead into it and post a
 * "changetab" action event, while each TabItem paints its height and colours from its current
 * animation frame.
 */
package ga2.laf.amped2;

import java.util.StringTokenizer;

import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.CRectangle;
import raldelin.kwt.event.MouseEvent;

public class AmpedTab2 extends AmpedTab{

  /**
   * Shared zero-length array, so items is not null after construction and removeAllItems can reset
   * to it without allocating.
   */
  static final TabItem[] EMPTY_ITEMS=new TabItem[0];
  public static final int PARAM_TABWIDTH =49;
  public static final int PARAM_ITEMS =50;
    
  static final ParamDesc widthdesc = new ParamDesc("TABWIDTH",PARAM_TABWIDTH,4,true,true);
  static final ParamDesc itemsdesc = new ParamDesc("ITEMS",PARAM_ITEMS,2,true,true);
    
  /**
   * Width in pixels of every tab; addItem uses it both as the tab width and as the step for each
   * tab's x offset.
   */
  int tabwidth = 80;
  /**
   * -1 means no tab is selected; only setSelectedIndex changes it, and removeAllItems resets it.
   */
  int selected=-1;
  TabItem[] items = EMPTY_ITEMS;
  /**
   * Last string given to setItemsString, kept so setTabWidth can rebuild the tabs and getParam can
   * return it.
   */
  String itemsstr = "";
    
  public AmpedTab2(){
  }
    
  /**
   * Returning early when i is already selected keeps the tab's select animation from restarting. i
   * must be a valid index, or items[i] throws. Example: selected 0, call with 2 gives
   * items[0].deselect(), items[2].select(), selected 2.
   */
  public void setSelectedIndex(int i){
    if (i==selected) return;
    if (selected>=0)
      items[selected].deselect();
    items[i].select();
    selected = i;
  }
  public int getSelectedIndex(){ return selected; }
  /**
   * Resetting the array as well as calling clear() makes the next addItem start again at index 0,
   * which also makes it auto-select that tab.
   */
  public void removeAllItems(){
    clear();
    selected=-1;
    items=EMPTY_ITEMS;
  }
  public void setTabWidth(int w){
    tabwidth = w;
    // rebuild the tabs with the new width
    setItemsString(itemsstr);
  }
  /**
   * A tab's idx equals its array slot. Example: with tabwidth 80, the third item (num 2) gets rect
   * x 160, width 80, height 32, and the strip's width becomes 240. The array is copied into a new
   * one on each add.
   */
  public void addItem(Object item){
    int num = items.length;
    TabItem tab = new TabItem();
    tab.idx=num;
    tab.setRect(num*tabwidth,0,tabwidth,32);
    tab.setItem(item);
    add(tab);
    TabItem[] grown = new TabItem[num+1];
    System.arraycopy(items,0,grown,0,num);
    grown[num]=tab;
    items=grown;
    bnd.w=(num+1)*tabwidth;
            
    // Only the first tab added gets selected here; later additions leave the selection unchanged.
    if (num==0){
      setSelectedIndex(0);
    }
  }      
    
  public int getParamDescList(ParamDesc[] buf){
    int c=super.getParamDescList(buf);
    return c;
  }
  public Object getParam(int id){
    switch(id){
      case PARAM_TABWIDTH:
        // Wrapped in a one-element int array, the same form setParam unwraps.
        return new int[]{tabwidth};
      case PARAM_ITEMS:
        return itemsstr;
      default:
        return super.getParam(id);
    }
  }		
  public void setParam(int id,Object obj){
    switch(id){
      case PARAM_TABWIDTH:
        setTabWidth(((int[])obj)[0]);
        break;
      case PARAM_ITEMS:
        setItemsString((String)obj);
        break;
    }
    // Runs for every id, including the two handled above, so the superclass also sees them.
    super.setParam(id,obj);
  }        
    
    
  /**
   * StringTokenizer skips empty tokens, so "a, b,,c" yields tabs "a", "b" and "c". An empty or
   * all-comma string leaves no tabs and selected at -1.
   */
  public void setItemsString(String s){
    itemsstr = s;
    removeAllItems();
    StringTokenizer tokenizer = new StringTokenizer(s,",");
    while(tokenizer.hasMoreTokens()){
      String token = tokenizer.nextToken().trim();
      addItem(token);
    }
  }
  public int getItemLength(){
    if (items==null) return 0;
    else return items.length;
  }

  /**
   * One tab. It learns whether it is selected by comparing its idx with the outer strip's selected
   * field.
   */
  public class TabItem extends Container{
    int idx;
      Texture tabback = KWTManager.getLibrary().getImage("tabback");
      Texture tabborder = KWTManager.getLibrary().getImage("tabborder");
      Texture icon;
      Texture circle = KWTManager.getLibrary().getImage("ampedcircle");
      Texture tex=KWTManager.getLibrary().getImage("panel_4");
    DrawingFigure bg;
    TextFigure text;
    /**
     * Set and cleared by mouse events; while true the tab glows even when not selected.
     */
    boolean mousein;
    /**
     * bnd is read here before addItem calls setRect, so paintTab resizes bg on every paint.
     */
    public TabItem(){
      setCursor(KWTManager.getLibrary().getCursor("finger"));
      skipFrameTo(0);
      bg = new DrawingFigure(new CRectangle());
      bg.setRect(0,0,bnd.w,bnd.h);
      Fill fill = new Fill();
      fill.setColor(1f,203f,255f,0f,1f,103f,200f,0f);
      fill.setType(2);
      fill.setVertical();
      bg.setFill(fill);
      bg.setStrokeSet(null);
    }	
    /**
     * addItem calls setRect before this, so bnd.w is already the tab width when the text rect is
     * sized.
     */
    public void setItem(Object o){
      ImageFigure fig = new ImageFigure();
      fig.setImageName((String)o);
      icon=fig.getTexture();
      // no image with that name: show the item as text
      if (icon==null){
        text = new TextFigure();
        text.setRect(4,6,bnd.w-8,4);
        text.setAlignment(1);
        text.setTextStyle(new TextStyle("gothic",null,new Vector2D(1,1)),KWTManager.getLibrary());
        text.setText((String)o);
        text.reduceStrWidth();
      }
    }
    /**
     * Jumps straight to frame 5 (full height), while deselect animates back through play instead
     * of jumping.
     */
    protected void select(){
      if (text!=null){
        text.setStyle(new TextStyle("serif",new GLFontLayout(1f,1f,0f,-1f,0f),new Vector2D(1,1)),null);
        text.reduceStrWidth();
      }
      skipFrameTo(5);
    }
    protected void deselect(){
      if (text!=null){
        text.setStyle(new TextStyle("gothic",null,new Vector2D(1,1)),null);
        text.reduceStrWidth();
      }
      play(5,0,80,1);
    }
    public boolean isSelected(){ if (idx==AmpedTab2.this.selected) return true;
      return false;
    }
    public void paint(KWTGraphics g){
      paintTab(g);
      super.paint(g);
    }      
    public void paintTab(KWTGraphics g){
      // ease is sqrt(frame*0.2): frame 0 gives 0 and height 24, frame 5 gives 1 and height 32.
      // Frame 1 gives about 0.447, so the height is 27.
      float ease = (float)Math.pow(getFrame()*0.2f,0.5);
      int tabHeight = (int)(24+8*ease);
      // 3042 = GL_BLEND
      g.kglSetEnable(3042,true);
      g.kglSetBlend(1);

      // Tints the back image from grey toward orange as ease rises from 0 to 1.
      g.kglColor1ui(KWTColor.interpolate(0x666666FF,0xFF6600FF,ease));
      tabback.draw(0,0,bnd.w+5,tabHeight+5,g);
      tex.draw(0,0,bnd.w,tabHeight,g);
      g.kglSetEnable(3042,false);
      float glow=0;
      // sin(t*0.008)+1 ranges 0 to 2, so glow ranges 0 to about 0.196 and is added to every colour
      // channel below.
      if (mousein||isSelected())
        glow = (float)(Math.sin(getClock().getTime()*0.008)+1)*25f/255;
      if (isSelected()){
        bg.getFill().setColor(235f/255+glow*0.3f,118f/255+glow,1f/255+glow,0f,
          1f,31f/51f+glow,55f/255+glow,0f);
      }
      else{
        bg.getFill().setColor(50f/255+glow,50f/255+glow,50f/255+glow,0f,
          0.6f+glow,0.6f+glow,0.6f+glow,0f);
      }
      // Kept 2 px shorter than the tab so the border image drawn later stays visible below it.
      bg.setRect(0,0,bnd.w,tabHeight-2);
      bg.paint(g);
      g.kglSetEnable(3042,true);
      g.kglSetBlend(1);
      
      g.kglColor1ui(KWTColor.interpolate(0xFFFFFF00,0xFFFFFF50,ease));
     
      // The circle image is placed 44 px in from the right edge and against the bottom of the
      // tab's current height.
      circle.draw(0,0,40,28,bnd.w-44,tabHeight-28,40,28,g);
      g.kglColor1ui(KWTColor.interpolate(0x33333300+255,0xFFFFCC00+255,ease));
      tabborder.draw(0,0,bnd.w+5,tabHeight+5,g);
      if (icon!=null){
        g.kglColor1ui(0xFFFFFFFF);
        // Centres the icon horizontally and inside a 24 px band, then moves it down by up to 4 px
        // as ease reaches 1.
        icon.draw((int)((bnd.w-icon.getRectWidth())*0.5f),
          (int)((24-icon.getRectHeight())*0.5f+ease*4),g);
      }
      else if (text!=null){
        g.kglColor1ui(0xFFFFFFFF);
        text.paint(0,(int)(ease*2),g);
      }
      g.kglSetEnable(3042,false);
    }	
    /**
     * ID 501 on an unselected tab selects it and posts "changetab"; on the selected tab it posts
     * "selected". 501 and 502 are consumed, and 506 and 507 switch the hover flag. Every event
     * still reaches the superclass.
     */
    protected boolean processMouseEvent(MouseEvent e){
      switch(e.getID()){
        case 501:
          if (!isSelected()){
            playSound(1019);
            AmpedTab2.this.setSelectedIndex(idx);
            AmpedTab2.this.postActionEvent("changetab",e.getModifiers());
          }
          else{
            AmpedTab2.this.postActionEvent("selected",e.getModifiers());
          }
          e.consume();
          break;

        case 502:			
          e.consume();
          break;
        case 506:
          mousein=true;
          playSound(1002);
          break;
        case 507:
          mousein=false;
          break;
      }
      return super.processMouseEvent(e);
    }
    public boolean isControllerTarget(){ return true; }
    /**
     * Local point (2,2) is mapped through the tab's global matrix to give its position on screen.
     */
    public Vector2D getControlPos(Vector2D result,KWTMatrix tmpm){
      return result.set(2,2).transform(getGlobalMatrix(tmpm.init()));
    }
  }

  /**
   * For check values 4100 and 4101 the strip itself is returned, so its controlR1/controlL1 handle
   * them.
   */
  public Component getCurrentControlComponent(int check){
    if(check==4100||check==4101){
      return this;
    }else{
      return super.getCurrentControlComponent(check);
    }
  }
  public void controlR1(){
    if (items.length==0) return;
    int idx=getSelectedIndex();
    // Wraps forward: with 3 tabs, index 2 moves to (2+1)%3 = 0.
    idx=(idx+1)%items.length;
    playSound(1019);
    setSelectedIndex(idx);
    postActionEvent("changetab",0);
  }

  public void controlL1(){
    if (items.length==0) return;
    int idx=getSelectedIndex();
    // Adding items.length first keeps the value non-negative: with 3 tabs, index 0 moves to
    // (0+3-1)%3 = 2.
    idx=(idx+items.length-1)%items.length;
    playSound(1019);
    setSelectedIndex(idx);
    postActionEvent("changetab",0);
  }

      
}
