/*
 * A small swatch component holds an RGBA color as four floats in 0..1 and paints it inside a
 * one-pixel black frame. A mouse press opens a modal ColorPanel over the swatch. The panel edits
 * the channels with four 0..255 drag fields, a shared 12x12 palette, and an eyedropper held on
 * with Alt that reads the screen pixel under the cursor. As soon as show returns, the button
 * copies the field values back, repaints, and posts an action event if the panel recorded a
 * change. The palette is a static array loaded from properties/palette.conf when the class
 * initializes, and it is written back when the panel receives a modal mouse press.
 */
package tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.Stroke;
import raldelin.kwt.Window;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.AdjustmentListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.ModalMouseListener;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.PropertyReader;

public class ColorButton2 extends Component{
  /**
   * コンストラクタ。
   */
  public ColorButton2(){
    // Defaults to hiding alpha, so the getters report alpha as 1 and the packed int's low byte as
    // 255.
    this(false);
  }
  /**
   * コンストラクタ。
   * @param showalpha アルファ値を表示するか
   */
  public ColorButton2(boolean showalpha){
    this.showalpha=showalpha;
    blackFill = new Fill(0,0,0,255);
  }
  
  /**
   * 表示されるカラーを変更する。
   * @param c カラーを表すintで、下位8ビットが透明度
   */
  public void setColor(int c){
    // The int is read as RRGGBBAA, so 0xFF800040 gives red 1.0, green 128/255 (about 0.502), blue
    // 0 and alpha 64/255 (about 0.251).
    red   = ((c>>>24)&0xff)/255f;
    green = ((c>>16)&0xff)/255f;
    blue  = ((c>> 8)&0xff)/255f;
    // Alpha is stored even when showalpha is false; paint draws with it, but the getters
    // substitute 1.
    alpha = ((c    )&0xff)/255f;
  }
  public void setColor(float red,float green,float blue,float alpha){
    this.red=red;
    this.green=green;
    this.blue=blue;
    this.alpha=alpha;
  }
  /**
   * The array needs at least three elements, and a fourth when showalpha is true, or the access
   * throws.
   */
  public void setColor(float c[]){
    red   = c[0];
    green = c[1];
    blue  = c[2];
    if(showalpha)alpha = c[3];
  }
  // 色を整数表現で取得する。
  public int getIntColor(){
    // Each channel is truncated, not rounded, and the low byte is forced to 255 when alpha is
    // hidden. For example, red 1, green 0.5, blue 0 with alpha hidden gives 0xFF7F00FF, because
    // 0.5*255 = 127.5 truncates to 0x7F.
    return (((int)(red*255)&0xff)<<24)
      |(((int)(green*255)&0xff)<<16)
      |(((int)(blue*255)&0xff)<<8)
      |(showalpha?(((int)(alpha*255))&0xff):255)
      ;
  }
  // 色をKWTColor表現で取得する。
  public KWTColor getColor(){
    return new KWTColor(red,green,blue,showalpha?alpha:1);
  }
  // 色をfloat配列形式で取得する
  public float[] getColorfv(){
    return new float[]{red,green,blue,showalpha?alpha:1};
  }

  // 色
  float red, green, blue, alpha;
  // アルファを表示するか
  boolean showalpha;
  // 枠用の黒の塗りつぶし
  Fill blackFill;
  
  /**
   * The whole bounds are filled black first, then the color is drawn inset by one pixel on each
   * side, which leaves a one-pixel frame.
   */
  @Override
  public void paint(KWTGraphics g){
    // 枠用ブラックフィル
    g.setFill(blackFill);
    // 塗りつぶし
    g.fillRect(0,0,bnd.w,bnd.h,0);
    // ボタン本体の描画
    g.setFill(red,green,blue,alpha);
    g.fillRect(1,1,bnd.w-2,bnd.h-2,0);
  }

  
  @Override
  protected boolean processMouseEvent(MouseEvent e){
    // A press opens the panel before the event is passed on, and the event is consumed first.
    switch(e.getID()){
    case 501: // マウス押下
      showPanel();
      e.consume();
      break;
    default:
      break;
    }
    return super.processMouseEvent(e);
  }

