/*
 * Shows a boolean parameter as a grouped ON/OFF pair of checkboxes. The value is a one-element
 * boolean array: setParam reads index 0, updateParam rebuilds it, and each click asks the owning
 * panel to update.
 */
package tool.builder.param;

import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.event.ActionEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class BooleanParamBody extends ParamBody
{
		BasicCheckbox on,off;

		BooleanParamBody(ParamPanel.ParamC paramc, ParamDesc d)
		{
			super(paramc, d);
			CheckboxGroup group = new CheckboxGroup();

			on = new BasicCheckbox("ON");
			on.setCheckboxGroup(group);
			on.setRect(8,3,48,14);
			add(on);

			off = new BasicCheckbox("OFF");
			off.setCheckboxGroup(group);
			off.setRect(64,3,48,14);
			add(off);


			on.addActionListener(this);
			off.addActionListener(this);
		}

		public void setParam(Updatable val)
		{
			if(((boolean[])val.getParam(desc.getParamID()))[0])
			{
				on.setSelected(true);
			}else{
				off.setSelected(true);
			}
		}

		public boolean updateParam(LayoutingSheet.Selected selected)
		{
			// Only the ON box is read, so if neither box were selected the stored value would be
			// false.
			selected.setParam(desc.getParamID(), new boolean[]{on.isSelected()}, true, !desc.isStatic());
			return true;
	   }

	   public void actionPerformed(ActionEvent e)
	   {
			paramc.updateParam();

			e.consume();
	   }
}
