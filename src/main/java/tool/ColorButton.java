/*
 * A clickable color swatch that stores one RGBA color as four floats in 0..1 and reports changes
 * through action events. A plain press opens a modal ColorPanel of sliders and drag fields placed
 * beside the button, and the result is read back from its sliders. A press with modifier bit 8
 * instead lays a full-screen Spoit over the root container that reads screen pixels from the
 * OpenGL front buffer into the same r, g, b, a fields. Both paths post action event 0 to the
 * button's listeners.
 */
package tool;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingPath;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.Slider;
import raldelin.kwt.Stroke;
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicSlider;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.AdjustmentEvent;
import raldelin.kwt.event.AdjustmentListener;
import raldelin.kwt.event.ModalMouseListener;
import raldelin.kwt.event.MouseEvent;

/** カラーを一つ選択するためのボタン
    ユーザがこのボタンをクリックすると操作用のパネルが表示される */

public class ColorButton extends Component
{
  /**
   * Channels are kept as fractions, where 1.0 means 255 after packing.
   */
  float r, g, b, a;
  /**
   * When false, alpha is hidden in the panel and getters report full opacity.
   */
  boolean showalpha;
  Fill blackFill;
  public ColorButton(){ this(false); }
  public ColorButton(boolean alpha) {
    showalpha = alpha;
    blackFill = new Fill(0, 0, 0, 255);
  }
  /**
   * Unpacks RGBA with red in the top byte, so 0xff000080 gives r=1, g=0, b=0, a≈0.502.
   */
  public void setColor(int c) {
    r = (float)((c >>> 24) & 0xff) / 255f;
    g = (float)((c >>  16) & 0xff) / 255f;
    b = (float)((c >>   8) & 0xff) / 255f;
    a = (float)((c       ) & 0xff) / 255f;
  }
  public void setColor(float _r, float _g, float _b, float _a) {
    r = _r; g = _g; b = _b; a = _a;
  }
  /**
   * The array needs at least three entries, and a fourth when showalpha is set; otherwise a is
   * left unchanged.
   */
  public void setColor(float[] c) {
    r = c[0]; g = c[1]; b = c[2];
    if (showalpha)
      a = c[3];
  }
  /**
   * Each channel is truncated, not rounded: r=0.5 gives 127 (0x7f). Without showalpha the low byte
   * is always 255.
   */
  public int getIntColor() {
    return (((int)(r*255f) & 0xff) << 24)
          |(((int)(g*255f) & 0xff) << 16)
          |(((int)(b*255f) & 0xff) <<  8)
          |(showalpha ? (((int)(a*255f) & 0xff)) : 255);
  }
  public KWTColor getColor() {
    return new KWTColor(r, g, b, showalpha ? a : 1);
  }
  public float[] getColorfv() {
    return new float[] { r, g, b, showalpha ? a : 1 };
  }
  /**
   * Draws a one-pixel black frame by filling the whole bounds and then the inset area with the
   * stored color, alpha included.
   */
  public void paint(KWTGraphics g) {
    g.setFill(blackFill);
    g.fillRect(0, 0, bnd.w, bnd.h, 0);
    g.setFill(r, this.g, b, a);
    g.fillRect(1, 1, bnd.w-2, bnd.h-2, 0);
  }
  protected boolean processMouseEvent(MouseEvent e) {
    switch (e.getID()) {
    case 501:
      // 修飾キー(8)が押されていればスポイトで画面から色を取る
      if ((e.getModifiers() & 8) != 0) {
        spoit();
      }
      else {
        showPanel();
      }
      e.consume();
      break;
    }
    return super.processMouseEvent(e);
  }
  void spoit() {
    Spoit s = new Spoit();
    KWTManager m = getKWTManager();
    s.setRect(0, 0, m.getWidth(), m.getHeight());
    // The overlay is attached and starts its drag under the paint lock, so a repaint never sees it
    // half-added.
    synchronized(KWTManager.PAINT_LOCK) {
      ((Container)getRootContainer()).add(s);
      s.requestDrag();
      s.repaint();
    }
  }
  void showPanel() {
    // The panel is 64 units tall, or 80 with the alpha row. Its rect starts 8 left of the button
    // and 24 (or 32) above it in local coordinates, then maps to global ones.
    float h = 64 + (showalpha ? 16 : 0);
    Rect2D r = getGlobalMatrix(new KWTMatrix())
                  .transform(new Rect2D(-8,-24-(showalpha ? 8 : 0),179,h));
    ColorPanel p = new ColorPanel(this.r, this.g, this.b, this.a, showalpha);
    p.setRect(r.x, r.y, r.w, r.h);
    p.show((Container)getRootContainer(), null);
    // Every channel is taken from its slider as value/255. A hidden alpha slider still holds the
    // starting a, so a keeps its value, truncated to a step of 1/255.
    this.r = (float)p.rs.getValue() / 255f;
    this.g = (float)p.gs.getValue() / 255f;
    this.b = (float)p.bs.getValue() / 255f;
    this.a = (float)p.as.getValue() / 255f;
    repaint();
    // Listeners hear only about edits made in the panel, not about merely opening it.
    if (p.changed)
      postActionEvent(0);
  }
  public void postActionEvent(int i) {
    super.postActionEvent(i);
  }
  class Spoit extends Component {
    /**
     * Set by mouse events and read during the repaint check, so each recorded position is sampled
     * once.
     */
    boolean dosample;
    int sx, sy;
    Spoit() {
      setCursor(KWTManager.getLibrary().getCursor("spoit"));
      setModal(true);
    }
    /**
     * Sampling happens here rather than in the event handler, and the flag is cleared after one
     * read.
     */
    public boolean needsRepaint(Component[] buf, int[] bc) {
      if (dosample) {
        getPix(sx, sy);
        dosample = false;
      }
      return super.needsRepaint(buf, bc);
    }
    protected boolean processMouseEvent(MouseEvent e) {
      switch (e.getID()) {
      case 501:
      case 502:
        // Any press or release ends the pick and removes the overlay, then notifies listeners of
        // the sampled color.
        synchronized (KWTManager.PAINT_LOCK) {
          disappear();
        }
        ColorButton.this.postActionEvent(0);
        break;
      case 503:
      case 504:
        synchronized (KWTManager.PAINT_LOCK) {
          sx = e.getX();
          sy = e.getY();
          dosample = true;
        }
      }
      return super.processMouseEvent(e);
    }
    void getPix(int x, int y) {
      KWTManager m = getKWTManager();
      // Without a manager there is nothing to read, and the console is never made current.
      if (m==null) return;
      ArrayGLImage agi;
      Console.getConsole().makeCurrent();
      GLGraphics g = Console.getConsole().getGLGraphics();
      // The front buffer holds the frame on screen (GL_FRONT), and its rows count from the bottom.
      g.kglReadBuffer(1028);
      agi = new ArrayGLImage(1, 1, 6408, 32821);
      // Rows are flipped: with height 600, y=0 reads row 599.
      agi.updateByFrameBuffer(x, m.getHeight()-1-y, 1, 1, 0, 0, g);
      int i = ((int[])(agi.getPixels()))[0];
      ColorButton.this.r = (float)(i>>>24) / 255f;
      ColorButton.this.g = (float)((i>>>16)&0xff) / 255f;
      ColorButton.this.b = (float)((i>>> 8)&0xff) / 255f;
      ColorButton.this.a = (float)((i>>> 0)&0xff) / 255f;
      // Releases the console made current above, before the repaint.
      Console.getConsole().free();
      ColorButton.this.repaint();
    }
  }
  static class ColorPanel extends Window
              implements AdjustmentListener, ModalMouseListener {
    /**
     * Each slider (0..255) is paired with a drag field (fractions) and kept in sync by the
     * listeners below.
     */
    Slider rs, gs, bs, as;
    DragField rf, gf, bf, af;
    boolean changed = false;
    DrawingPath path;
    ColorPanel(float _r, float _g, float _b, float _a,boolean showa) {
      // 色を調整するためのスライダーなどを加える
      ELabel l0 = new ELabel("R");
      l0.setAlignment(0);
      l0.setColor(KWTColor.bgray3);
      l0.setRect(35,10,16,16);
      add(l0);
      rs = new BasicSlider(1,1,255,(int)(_r*255f));
      rs.setRect(51,8,80,14);
      add(rs);
      rf = new DragField();
      rf.setFixParam(0.002f,100,0,1);
      rf.setValue(_r);
      rf.dynamicChange(true);
      rf.setRect(131,8,45,13);
      add(rf);
      l0 = new ELabel("G");
      l0.setAlignment(0);
      l0.setColor(KWTColor.bgray3);
      l0.setRect(35,26,16,16);
      add(l0);
      gs = new BasicSlider(1,1,255,(int)(_g*255f));
      gs.setRect(51,24,80,14);
      add(gs);
      gf = new DragField();
      gf.setFixParam(0.002f,100,0,1);
      gf.setValue(_g);
      gf.dynamicChange(true);
      gf.setRect(131,24,45,13);
      add(gf);
      l0 = new ELabel("B");
      l0.setAlignment(0);
      l0.setColor(KWTColor.bgray3);
      l0.setRect(35,42,16,16);
      add(l0);
      bs = new BasicSlider(1,1,255,(int)(_b*255f));
      bs.setRect(51,40,80,14);
      add(bs);
      bf = new DragField();
      bf.setFixParam(0.002f,100,0,1);
      bf.setValue(_b);
      bf.dynamicChange(true);
      bf.setRect(131,40,45,13);
      add(bf);
      l0 = new ELabel("A");
      l0.setAlignment(0);
      l0.setColor(KWTColor.bgray3);
      l0.setRect(35,58,16,16);
      if (showa)
        add(l0);
      as = new BasicSlider(1,1,255,(int)(_a*255f));
      as.setRect(51,56,80,14);
      if (showa)
        add(as);
      af = new DragField();
      af.setFixParam(0.002f,100,0,1);
      af.setValue(_a);
      af.dynamicChange(true);
      af.setRect(131,56,45,13);
      if (showa)
        add(af);
      setModal(true);
      rs.addAdjustmentListener(this);
      gs.addAdjustmentListener(this);
      bs.addAdjustmentListener(this);
      as.addAdjustmentListener(this);
      rf.addActionListener(this);
      gf.addActionListener(this);
      bf.addActionListener(this);
      af.addActionListener(this);
      addModalMouseListener(this);
    }
    /**
     * The outline is rebuilt whenever bounds change. It is a 32-wide, 32-tall tab on the left,
     * centred vertically, joined to a body spanning x=32..179. paint relies on this having run
     * first.
     */
    public void setRect(float x, float y, float w, float h, float pivx, float pivy) {
      super.setRect(x, y, w, h, pivx, pivy);
      path = new DrawingPath();
      path.moveTo(32,bnd.h*.5f-16);
      path.lineTo(0,bnd.h*.5f-16);
      path.lineTo(0,bnd.h*.5f+16);
      path.lineTo(32,bnd.h*.5f+16);
      path.lineTo(32,bnd.h);
      path.lineTo(179,bnd.h);
      path.lineTo(179,0);
      path.lineTo(32,0);
      path.close();
    }
    /**
     * Field initializers run before the constructor body, whatever their position in the class.
     */
    Stroke stroke = new Stroke(CosmicStyle.gray0, 1);
    Fill backfill = CosmicStyle.gray3fill;
    public void paint(KWTGraphics g) {
      g.setStroke(stroke, null);
      g.setFill(backfill);
      path.fill(g);
      path.draw(g);
      // The preview square in the tab shows only RGB, always fully opaque.
      g.setFill(new Fill((byte)rs.getValue(),
                  (byte)gs.getValue(), (byte)bs.getValue(), 255));
      g.fillRect(9, bnd.h*.5f-7, 14, 14, 0);
      super.paint(g);
    }
    public void actionPerformed(ActionEvent e) {
      Object o = e.getSource();
      // A field value of 0.5 sets its slider to 127.
      if (o==rf)
        rs.setValue((int)(rf.getValue()*255f));
      else if (o==gf)
        gs.setValue((int)(gf.getValue()*255f));
      else if (o==bf)
        bs.setValue((int)(bf.getValue()*255f));
      else if (o==af)
        as.setValue((int)(af.getValue()*255f));
      // The flag tells showPanel to post an action event when the panel closes.
      changed = true;
      repaint();
    }
    public void adjustmentValueChanged(AdjustmentEvent e) {
      Object o = e.getSource();
      int i = ((Slider)e.getSource()).getValue();
      // With shift held, every channel takes the moved slider's value: dragging G to 200 sets all
      // four sliders to 200 and all fields to about 0.784.
      if (e.isShiftDown()) {
        rs.setValue(i); rf.setValue((float)i/255f);
        gs.setValue(i); gf.setValue((float)i/255f);
        bs.setValue(i); bf.setValue((float)i/255f);
        as.setValue(i); af.setValue((float)i/255f);
      }
      else if (o==rs)
        rf.setValue((float)i/255f);
      else if (o==gs)
        gf.setValue((float)i/255f);
      else if (o==bs)
        bf.setValue((float)i/255f);
      else if (o==as)
        af.setValue((float)i/255f);
      changed = true;
      repaint();
    }
	protected boolean processMouseEvent(MouseEvent e) {
	  switch (e.getID()) {
	  case 501:
	  case 502:
	    // A press or release on the tab (x<32) closes the panel.
	    if (e.getX()<32) {
	      end();
		  e.consume();
		}
	    break;
	  }
	  return super.processMouseEvent(e);
	}
	public void mouseClickedModal(MouseEvent e) {
	}
	/**
	 * Modal presses and releases also close the panel; the other modal callbacks are ignored.
	 */
	public void mousePressedModal(MouseEvent e) {
	  end();
	}
	public void mouseReleasedModal(MouseEvent e) {
	  end();
	}
	public void mouseMovedModal(MouseEvent e) {
    }
	public void mouseDraggedModal(MouseEvent e) {
    }
	public void mouseWheelMovedModal(MouseEvent e) {
	}
  }
}