  public void showPanel(){
    // The panel is 200 by 120 and offset by (-36,-6) from this button, so the preview square that
    // ColorPanel paints at (36,6) lands on the button's top-left corner.
    KWTManager m = getKWTManager();
    // コンポーネントの現在のグローバル座標系での
    // 表示位置を算出
    Rect2D rect = getGlobalMatrix(new KWTMatrix())
      .transform(new Rect2D(-36,-6,200,120));
    // 下にはみ出してたら上方向に移動
    if(rect.y + rect.h >= m.getHeight()){
      // With a screen height of 600 and a panel at y 520, 520+120 >= 600, so y becomes 480 and the
      // panel ends at the bottom edge; only the bottom edge is checked.
      rect.y = m.getHeight() - rect.h;
    }
    // パネルを作成
    ColorPanel p = new ColorPanel(red,green,blue,alpha,showalpha);
    p.setRect(rect.x,rect.y,rect.w,rect.h);
    p.show((Container)getRootContainer(),null);
    // パネルの値を取得し、変更があればアクションイベントを発行する。
    this.red   = p.rs.getValue()/255f;
    this.green = p.gs.getValue()/255f;
    this.blue  = p.bs.getValue()/255f;
    this.alpha = p.as.getValue()/255f;
    repaint();
    if(p.changed){
      postActionEvent(0);
    }
  }

  @Override
  public void postActionEvent(int i){
    super.postActionEvent(i);
  }
  
