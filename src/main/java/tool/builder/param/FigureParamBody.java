/*
 * Edits a Figure parameter through a text field and by drag and drop. setParam shows a name for
 * the stored figure and keeps the figure in fig. updateParam turns the text back into a figure
 * according to type, stores it, and calls setParam again so the field shows the result. Typing
 * sets type 0, where names starting with R or C give rounded rectangles or circles, and dropping a
 * library figure or an image sets type 1 or 2. updateParam uses val, which only setParam assigns,
 * so setParam must run first.
 */
package tool.builder.param;

import raldelin.geom.Rect2D;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Circle;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.DrawingObject;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Library;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.TextEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;
import tool.builder.ResourceSet;

class FigureParamBody extends ParamBody implements DropTarget
{

		Figure fig;
		BasicTextField figname;

		int type = 0; //0=mod, 1=lib fig, 2=image

		Updatable val;

		FigureParamBody(ParamPanel.ParamC paramc, ParamDesc d)
		{
			super(paramc,d);

			figname = new BasicTextField();
			figname.setRect(32,2,100,16);
			add(figname);
			figname.addTextListener(this);


			setDropTarget(this);
		}

		public void setParam(Updatable val)
		{
			this.val = val;
			Figure figure = (Figure)val.getParam(desc.getParamID());
			if(figure == null)
			{
				figname.setText("% nothing %");
				fig = null;
			}else{
					String name = "% custom figure %";
					if(figure instanceof DrawingFigure)
					{
							DrawingObject fobj = ((DrawingFigure)figure).getDrawingObject();
							if(fobj instanceof Rectangle)
							{
								// The corner radius is rounded to the nearest integer, so round
								// 3.6 becomes R4 and 0 becomes plain R.
								int radius = (int)(((Rectangle)fobj).round + 0.5);

								name="R";

								if(radius > 0)
								{
									name += radius;
								}

							}else
							if(fobj instanceof Circle)
							{
								name="C";
							}
					}else
					if(figure instanceof ImageFigure)
					{
							name = "% Image %";
					}

					figname.setText(name);
					// fig follows the parameter. A null parameter clears fig in the branch above.
					fig = figure;
			}

			repaint();
		}

		public boolean updateParam(LayoutingSheet.Selected selected)
		{
			return updateParam(selected, true);
		}

	   public boolean updateParam(LayoutingSheet.Selected selected, boolean updatemotion)
	   {
			String name = figname.getText();
			DrawingObject fobj = null;

			if(type==0)
			{

					if(name.startsWith("R") || name.startsWith("r"))
					{
							int radius = 0;

							// Reads the digits after the first letter and stops at the first
							// non-digit, so R12 gives 12, r3x gives 3, and R alone gives 0.
							for(int i = 1; i < name.length(); i++)
							{
								char c = name.charAt(i);
								if(c >= '0' && c <= '9')
								{
								}else{
									break;
								}

								radius *= 10;
								radius += c - '0';
							}

							boolean set=false;
							if(fig != null && fig instanceof DrawingFigure)
							{
								fobj = ((DrawingFigure)fig).getDrawingObject();
								Rect2D rr = new Rect2D();
								fig.getRect(rr);

								if(fobj instanceof Rectangle)
								{
									// Limits the radius to half the shorter side, so for a 10 by
									// 40 rectangle R12 becomes 5. The existing rectangle is then
									// reset to the figure's current bounds with the new radius.
									float min = Math.min(((Rectangle)fobj).w, ((Rectangle)fobj).h) * 0.5f;

									radius = (int)Math.min(min, radius);
									((Rectangle)fobj).set(rr.x, rr.y, rr.w,rr.h, radius);
									set = true;
								}
							}
							if(!set)
							{
									DrawingFigure newFig = new DrawingFigure(new Rectangle(0,0,radius*2,radius*2,radius));

									// fobj is non-null here only when fig was a DrawingFigure of
									// another shape, and the new figure takes its strokes.
									if(fobj != null)
									{
										newFig.setInnerStroke(((DrawingFigure)fig).getInnerStroke());
										newFig.setOuterStroke(((DrawingFigure)fig).getOuterStroke());
									}
									fig = newFig;
							}
					}
					// A name starting with neither letter leaves fig as it was, and fig is stored
					// again unchanged.
					if(name.startsWith("C") || name.startsWith("c"))
					{
							boolean set = false;
							if(fig != null && fig instanceof DrawingFigure)
							{
								fobj = ((DrawingFigure)fig).getDrawingObject();
								if(fobj instanceof Circle)
								{
									set = true;
								}
							}
							if(!set)
							{
									DrawingFigure newFig = new DrawingFigure(new Circle());

									if(fobj != null)
									{
										newFig.setInnerStroke(((DrawingFigure)fig).getInnerStroke());
										newFig.setOuterStroke(((DrawingFigure)fig).getOuterStroke());
									}

									fig = newFig;
							}
					}


			}else
			if(type == 1)
			{
				// Type 1 replaces fig with a new library figure and keeps the old bounds. If fig
				// is null, the new figure keeps its own bounds.
				Object figClass = KWTManager.getBaseLibrary().getFigure(name);

				if(figClass instanceof Library.FigureClass)
				{
					try{
						Rect2D bounds = fig != null ? fig.getRect(new Rect2D()) : null;
						fig = ((Library.FigureClass)figClass).createFigure();
						if(bounds != null)
						{
							fig.setRect(bounds.x, bounds.y, bounds.w, bounds.h);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}

			}else
			if(type == 2)
			{
					Texture tex = KWTManager.getLibrary().getImage(name);
					if(tex != null)
					{
							float w = tex.getWidth();
							float h = tex.getHeight();

							// The image figure is sized to the texture's width and height. An
							// unknown image name leaves fig unchanged.
							fig = new ImageFigure(name, new KWTColor(208,208,208), 0,0,w,h, 0,0,w,h);
					}
			}else{
				// A type outside 0 to 2 stores nothing.
				return false;
			}

			selected.setParam(desc.getParamID(), fig, true, !desc.isStatic());

			// Runs setParam on val again so the text field and fig are rebuilt from the parameter.
			setParam(val);
			return true;
	   }

	   public void textValueChanged(TextEvent e)
	   {
			if(e.getSource() == figname)
			{
					// Any edit switches back to shape-name parsing, even after a drop chose a
					// library figure or an image.
					type = 0;
					paramc.updateParam();
			}
			e.consume();
	   }


		   public boolean acceptDrop(DropTargetEvent e)
		   {
				// dropped depends on this filter, because it treats any value that is not a
				// FigureClass as an image.
				if(e.getData() instanceof ResourceSet && (((ResourceSet)e.getData()).val instanceof Library.FigureClass || ((ResourceSet)e.getData()).val instanceof GLImage))
				{
						return true;
				}else{
						return false;
				}
		   }

		   public KWTCursor getCursor()
		   {
				return null;
		   }

		   void dropped(DropTargetEvent e)
		   {
				synchronized(KWTManager.PAINT_LOCK)
				{
						String name = ((ResourceSet)(e.getData())).key;
						figname.setText(name);
						if(((ResourceSet)(e.getData())).val instanceof Library.FigureClass)
						{
							type = 1;
						}else{
							type = 2;
						}

						// The drop passes true, while typing goes through the update call with no
						// argument.
						paramc.updateParam(true);
			   }
		   }

}
