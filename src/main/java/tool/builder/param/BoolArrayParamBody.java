/*
 * Shows a boolean array parameter as a row of checkboxes, one per label from the descriptor's
 * argument, and stores their states back as a boolean array of the same length.
 */
package tool.builder.param;

import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.event.ActionEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class BoolArrayParamBody extends ParamBody
{
		BasicCheckbox box[];

		BoolArrayParamBody(ParamPanel.ParamC paramc, ParamDesc d)
		{
			super(paramc, d);

			Object arg = d.getArgument();
			String[] str;
			CheckboxGroup group = null;
			// A plain String[] gives independent checkboxes. Any other argument is read as an
			// Object[] whose first element is the label array, and then the boxes share one
			// CheckboxGroup.
			if(arg instanceof String[])
			{
				str = (String[])arg;

			}else{
				str = (String[])((Object[]) arg)[0];

				group = new CheckboxGroup();
			}

			// The 400-pixel row is split evenly. With 4 labels, sub is 100, so the boxes start at
			// x 8, 108, 208 and 308 and each is 92 wide.
			int sub = 400/str.length;

			box = new BasicCheckbox[str.length];
			for(int i = 0; i < str.length; i++)
			{
				box[i] = new BasicCheckbox(str[i]);

				if(group != null)
				{
							box[i].setCheckboxGroup(group);
				}
				box[i].setRect(8+sub*i,3,sub-8,14);
				add(box[i]);
				box[i].addActionListener(this);
			}
		}


		public void setParam(Updatable val)
		{
			boolean[] values = (boolean[])val.getParam(desc.getParamID());

			// The stored array must have at least as many entries as there are boxes.
			for(int i = 0; i < box.length; i++)
			box[i].setSelected(values[i]);
		}

		public boolean updateParam(LayoutingSheet.Selected selected)
		{
			boolean[] values = new boolean[box.length];
			for(int i = 0; i < box.length; i++)
			{
				values[i] = box[i].isSelected();
			}

			selected.setParam(desc.getParamID(), values, true, !desc.isStatic());
			return true;
	   }

	   public void actionPerformed(ActionEvent e)
	   {
			paramc.updateParam();

			e.consume();
	   }
}
