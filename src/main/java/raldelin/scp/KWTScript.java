/*
 * Provides the script base for UI panels. It holds one `Container`, and most methods find a named
 * component or figure inside it via `Container.findNamedComponent` or `findNamedFigure`, then
 * forward the call (animation play, frame moves, text, colour, visibility, focus). Methods guarded
 * by `c!=null` do nothing or return defaults until `setContainer` is called. Others, such as
 * `setText`, `setImage` and `setVisible(boolean)`, dereference `c` directly and need it set first.
 * The class also reads script arguments from the container, queues action events and reads game
 * and client settings.
 */
package raldelin.scp;

import ga2.client.GetAmped2;
import ga2.data.TournamentData;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.ui.DogfightStagePanel;

import raldelin.app.Sound;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextField;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.SoundManager;

public class KWTScript extends KScript{
	/**
	 * The container this script works on. It is null until `setContainer` is called.
	 */
	Container c;

	public void setContainer(Container _c) {
		c=_c;
	}

	public Component getComponent(String name) {
		if (c!=null) {
			Component _c = Container.findNamedComponent(name, c);
			return _c;
		}
		return null;
	}

	public void play(float sf,float ef,float speed, int lpc) {
		if (c!=null) {
			c.play(sf, ef, speed, lpc);
		}
	}
	/**
	 * Acts only when the named component is a `Container`. A plain component, a figure or a
	 * missing name is ignored.
	 */
	public void play(String name, float sf,float ef,float speed, int lpc) {
		if (c!=null) {
			Component _c = Container.findNamedComponent(name, c);
			if(_c instanceof Container){
				((Container)_c).play(sf, ef, speed, lpc);
			}			
		}
	}
	/**
	 * Runs `performMethod` on the named container, exactly as `performMethod(name, method)` does.
	 */
	public void play(String name,String method) {
		if (c!=null) {
			Component _c = Container.findNamedComponent(name, c);
			if(_c instanceof Container){
				((Container)_c).performMethod(method);
			}			
		}
	}

	public void performMethod(String name,String method) {
		if (c!=null) {
			Component _c = Container.findNamedComponent(name, c);
			if(_c instanceof Container){
				((Container)_c).performMethod(method);
			}			
		}
	}

	
	public void moveTo(float f,float speed) {
		if (c!=null) {
			c.moveFrameTo(f, speed);
		}
	}
	/**
	 * Looks the name up with `c.findComponent` rather than `findNamedComponent`, then moves only a
	 * `Container`.
	 */
	public void moveTo(String name, float f,float speed) {
		if (c!=null) {
			Component _c = c.findComponent(name);
			if(_c instanceof Container){
				((Container)_c).moveFrameTo(f, speed);
			}			
		}
	}
	public void skipTo(float f) {
		if (c!=null) {
			c.skipFrameTo(f);
		}
	}
	public void skipTo(String name, float f) {
		if (c!=null) {
			Component _c = c.findComponent(name);
			if(_c instanceof Container){
				((Container)_c).skipFrameTo(f);
			}			
		}
	}
	/**
	 * An id with no sound gives null and is silently skipped.
	 */
	public void playSound(int sid) {
		Sound s=SoundManager.getSound(sid);
		if(s!=null)s.play(false);
	}

	/**
	 * Yields 0 when there is no container or the argument is not a `Number`. Fractions are
	 * truncated by `intValue`, so 2.9 gives 2.
	 */
	public int argi(int i) {
		if (c==null) return 0;

		Object o = c.getScriptArgument(i);
		if (o instanceof Number) {
			return ((Number)o).intValue();
		}
		return 0;
	}

	/**
	 * Accepts a `Boolean` or a `boolean[]`, reading element 0 of the array. Anything else gives
	 * false.
	 */
	public boolean argb(int i) {
		if (c==null) return false;

		Object o = c.getScriptArgument(i);
		if (o instanceof Boolean) {
			return (Boolean)o;
		} else if (o instanceof boolean[]) {
			return ((boolean[])o)[0];
		}
		return false;
	}
	public Object argv(int i) {
		if (c==null) return null;

		return c.getScriptArgument(i);
	}

	/**
	 * With `removeentry` set, the container disappears. Otherwise its entry is kept but its
	 * component is cleared via `changeComponent(null)`.
	 */
	public void disappear(boolean removeentry) {
		if (c!=null) {
			if (removeentry) {
				c.disappear();
			} else {
				Container.ComponentEntry cd = (Container.ComponentEntry)c.getEntry();
				if(cd!=null)cd.changeComponent(null);
			}
		}
	}

	public void setText(String name,String s) {
		c.setText(name, s);
	}

	public void setImage(String name, String imgname) {
		c.setImage(name, imgname);
	}

	/**
	 * True only for an `ImageFigure` whose texture is set.
	 */
	public boolean hasImage(String name) {
		Figure _f = Container.findNamedFigure(name, c);
		if (_f instanceof ImageFigure) {
			if (((ImageFigure)_f).getTexture()!=null) {
				return true;
			}
			return false;
		}
		return false;
	}

