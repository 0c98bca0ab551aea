/*
 * Shows a full-size modal overlay for editing a fill's texture matrix by dragging three handles
 * drawn over the edited object. The handles are the origin and the two axis tips of imat, the
 * inverse of the fill matrix, placed on screen through the object's matrix cmat and the builder's
 * container coordinates. Each drag, FIT or VERTICAL press rewrites imat, inverts it into mat,
 * copies mat into the owning FillParamBody's fillmat and calls updateParam(false), so the fill
 * parameter changes live. A double click, key code 27 or FINISH closes the overlay.
 */
package tool.builder.param;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.Stroke;
import raldelin.kwt.Updatable;
import raldelin.kwt.Window;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

import tool.builder.KWTBuilder;

class FillMatrixCanvas extends Window{
  KWTBuilder builder;
  FillParamBody fillparam;
  Updatable obj;
  Edit edit;
  /**
   * mat mirrors the fill matrix and imat is its inverse; handle positions and edits work on imat,
   * whose e5,e6 is the origin, e1,e2 the X axis vector and e3,e4 the Y axis vector.
   */
  KWTMatrix mat = new KWTMatrix(), imat = new KWTMatrix();
  /**
   * Object-to-canvas matrix and its inverse; they are only filled from a Component, so for any
   * other Updatable they stay as constructed.
   */
  KWTMatrix cmat = new KWTMatrix(), cimat = new KWTMatrix();
  /**
   * Grabbed handle: 0 none, 1 origin, 2 X axis tip, 3 Y axis tip.
   */
  int dragging = 0;
  int type = 0;
  Stroke matborder = new Stroke(CosmicStyle.white, 1.0f);
  final Vector2D scratch = new Vector2D();
  final Vector2D scratch2 = new Vector2D();
  final KWTMatrix inv = new KWTMatrix();
  float pressX, pressY, pressCX, pressCY;
  FillMatrixCanvas(FillParamBody body){
    super();
    builder = body.paramc.getKWTBuilder();
    fillparam = body;
    obj = body.paramc.getUpdatable();
    if(obj instanceof Component){
      cmat.set(((Component)obj).getMatrix());
      cimat.set(((Component)obj).getInvMatrix());
    }
    // Covers the whole builder root panel so every mouse event over the canvas reaches this
    // overlay.
    setRect(0, 0, ((KWTBuilder.RootPanel)builder.root).bnd.w, ((KWTBuilder.RootPanel)builder.root).bnd.h);
    mat.set(body.fillmat);
    mat.invert(imat);
    edit = new Edit();
    // Centres the 320-pixel-wide button panel horizontally and places it 120 pixels above the
    // bottom edge.
    edit.setRect((int)(bnd.w*0.5f)-160, bnd.h-120, 320, 84);
    add(edit);
    edit.fit.addActionListener(this);
    edit.finish.addActionListener(this);
    edit.vertical.addActionListener(this);
    setModal(true);
    addKeyListener(this);
  }
  public void paint(raldelin.kwt.KWTGraphics g){
    paintMat(g);
    // Handles are painted first so the button panel drawn by the superclass stays on top of them.
    super.paint(g);
  }
  void paintMat(KWTGraphics g){
    getCP(scratch);
    float cx = scratch.x, cy = scratch.y;
    getXP(scratch);
    drawAxis(cx, cy, scratch, CosmicStyle.orangefill, g);
    getYP(scratch);
    drawAxis(cx, cy, scratch, CosmicStyle.bluefill, g);
    g.setStroke(matborder, null);
    g.setFill(CosmicStyle.gray1fill);
    // The origin handle is 8 pixels across and grey; axis tips are 6 pixels across and coloured
    // orange for X and blue for Y.
    g.fillCircle(cx-4, cy-4, 8, 8);
    g.drawCircle(cx-4, cy-4, 8, 8);
  }
  void drawAxis(float cx, float cy, Vector2D p, Fill f, KWTGraphics g){
    // A white one-pixel line with no texture bound joins the origin to the axis tip before the
    // tip's circle is drawn.
    g.kglColor3f(1, 1, 1);
    g.kglLineWidth(1);
    g.kglBindTexture(0);
    // line primitive
    g.kglBegin(1);
    g.kglVertex2f(cx, cy);
    g.kglVertex2f(p.x, p.y);
    g.kglEnd();
    g.setStroke(matborder, null);
    g.setFill(f);
    g.fillCircle(p.x-3, p.y-3, 6, 6);
    g.drawCircle(p.x-3, p.y-3, 6, 6);
  }
  Vector2D getCP(Vector2D p){
		// The origin is imat's translation in object space; it is mapped through cmat to canvas
		// space and then to overlay coordinates.
		p.set(imat.e5, imat.e6);
		cmat.transform(p);
		builder.getContainerLocation(p.x, p.y, p);
		return p;
  }
  Vector2D getXP(Vector2D p){
		// The X tip is origin plus X axis vector, e.g. origin (10,20) and e1,e2 (100,0) give
		// object point (110,20).
		p.set(imat.e1, imat.e2).add(imat.e5, imat.e6);
		cmat.transform(p);
		builder.getContainerLocation(p.x, p.y, p);
		return p;
  }
  Vector2D getYP(Vector2D p){
    mat.invert(inv);
		p.set(imat.e3, imat.e4).add(imat.e5, imat.e6);
		cmat.transform(p);
		builder.getContainerLocation(p.x, p.y, p);
		return p;
  }
  void select(float x, float y){
		getCP(scratch);
		// The origin is tested first with a 6-pixel tolerance, so it wins when it overlaps an axis
		// tip; the tips use 5 pixels.
		if(Math.abs(x-scratch.x)<6 && Math.abs(y-scratch.y)<6){
		  dragging = 1;
		  return ;
		}
		getXP(scratch);
		if(Math.abs(x-scratch.x)<5 && Math.abs(y-scratch.y)<5){
		  dragging = 2;
		  return ;
		}
		getYP(scratch);
		if(Math.abs(x-scratch.x)<5 && Math.abs(y-scratch.y)<5){
		  dragging = 3;
		  return ;
		}
		dragging = 0;
  }
  public boolean processMouseEvent(MouseEvent e){
	switch(e.getID()){
	case 501:
		// A double click closes the overlay and skips the rest of this case, so no handle is
		// grabbed.
		if(e.getClickCount() == 2){
			disappear();
			break;
			}else{
		    select(e.getX(), e.getY());
		}
		pressX = e.getX();
		pressY = e.getY();
    getCP(scratch);
    pressCX = scratch.x;
    pressCY = scratch.y;
		break;
	case 504:
		dragged(e.getX(), e.getY());
		break;
	default:
		break;
	}
	// Consumed so the press or drag does not reach the builder canvas underneath.
	e.consume();
	return super.processMouseEvent(e);
  }
  public void keyPressed(KeyEvent e){
	if(e.getKeyCode() == 27)
		disappear();
	}
	void dragged(float x, float y){
  // Held across the matrix rewrite and fill update so painting never sees a half-updated matrix.
  synchronized(KWTManager.PAINT_LOCK){
		if(dragging == 1){
		  // Screen point goes back to canvas space and then through cimat into object space, the
		  // space imat's entries live in.
		  builder.getCanvasLocation(x, y, scratch);
		  cimat.transform(scratch);
		  imat.e5 = scratch.x;
		  imat.e6 = scratch.y;
		  imat.invert(mat);
		  fillparam.fillmat.set(mat);
		  fillparam.paramc.updateParam(false);
		  builder.repaintCanvas();
		  repaint();
    }else if(dragging == 2){
		  builder.getCanvasLocation(x, y, scratch);
		  cimat.transform(scratch);
		  // Axis handles store a vector relative to the origin, e.g. origin (10,20) and pointer at
		  // object (110,20) give X axis (100,0).
		  scratch.add(-imat.e5, -imat.e6);
		  imat.e1 = scratch.x;
		  imat.e2 = scratch.y;
		  imat.invert(mat);
		  fillparam.fillmat.set(mat);
		  fillparam.paramc.updateParam(false);
		  builder.repaintCanvas();
		  repaint();
  	}else if(dragging == 3){
  		  builder.getCanvasLocation(x, y, scratch);
  		  cimat.transform(scratch);
  		  scratch.add(-imat.e5, -imat.e6);
  		  imat.e3 = scratch.x;
  		  imat.e4 = scratch.y;
  		  imat.invert(mat);
  		  fillparam.fillmat.set(mat);
  		  fillparam.paramc.updateParam(false);
  		  builder.repaintCanvas();
  		  repaint();
    	}
	}
  }
  public void actionPerformed(ActionEvent e){
		if(e.getSource() == edit.finish){
			disappear();
		}else if(e.getSource() == edit.fit){
			// For a Figure this is overwritten by getRect; for a Component the object's own size
			// is used from (0,0).
			Rect2D r = new Rect2D(0, 0, 100, 100);
			if(obj instanceof Component){
				Component c = (Component)obj;
				imat.setRect(0, 0, c.bnd.w, c.bnd.h);
			}else if(obj instanceof Figure){
				Figure f = (Figure)obj;
				f.getRect(r);
				imat.setRect(r.x, r.y, r.w, r.h);
			}
				// If the object is neither a Component nor a Figure, imat is left unchanged but is
				// still written back.
				imat.invert(mat);
				fillparam.fillmat.set(mat);
				fillparam.paramc.updateParam(false);
				builder.repaintCanvas();
				repaint();
			}else if(e.getSource() == edit.vertical){
			getCP(scratch);
			Rect2D r = new Rect2D();
			if(obj instanceof Figure){
				Figure f = (Figure)obj;
				f.getRect(r);

			}else if(obj instanceof Component){
				Component c = (Component)obj;
				r.x = 0;
				r.y = 0;
				r.w = c.bnd.w;
				r.h = c.bnd.h;
			}
			// Builds the same bounds-based matrix as FIT and then swaps the two axis vectors, so
			// the fill's X direction runs along the rectangle's Y direction and vice versa.
			imat.setRect(r.x, r.y, r.w, r.h);
			float e1 = imat.e1;
			float e2 = imat.e2;
			imat.e1 = imat.e3;
			imat.e2 = imat.e4;
			imat.e3 = e1;
			imat.e4 = e2;
			imat.invert(mat);
			fillparam.fillmat.set(mat);
			fillparam.paramc.updateParam(false);
			builder.repaintCanvas();
			repaint();
		}
	}
  /**
   * Button panel with a grey rounded background; its buttons report to the enclosing canvas.
   */
  class Edit extends Container{
    FlatButton fit, finish, vertical;
    Stroke border;
    Edit(){
      border = new Stroke(CosmicStyle.gray4, 1);
      fit = new FlatButton("FIT");
      fit.setRect(14, 6, 80, 14);
      add(fit);
      finish = new FlatButton("FINISH");
      finish.setRect(236, 52, 80, 26);
      add(finish);
      vertical = new FlatButton("VERTICAL");
      vertical.setRect(100, 6, 80, 14);
      add(vertical);
    }
    public void paint(KWTGraphics g){
      g.setFill(CosmicStyle.gray1fill);
      g.setStroke(border, null);
      g.fillRect(0, 0, bnd.w, bnd.h, 2);
      g.drawRect(0, 0, bnd.w, bnd.h, 2);
      super.paint(g);
    }
  }
}
