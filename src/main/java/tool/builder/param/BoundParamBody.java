/*
 * Edits a Rect2D parameter through four drag fields for x, y, width and height. setParam copies
 * the rectangle into the fields and updateParam builds a new Rect2D from them for the selection.
 * Field events reach actionPerformed, which asks the owning panel to update.
 */
package tool.builder.param;

import raldelin.geom.Rect2D;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Updatable;
import raldelin.kwt.event.ActionEvent;

import tool.DragField;
import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class BoundParamBody extends ParamBody
{
		DragField x,y,w,h;

		BoundParamBody(ParamPanel.ParamC paramc, ParamDesc d)
		{
			super(paramc, d);


			TextFigure label = new TextFigure("X:");
			label.setAlignment(3);
			label.setRect(8,3,24,14);
			addFigure(label);

			x = new DragField(true);
			x.setFixParam(0.5f,1,-2000,2000);
			x.setValue(0.0f);
			x.setRect(32,3,64,14);
			x.dynamicChange(true);
			add(x);


			label = new TextFigure("Y:");
			label.setAlignment(3);
			label.setRect(104,3,24,14);
			addFigure(label);

			y = new DragField(true);
			y.setFixParam(0.5f,1,-2000,2000);
			y.setValue(0.0f);
			y.setRect(128,3,64,14);
			y.dynamicChange(true);
			add(y);


			label = new TextFigure("      W:");
			label.setAlignment(3);
			label.setRect(200,3,56,14);
			addFigure(label);

			w = new DragField(true);
			w.setFixParam(0.5f,1,1,2000);
			w.setValue(0.0f);
			w.setRect(264,3,64,14);
			w.dynamicChange(true);
			add(w);

			label = new TextFigure("H:");
			label.setAlignment(3);
			label.setRect(336,3,24,14);
			addFigure(label);

			h = new DragField(true);
			h.setFixParam(0.5f,1,1,2000);
			h.setValue(0.0f);
			h.setRect(360,3,64,14);
			h.dynamicChange(true);
			add(h);


			x.addActionListener(this);
			y.addActionListener(this);
			w.addActionListener(this);
			h.addActionListener(this);
		}

		public void setParam(Updatable val)
		{
			Rect2D rect = (Rect2D)val.getParam(desc.getParamID());

			x.setValue(rect.x);
			y.setValue(rect.y);
			w.setValue(rect.w);
			h.setValue(rect.h);
			repaint();
		}

		public boolean updateParam(LayoutingSheet.Selected selected)
		{
			return updateParam(selected, true);
		}

	   /**
	    * updatemotion is passed to setParam unchanged, unlike the animation body, which always
	    * passes true.
	    */
	   public boolean updateParam(LayoutingSheet.Selected selected, boolean updatemotion)
	   {
			// Each call builds a new Rect2D instead of changing the one read in setParam.
			Rect2D rect = new Rect2D();

			rect.x = x.getValue();
			rect.y = y.getValue();
			rect.w = w.getValue();
			rect.h = h.getValue();
			selected.setParam(desc.getParamID(), rect, updatemotion, !desc.isStatic());
			return true;
	   }


	   public void actionPerformed(ActionEvent e)
	   {
			// The flag given to the panel is true only when the field event carries the "released"
			// command. Every other event from the fields passes false.
			paramc.updateParam("released".equals(e.getActionCommand()));

			e.consume();
	   }
}
