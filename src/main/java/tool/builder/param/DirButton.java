/*
 * Draws a round direction dial whose needle runs from the center to the rim at angle theta plus an
 * offset. Pressing or dragging sets theta from the pointer and posts an action event, and
 * releasing posts one with the "released" command. setRect must be called first, because it sizes
 * the circle, fixes the center and registers the mouse listener.
 */
package tool.builder.param;

import raldelin.kwt.Circle;
import raldelin.kwt.Component;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.MouseEvent;

class DirButton extends Component{
		float w,h;
		float cx,cy;

		float theta;

		DrawingFigure circle;
		Stroke outline = new Stroke(1, CosmicStyle.white, 2, 0);
		Fill backfill = new Fill(46,46,46,255);

		float hpi = (float)(Math.PI * 0.5);
		float pi = (float)(Math.PI);
		/**
		 * The offset is added to theta when drawing and subtracted when reading the pointer. With
		 * the default of half pi, theta 0 points the needle at (cx, cy + cx).
		 */
		float off = hpi;

		public DirButton(){
			circle = new DrawingFigure(new Circle());
			circle.setFill(backfill);
			circle.setInnerStroke(outline);
		}

		public DirButton(float offset){
			this();
			off = offset;
		}

		   public void setRect(float x, float y, float w, float h, float pivx, float pivy)
		   {
				super.setRect(x,y,w,h,pivx,pivy);
				circle.setRect(0,0,w,h);
				this.cx = w*0.5f;
				this.cy = h*0.5f;

				addMouseListener(this);
		   }

		   public void setValue(float v){
			   theta = v;
			   repaint();
		   }

		   public float getValue(){
			   return theta;
		   }

		   public void paint(KWTGraphics g)
		   {
				circle.paint(g);

				float th = theta + off;
				// Both axes use cx as the radius, so the needle reaches the rim only when the
				// button is square.
				float ex = cx + (float)Math.cos(th) * cx;
				float ey = cy + (float)Math.sin(th) * cx;

				// 6913 = line (wireframe) mode, 6914 = fill mode, 1 = lines primitive
				g.setColor(CosmicStyle.white);
				g.kglFillMode(6913);
				g.kglLineWidth(2f);

				g.kglBegin(1);

				g.kglVertex2f(cx,cy);
				g.kglVertex2f(ex,ey);

				g.kglEnd();
				g.kglLineWidth(1);
				g.kglFillMode(6914);

				// A disabled dial is drawn with a thick red line from (1, h) to (w, 1) across it.
				if(!isEnabled())
				{
					g.setColor(CosmicStyle.red);
					g.kglFillMode(6913);
					g.kglLineWidth(4f);

					g.kglBegin(1);

					g.kglVertex2f(1,bnd.h);
					g.kglVertex2f(bnd.w,1);

					g.kglEnd();
					g.kglLineWidth(1);
					g.kglFillMode(6914);

				}

				super.paint(g);
		   }

		public void mousePressed(MouseEvent e)
		{
				float x = e.getX();
				float y = e.getY();
				e.consume();

				if(!isEnabled()) return;

				// atan2 gives the pointer angle around the center in (-pi, pi]. With the default
				// offset, a point straight to the right of center gives theta -pi/2.
				theta = (float)Math.atan2(y-cy, x-cx) - off;

				postActionEvent(e.getModifiers());
				repaint();

		}
		public void mouseDragged(MouseEvent e)
		{
				float x = e.getX();
				float y = e.getY();
				e.consume();

				if(!isEnabled()) return;

				theta = (float)Math.atan2(y-cy, x-cx) - off;

				postActionEvent(e.getModifiers());
				repaint();

		}
		public void mouseReleased(MouseEvent e)
		{
				float x = e.getX();
				float y = e.getY();
				e.consume();

				if(!isEnabled()) return;

				// Unlike press and drag, release does not repaint.
				theta = (float)Math.atan2(y-cy, x-cx) - off;
				postActionEvent("released", e.getModifiers());

		}
}
