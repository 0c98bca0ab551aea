/*
 * Edits a color parameter with one color button. setParam packs the stored KWTColor into an int
 * for the button, updateParam passes the button's KWTColor to the selection, and each button
 * action asks the owning panel to update.
 */
package tool.builder.param;

import raldelin.kwt.KWTColor;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Updatable;
import raldelin.kwt.event.ActionEvent;

import tool.ColorButton2;
import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class ColorParamBody extends ParamBody
{
		ColorButton2 color = new ColorButton2(true);

		ColorParamBody(ParamPanel.ParamC paramc, ParamDesc d)
		{
			super(paramc, d);

			color.setRect(32,2,16,16);
			add(color);
			color.addActionListener(this);
		}

		public void setParam(Updatable val)
		{
			KWTColor c = (KWTColor)val.getParam(desc.getParamID());
			// Packs the color as RGBA with red in the top byte, so r 255, g 0, b 0, a 255 gives
			// 0xFF0000FF.
			color.setColor(((c.r&0xFF)<<24)|((c.g&0xFF)<<16)|((c.b&0xFF)<<8)|(c.a&0xFF));
			repaint();
		}

		public boolean updateParam(LayoutingSheet.Selected selected)
		{
			KWTColor c = color.getColor();
			selected.setParam(desc.getParamID(), c, true, !desc.isStatic());
			return true;
	   }

	   public void actionPerformed(ActionEvent e)
	   {
			paramc.updateParam();

			e.consume();
	   }
}
