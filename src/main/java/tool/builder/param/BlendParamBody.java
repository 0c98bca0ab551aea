/*
 * Shows a blend mode as five checkboxes sharing one group and stores it as a one-element int
 * array, from 0 for off to 4 for alpha add. setParam selects the box that matches the stored mode,
 * and updateParam reads the selected box back into a new array. Any click triggers an update
 * through the owning panel.
 */
package tool.builder.param;

import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.event.ActionEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class BlendParamBody extends ParamBody
{
		BasicCheckbox off;
		BasicCheckbox blend;
		BasicCheckbox add;
		BasicCheckbox mult;
		BasicCheckbox aadd;

		BlendParamBody(ParamPanel.ParamC paramc, ParamDesc d)
		{
			super(paramc, d);

			CheckboxGroup group = new CheckboxGroup();

			off = new BasicCheckbox("OFF", group);
			off.setRect(8,3,64,14);
			add(off);

			blend = new BasicCheckbox("BLEND", group);
			blend.setRect(80,3,64,14);
			add(blend);

			add = new BasicCheckbox("ADD", group);
			add.setRect(152,3,64,14);
			add(add);

			mult = new BasicCheckbox("MULT", group);
			mult.setRect(224,3,64,14);
			add(mult);

			aadd = new BasicCheckbox("ALPHA ADD", group);
			aadd.setRect(296,3,64,14);
			add(aadd);

			off.addActionListener(this);
			blend.addActionListener(this);
			add.addActionListener(this);
			mult.addActionListener(this);
			aadd.addActionListener(this);
		}

		public void setParam(Updatable val)
		{
			int[] modes = (int[])val.getParam(desc.getParamID());
			// A missing array is shown as OFF, the same as an unknown mode number, which falls to
			// the default case below.
			if(modes == null)
			{
				off.setSelected(true);
			}else{
				// 0=off, 1=blend, 2=add, 3=mult, 4=alpha add
				switch(modes[0])
				{
					case 1:
						blend.setSelected(true);
					break;
					case 2:
						add.setSelected(true);
					break;
					case 3:
						mult.setSelected(true);
					break;
					case 4:
						aadd.setSelected(true);
					break;
					default:
						off.setSelected(true);

				}
			}
		}

		public boolean updateParam(LayoutingSheet.Selected selected)
		{
			// The array starts at 0, so if no box is selected the stored mode is 0, the same as
			// OFF.
			int[] mode = new int[1];
			if(off.isSelected())
			{
				mode[0] = 0;
			}else
			if(blend.isSelected())
			{
				mode[0] = 1;
			}else
			if(add.isSelected())
			{
				mode[0] = 2;
			}else
			if(mult.isSelected())
			{
				mode[0] = 3;
			}else
			if(aadd.isSelected())
			{
				mode[0] = 4;
			}
			selected.setParam(desc.getParamID(), mode, true, !desc.isStatic());
			return true;
	   }

	   public void actionPerformed(ActionEvent e)
	   {
			// Every box goes to the same full update. The panel reads all boxes again, so it does
			// not matter which one fired.
			paramc.updateParam();
			e.consume();
	   }
}