  ////////////////////////////////////////////////////////////////
  // インナークラス
  ////////////////////////////////////////////////////////////////
  static class ColorPanel extends Window implements
    AdjustmentListener,ModalMouseListener{
    /**
     * Channel fields holding 0..255 values; as is created and wired up even when alpha is hidden
     * (it is only left out of the layout), so code can read and write it unconditionally.
     */
    DragField rs,gs,bs,as;
    /**
     * Set by field edits, palette picks and eyedropper samples, then read by showPanel once the
     * panel ends.
     */
    boolean changed = false;
    /**
     * True only while Alt is held; mouse movement then raises dospoit, a request that needsRepaint
     * carries out and clears.
     */
    boolean spoitenabled = false;
    boolean dospoit;
    int spx,spy;
    /**
     * -1 means no palette cell is selected; otherwise field edits overwrite this slot of the
     * shared palette.
     */
    int selectPaletteNo = -1;

    /**
     * Labels sit at x 9 and fields at x 28, in rows 20 pixels apart starting at y 28; the incoming
     * floats are truncated into 0..255 ints.
     */
    ColorPanel(float red,float green,float blue,float alpha,
	       boolean showAlpha){
      // 入力フィールド初期化
      ELabel label = new ELabel("R");
      label.setAlignment(3);
      label.setColor(KWTColor.bgray3);
      label.setRect(9,28,16,16);
      add(label);
      rs = new DragField(true);
      rs.setFixParam(0.5f,1,0,255);
      rs.setValue((int)(red*255));
      rs.setRect(28,28,50,16);
      add(rs);

      label = new ELabel("G");
      label.setAlignment(3);
      label.setColor(KWTColor.bgray3);
      label.setRect(9,48,16,16);
      add(label);
      gs = new DragField(true);
      gs.setFixParam(0.5f,1,0,255);
      gs.setValue((int)(green*255));
      gs.setRect(28,48,50,16);
      add(gs);

      label = new ELabel("B");
      label.setAlignment(3);
      label.setColor(KWTColor.bgray3);
      label.setRect(9,68,16,16);
      add(label);
      bs = new DragField(true);
      bs.setFixParam(0.5f,1,0,255);
      bs.setValue((int)(blue*255));
      bs.setRect(28,68,50,16);
      add(bs);

      label = new ELabel("A");
      label.setAlignment(3);
      label.setColor(KWTColor.bgray3);
      label.setRect(9,88,16,16);
      if(showAlpha)add(label);
      
      as = new DragField(true);
      as.setFixParam(0.5f,1,0,255);
      as.setValue((int)(alpha*255));
      as.setRect(28,88,50,16);
      if(showAlpha)add(as);

      /// 以降はリスナの処理
      setModal(true);
      // Every field reports to this panel, so each edit marks it changed, refreshes the preview
      // and updates the selected palette cell.
      rs.addActionListener(this);
      gs.addActionListener(this);
      bs.addActionListener(this);
      as.addActionListener(this);
      rs.dynamicChange(true);
      gs.dynamicChange(true);
      bs.dynamicChange(true);
      as.dynamicChange(true);
      addModalMouseListener(this);
    }

    @Override
    public boolean needsRepaint(Component buf[],int bc[]){
      // スポイト要求があればカーソル位置の色を取得する。
      if(dospoit){
	KWTManager m = getKWTManager();
	Vector2D v = m.getCursorPos(new Vector2D());
	getPix((int)v.x,(int)v.y);
	dospoit=false;
	changed = true;
      }
      return super.needsRepaint(buf,bc);
    }

    // スポイト処理用
    void getPix(int x,int y){
      KWTManager m = getKWTManager();
      if(m==null)return;
      Console.getConsole().makeCurrent();
      GLGraphics g = Console.getConsole().getGLGraphics();
      // The front buffer holds the frame on screen (GL_FRONT), and its rows count from the bottom.
      g.kglReadBuffer(1028);
      ArrayGLImage agi = new ArrayGLImage(1,1,6408,32821);
      // Rows are flipped because the framebuffer counts from the bottom: on a 600-pixel-high
      // screen, cursor y 0 reads row 599.
      agi.updateByFrameBuffer(x,m.getHeight()-1-y,1,1,0,0,g);

      int pix = ((int[])agi.getPixels())[0]; // RGBA
      // The pixel is taken as RRGGBBAA, the same packing as getIntColor; red needs no mask because
      // the unsigned shift leaves only the top byte.
      rs.setValue((pix>>> 24)     );
      gs.setValue((pix>>> 16)&0xff);
      bs.setValue((pix>>>  8)&0xff);
      as.setValue((pix>>>  0)&0xff);

      Console.getConsole().free();
      repaint();
    }

    // 色を取得する。intのRGBA
    private int getIntColor(float red,float green,float blue,float alpha){
      return (((int)(red*255)&0xff)<<24)
	|  (((int)(green*255)&0xff)<<16)
	|  (((int)(blue*255)&0xff)<<8)
	|  (((int)(alpha*255))&0xff)
	;
    }
    
    @Override
    public void setRect(float x,float y,float w,float h,
			float pivx,float pivy){
      super.setRect(x,y,w,h,pivx,pivy);
    }
    
    Stroke stroke = new Stroke(
        CosmicStyle.gray4,2
        );
    Fill backfill = CosmicStyle.gray1fill;
    
    @Override
    public void paint(KWTGraphics g){
      g.setStroke(stroke,null);
      // 背景色を描画する。
      g.setFill(backfill);
      g.fillRect(0,0,bnd.w,bnd.h,2);
      g.drawRect(0,0,bnd.w,bnd.h,2);
      // 合成された色を描画する
      g.setFill(CosmicStyle.borderfill);
      g.fillRect(36,6,16,16,0);
      // The preview always uses alpha 1, so it shows only the RGB mix.
      g.setFill(
	rs.getValue()/255f,
	gs.getValue()/255f,
	bs.getValue()/255f,
	1f
	);
      g.fillRect(37,7,14,14,0);
      // パレットの描画
      g.setFill(CosmicStyle.borderfill);
      g.fillRect(84,5,109,109,0);
      g.kglBegin(7); // 四角形描画モード
      // Each palette cell i is an 8x8 quad on a 9-pixel pitch from (85,6), at column i%12 and row
      // i/12; for example i=13 sits at (94,15).
      for(int i=0;i<SIZE;i++){
        g.kglColor1ui(palette[i]);
        float x = 85 + 9*(i%12);
        float y = 6 +  9*(i/12);
        g.kglVertex2f(x,y);
        g.kglVertex2f(x+8,y);
        g.kglVertex2f(x+8,y+8);
        g.kglVertex2f(x,y+8);
      }
      g.kglEnd();
      // Child fields are painted last, on top of the background.
      super.paint(g);
    }

    @Override
    public void actionPerformed(ActionEvent e){
      changed = true;
      int color = getIntColor(
        rs.getValue()/255f,gs.getValue()/255f,
        bs.getValue()/255f,as.getValue()/255f
        );
      if(selectPaletteNo!=-1){
        // After a palette cell is picked, any field edit recolors that cell in the static palette
        // shared by every button.
        palette[selectPaletteNo] = color;
      }
      repaint();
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
	released(e.getKeyCode());
	e.consume();
	break;

      default:
	break;
      }
      return super.processKeyEvent(e);
    }
    