	public void setColor(String name, KWTColor c) {
		setColor(name, c.getInt());
	}

	/**
	 * Applies the colour according to the figure's kind. When no figure has that name, it falls
	 * back to a component of that name, passing the name and value along.
	 */
	public void setColor(String name, int rgba) {
		Figure _f = Container.findNamedFigure(name, c);
		if (_f instanceof ImageFigure) {
			ImageFigure imgf = (ImageFigure)_f;
			imgf.setColor(new KWTColor(rgba));
		} else if (_f instanceof DrawingFigure) {
			((DrawingFigure)_f).setFill(new Fill(new KWTColor(rgba)));
		} else if (_f instanceof TextFigure) {
			((TextFigure)_f).setColor(new KWTColor(rgba));
		}
		if(_f==null){
			Component _c = Container.findNamedComponent(name, c);
			if(_c!=null)_c.setColor(name,rgba);
		}
		
	}

	/**
	 * Unknown names and other figure kinds give `KWTColor(-1)`. Unlike `setColor`, components are
	 * not consulted.
	 */
	public KWTColor getColor(String name) {
		Figure _f = Container.findNamedFigure(name, c);
		if (_f instanceof ImageFigure) {
			return new KWTColor(((ImageFigure)_f).getColor());
		} else if (_f instanceof DrawingFigure) {
			Fill f=((DrawingFigure)_f).getFill();
			return new KWTColor(f.getColor());
		} else if (_f instanceof TextFigure) {
			return new KWTColor(((TextFigure)_f).getColor());
		}
		return new KWTColor(-1);
	}

	
	public void setEnabled(String name, boolean b) {
		Component _c = Container.findNamedComponent(name, c);
		if(_c!=null)_c.setEnabled(b);
	}
	
	public void setEnabled(boolean b) {
		if(c!=null)c.setEnabled(b);
	}

	/**
	 * A component of that name takes priority, and figures are searched only when none is found.
	 */
	public void setVisible(String name, boolean b) {
		Component _c = Container.findNamedComponent(name, c);
		if(_c!=null){_c.setVisible(b);}
		else{
			Figure _f = Container.findNamedFigure(name, c);
			if(_f!=null)_f.setVisible(b);
		}
	}
	public void setVisible(boolean b) {
		c.setVisible(b);
	}
	/**
	 * Checks components first, then figures, and gives false when neither has the name.
	 */
	public boolean isVisible(String name) {
		Component _c = Container.findNamedComponent(name, c);
		if (_c!=null) return _c.isVisible();
		Figure _f = Container.findNamedFigure(name, c);
		if (_f!=null) return _f.isVisible();
		return false;
	}

	public void requestFocus(String name) {
		Component _c = Container.findNamedComponent(name, c);
		if (_c!=null) _c.requestFocus();
	}
	
	public void requestFocus() {
		if(c!=null)c.requestFocus();
	}


	/**
	 * The container is set as the event source, and the event is queued for later delivery rather
	 * than handled here.
	 */
	public void postActionEvent(String cmd) {
		if(c!=null){
			ActionEvent e=new ActionEvent(33024,0,cmd);
			e.setSource(c);
			KWTManager.getEventQueue().postEvent(e);
		}
	}
	
	/**
	 * Gives null for a missing name, a component that is not a `TextField`, or empty text, so it
	 * never returns "".
	 */
	public String getText(String name) {
		Object o = Container.findNamedComponent(name, c);
		if (o!=null) {
			String s=null;
			if(o instanceof TextField){
				s=((TextField)o).getText();
			}
			if(s!=null && !s.equals("")){
				return s;
			}
		}
		return null;
	}

	/**
	 * Picks tournament id 9 for a team `DogfightStagePanel`, 8 for other dogfight panels and 0
	 * when no such panel is active. It then returns that entry's `teamcombotime`.
	 */
	public int getTeamComboTime() {
		int id=0;
		GetAmped2 ga2=GetAmped2.getAmped2();
		if(ga2!=null && ga2.getStageConnector()!=null && ga2.getStageConnector().getStagePanel()!=null
			&&ga2.getStageConnector().getStagePanel() instanceof DogfightStagePanel){
			if(((DogfightStagePanel)ga2.getStageConnector().getStagePanel()).teamfight) id=9;
			else id=8;
		}
		TournamentData stageData=GameSetting.getSetting().getTournament(id);
		return stageData.teamcombotime;
	}
	
	public boolean onRegistAccount(){
		// True when title account registration is enabled and no preset uid exists.
		return (GameSetting.getSetting().titleaccountregistrationenabled && GetAmped2.getAmped2().preset_uid==null);
	}
	
	public boolean isLogged(){
		// True when client flag 0 is set or the maintenance flag is on.
		return (ClientSetting.getSetting().isFlag(0) || GetAmped2.getAmped2().maintenance);
	}
}
