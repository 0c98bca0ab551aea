/*
 * Edits an optional Animation parameter. A toggle decides whether an animation exists, and three
 * drag fields and a loop checkbox hold its start, end, speed and loop values. setParam copies a
 * stored Animation into the widgets and updateParam builds a new one from them for the selection.
 * Every widget reports to actionPerformed, which asks the owning panel to push the update.
 */
package tool.builder.param;

import raldelin.gfx.Animation;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;

import tool.DragField;
import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class AnimationParamBody extends ParamBody
{
		ToggleButton anime = new ToggleButton("ANIME");

		DragField sf,ef,spd;
		BasicCheckbox loopcheck;

		TextFigure minus;
		TextFigure decrescent;

		AnimationParamBody(ParamPanel.ParamC paramc, ParamDesc d)
		{
			super(paramc, d);

			anime.setTextStyle(new TextStyle("C21small"));
			anime.setRect(0,4,50,14);
			add(anime);

			sf = new DragField(false);
			sf.setFixParam(0.1f, 10, 0, 120);
			sf.setRect(64,4,45,14);
			sf.dynamicChange(true);
			add(sf);

			minus = new TextFigure("-");
			minus.setRect(114,4,10,12);
			addFigure(minus);

			ef = new DragField(false);
			ef.setFixParam(0.1f, 10, 0, 120);
			ef.setRect(134,4,45,14);
			ef.dynamicChange(true);
			add(ef);

			decrescent = new TextFigure(">");
			decrescent.setRect(184,4,10,12);
			addFigure(decrescent);

			spd = new DragField(false);
			spd.setFixParam(0.1f, 10, 0, 100);
			spd.setRect(204,4,45,14);
			spd.dynamicChange(true);
			add(spd);

			loopcheck = new BasicCheckbox("LOOP");
			loopcheck.setRect(254,4,64,14);
			add(loopcheck);


			anime.addActionListener(this);
			sf.addActionListener(this);
			ef.addActionListener(this);
			spd.addActionListener(this);
			loopcheck.addActionListener(this);
		}

		/**
		 * The value widgets can be used only while the toggle is on. This runs after every load
		 * and every toggle click so they follow it.
		 */
		void updateEnables()
		{
			boolean enabled = anime.isSelected();

			sf.setEnabled(enabled);
			ef.setEnabled(enabled);
			spd.setEnabled(enabled);
			loopcheck.setEnabled(enabled);
		}

		public void setParam(Updatable val)
		{
			Animation anim = (Animation)val.getParam(desc.getParamID());

			// A null parameter means there is no animation. Only the toggle is cleared, and the
			// fields keep their previous numbers, so turning the toggle back on reuses them.
			if(anim != null)
			{
				sf.setValue(anim.starttime);
				ef.setValue(anim.endtime);
				spd.setValue(anim.speed);
				loopcheck.setSelected(anim.loop);
				anime.setSelected(true);
			}else{
				anime.setSelected(false);
			}

			updateEnables();
		}

		public boolean updateParam(LayoutingSheet.Selected selected)
		{
			return updateParam(selected, true);
		}
	   public boolean updateParam(LayoutingSheet.Selected selected, boolean updatemotion)
	   {
			// With the toggle off, a null Animation is stored, which removes the parameter. The
			// motion flag given to setParam is true whatever updatemotion is.
			Animation anim = null;
			if(anime.isSelected())
			{
				anim = new Animation(sf.getValue(), ef.getValue(), spd.getValue(), loopcheck.isSelected());
			}
			selected.setParam(desc.getParamID(), anim, true, !desc.isStatic());
			return true;
	   }


	   public void actionPerformed(ActionEvent e)
	   {
			if(e.getSource() == anime)
			{
					updateEnables();
			}
			// The flag passed on is true for a toggle click or an event with the "released"
			// command, and false for any other event from the fields.
			paramc.updateParam(e.getSource() == anime || "released".equals(e.getActionCommand()));

			e.consume();
	   }
}