    /**
     * Enter and Escape both just end the panel, and nothing is reverted.
     */
    void pressed(int code){
      switch(code){
      case 10: // Enter
      case 27: // Escape
	end();
	break;
      case 18: // Alt
	spoitenabled = true;
	setCursor(KWTManager.getLibrary().getCursor("spoit"));
	repaint();
	break;
      default:
	break;
      }
    }
    /**
     * Releasing Alt turns the eyedropper off and restores the default cursor.
     */
    void released(int code){
      switch(code){
      case 18: // Alt
	spoitenabled = false;
	setCursor(KWTManager.getLibrary().getCursor("defcursor"));
	repaint();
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
        if(x > 84 && x < 193){
          if(y > 5 && y < 114){
            // palette上の座標を算出。
            int i = ((x-85)/9) + ((y-6)/9)*12;
            rs.setValue(palette[i]>>> 24);
            gs.setValue(palette[i]>>> 16 & 0xff);
            bs.setValue(palette[i]>>> 8  & 0xff);
            as.setValue(palette[i]       & 0xff);
            changed = true;
            selectPaletteNo = i;
          }
        }
	break;
      case 503: // マウス移動
      case 504: // マウス進入
	// Moving or entering with Alt held requests a sample on the next repaint check.
	if(spoitenabled){
	  dospoit=true;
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
      try {
        savePalette();
        System.out.println("save palette");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      end();
    }
    @Override
    public void mouseReleasedModal(MouseEvent e){
      // A release ends the panel without saving the palette.
      end();
    }
    @Override
    public void mouseClickedModal(MouseEvent e){}
    @Override
    public void mouseWheelMovedModal(MouseEvent e){}
    @Override
    public void mouseMovedModal(MouseEvent e){
      if(spoitenabled){
        dospoit=true;
      }
    }
    @Override
    public void mouseDraggedModal(MouseEvent e){
      if(spoitenabled){
        dospoit=true;
      }
    }
  }

  /**
   * Shared by every button and panel; it has 144 entries when loaded from the file and 256 when
   * filled from CosmicStyle.
   */
  static int[] palette;
  static File file = new File(Console.getConsole().getCommonDirectory(),
      "properties/palette.conf");

  static {
    // A missing or malformed file leaves palette null and only prints a message; the CosmicStyle
    // defaults are then used and published under the "palette" key of ToolProperty.commonproperty,
    // which a palette loaded from the file is not.
    try {
      palette = loadPalette();
      System.out.print("load palette properties/palette.conf");
    } catch (Exception ex) {
      ex.printStackTrace();
      System.out.print("error palette load properties/palette.conf");
    }
    if(palette==null){
      palette = new int[256];
      CosmicStyle.getPalette(palette);
      ToolProperty.commonproperty.put("palette",palette);
    }
  }

  private static final int SIZE = 12 * 12;
  /**
   * Keys "0" to "143" hold hex RRGGBB values, shifted left with alpha forced to 0xff, so "FF8000"
   * becomes 0xFF8000FF; a missing key leaves 0.
   */
  private static int[] loadPalette() throws IOException {
    FileInputStream in = new FileInputStream(file);
    try{
      PropertyReader pr = new PropertyReader(in);
      int[] colors = new int[SIZE];
      for(int i=0;i<SIZE;i++){
        String v = pr.get(Integer.toString(i));
        if(v!=null){
          colors[i]=(Integer.parseInt(v,16)<<8)|0xff;
        }
      }
      return colors;
    }finally{
      in.close();
    }
  }
  /**
   * Writes "i=RRGGBB" in uppercase with alpha dropped and no leading zeros; for example 0x00FF00FF
   * is written as "FF00", which loadPalette reads back as 0x00FF00FF.
   */
  private static void savePalette() throws IOException{
    PrintStream out = new PrintStream(new FileOutputStream(file));
    try{
      for(int i=0;i<SIZE;i++){
        out.println(i + "=" + Integer.toHexString(palette[i]>>>8)
            .toUpperCase());
      }
    }finally{
      out.close();
    }
  }
}
