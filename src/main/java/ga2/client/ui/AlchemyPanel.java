/*
 * Runs an alchemy dialog: the user picks an accessory core from the owned items, then charges
 * material items whose power, trick and life values fill three gauges toward the core's
 * requirements. AlchemyPanel keeps the chosen core and a table of charged counts by item id. The
 * inner ForcePanel adds up the totals, draws the gauges and the success rate, and decides when OK
 * may be pressed. Holding the mouse on a material with a modifier bit repeats charging or reducing
 * each frame. getResult turns the core and the table into an AlchemyMachine.Info, and showResult
 * pops up ResultDialog with the produced item.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.AlchemyMachine;
import ga2.data.MaterialData;
import ga2.data.ShopData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.ItemDescription;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.ShopItemPreview;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;

public class AlchemyPanel extends Container {
	KWTStruct srt;
	
	Container ok, cancel, reset;
	UserInfo info;
	UserItems items;
	EquipButton core;
	ScrollPane scroll;
	ItemIconBoard2 icons;
	Container notice;
	UserItems.Item corei;
	MaterialData corem;
	/**
	 * Charged materials keyed by item id, each an AlchemyMachine.Material whose num is how many of
	 * that item are charged; an entry is removed when its num drops to zero.
	 */
	Inttable mattable = new Inttable();
	/**
	 * Outcome code: 0 after OK, 1 after Cancel, 2 when the user owns no cores, and 3 or 4 from the
	 * core's success list; it stays -1 until one of these is set.
	 */
	int event = -1;
	
	ForcePanel force;
	
	/**
	 * Loads the layout and looks up its named parts. OK starts disabled until a core is chosen and
	 * all gauges are full, and the icon board's capacity is set to 10 by 1 inside the scroll pane.
	 */
	public AlchemyPanel(){
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/alchemy.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		ok = (Container)findNamedComponent("ok", this);
		ok.addActionListener(this);
		cancel = (Container)findNamedComponent("cancel", this);
		cancel.addActionListener(this);
		reset = (Container)findNamedComponent("reset", this);
		reset.addActionListener(this);
		core = (EquipButton)findNamedComponent("core", this);
		core.addActionListener(this);
		core.popuppos = 3;
		
		ok.setEnabled(false);
		force = new ForcePanel();
		force.setContainer((Container)findNamedComponent("force", this));
		notice = (Container)findNamedComponent("notice", this);
		scroll = (ScrollPane)findNamedComponent("scroll", this);
		icons = new ItemIconBoard2();
		icons.setCapacity(10, 1);
		icons.setBalloonHelp(true);
		scroll.setContent(icons);
		icons.addMouseListener(this);
	}
	
	/**
	 * setCore(null) runs before setMaterials, because setMaterials uses corei to hold one core
	 * back from the board counts; both need items to be set first.
	 */
	public void setData(UserData ud){
		info = ud.info;
		items = ud.items;
		setCore(null);
		setMaterials();
	}
	
	public void close(){
		Component p = this.getParent();
		if(p instanceof AmpedDialog){
			((AmpedDialog)p).end();
		}
	}
	
	/**
	 * Rebuilds the core picker from every accessory-core item, resets the gauges for the new core
	 * and sets event. With no cores, event becomes 2. Otherwise, when a core is chosen, the loop
	 * stops at the first success item the user can still get, so event is 3 only if none is
	 * getable and 4 otherwise. A null core while cores exist leaves event as it was.
	 */
	void setCore(UserItems.Item c){
		GameSetting set = GameSetting.getSetting();
		UserItems.Item[] mi = items.getItems();
		ArrayList a = new ArrayList();
		for(int l = 0; l < mi.length; l++)
			if(mi[l].isAccessoryCore())
				a.add(mi[l]);
		core.setItems(c, (UserItems.Item[])a.toArray(new UserItems.Item[a.size()]), null);
		corei = c;
		corem = c != null ? set.getMaterial(c.id) : null;
		force.setCore(corem);
		changeEnables();
		if(a.size() == 0)
			event = 2;
		else{
			if(corem != null){
				UserItems.Item[] suc = corem.alchemy.success;
				int l;
				for(l = 0; l < suc.length && !items.isGetable(suc[l]); l++);
				event = l == suc.length ? 3 : 4;
			}
		}
	}
	
	/**
	 * Lists the items from list 12 whose material has no card skill and adds at least one of
	 * power, trick or life, then lowers the core's count on the board. Clearing mattable here
	 * discards every charge, so callers pair this with setCore, which resets the gauges.
	 */
	void setMaterials(){
		GameSetting set = GameSetting.getSetting();
		UserItems.Item[] mi = items.getList(12);
		ArrayList a = new ArrayList();
		for(int l = 0; l < mi.length; l++){
			MaterialData m = set.getMaterial(mi[l].id);
			if(m.cardskill <= 0 && (m.power != 0 || m.trick != 0 || m.life != 0))
				a.add(mi[l]);
		}
		icons.setItems((UserItems.Item[])a.toArray(new UserItems.Item[a.size()]));
		icons.reduce(corei);
		mattable.clear();
	}
	
	/**
	 * OK and Cancel disable the parent and only record event 0 or 1; nothing here closes the
	 * dialog. Picking a core rebuilds the board, which drops the charges made for the previous
	 * core.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		String cmd = e.getActionCommand();
		if(src == ok){
			getParent().setEnabled(false);
			playSound(1005);
			ok.performMethod("blink");
			event = 0;
		}
		else if(src == cancel){
			getParent().setEnabled(false);
			playSound(1005);
			event = 1;
		}
		else if(src == core){
			if("select".equals(cmd)){
				setCore((UserItems.Item)e.getArgument());
				setMaterials();
			}
		}
		else if(src == reset){
			playSound(1029);
			reset();
		}
	}
	
	/**
	 * Press-and-hold state: sel is the held icon index (-1 when none), modifiers the pressed bits,
	 * repeattime the clock time of the next repeat, and repeat the count of repeats so far.
	 */
	private int repeattime;
	private int repeat;
	private int modifiers;
	private int sel = -1;
	
	/**
	 * Acts once right away on press, then arms the repeat 450 clock units later; a press while
	 * another hold is active is ignored.
	 */
	public void mousePressed(MouseEvent e){
		if(e.getSource() == icons && sel == -1){
			int s = icons.getSelectedIndex();
			if(s >= 0){
				int mod = e.getModifiers();
				// modifier bit 0x40 adds a material, bit 0x80 takes one back
				if((mod & 0x40) != 0)
					charge(icons.getSelectedItem());
				else if((mod & 0x80) != 0)
					reduce(icons.getSelectedItem());
				sel = s;
				modifiers = mod;
				repeattime = getClock().getTime() + 450;
				repeat = 0;
			}
		}
	}
	
	public void mouseReleased(MouseEvent e){
		sel = -1;
		modifiers = 0;
	}
	
	/**
	 * Moving off the held icon ends the hold. Otherwise each due repeat charges or reduces once
	 * more. Repeats 1 to 10 wait 50 units and later ones wait 10, so a long hold speeds up.
	 */
	public void updateFrame(){
		super.updateFrame();
		if(sel >= 0){
			if(sel != icons.getSelectedIndex()){
				sel = -1;
				modifiers = 0;
			}
			else{
				int t = getClock().getTime();
				if(repeattime < t){
					repeat++;
					repeattime = t + (repeat > 10 ? 10 : 50);
					if((modifiers & 0x40) != 0)
						charge(icons.getSelectedItem());
					else if((modifiers & 0x80) != 0)
						reduce(icons.getSelectedItem());
				}
			}
		}
	}
	
	/**
	 * Charges one of item i if any are left. inum is the owned count, minus one when i has the
	 * core's id, since the core itself is used; for example, 3 owned of the core's id gives inum
	 * 2, so a third charge returns early. The paint lock keeps the table, gauges and board counts
	 * changing together.
	 */
	void charge(UserItems.Item i){
		synchronized(KWTManager.PAINT_LOCK){
			int inum = i.num - (corei != null && i.id == corei.id ? 1 : 0);
			AlchemyMachine.Material m = (AlchemyMachine.Material)mattable.get(i.id);
			if(m != null){
				if(inum <= m.num)
					return;
				m.num += 1;
			}
			else{
				if(inum <= 0)
					return;
				m = new AlchemyMachine.Material();
				m.id = i.id;
				m.num = 1;
				mattable.put(i.id, m);
			}
			force.charge(GameSetting.getSetting().getMaterial(i.id));
			icons.reduce(i);
			changeEnables();
		}
	}
	
	/**
	 * Undoes one charge of i. It does nothing when none is charged, and it removes the table entry
	 * when the count reaches zero.
	 */
	void reduce(UserItems.Item i){
		synchronized(KWTManager.PAINT_LOCK){
			AlchemyMachine.Material m = (AlchemyMachine.Material)mattable.get(i.id);
			if(m != null && m.num > 0){
				if(--m.num == 0)
					mattable.remove(i.id);
				force.reduce(GameSetting.getSetting().getMaterial(i.id));
				icons.increase(i);
				changeEnables();
			}
		}
	}
	
	/**
	 * Keeps the chosen core but clears every charge and resets the gauges.
	 */
	void reset(){
		setCore(corei);
		setMaterials();
	}
	
	/**
	 * Without a core, the board is disabled and the notice is shown. With one, OK follows
	 * force.ok, which ForcePanel sets only while all three totals meet their requirements.
	 */
	void changeEnables(){
		if(corei == null){
			ok.setEnabled(false);
			icons.setEnabled(false);
			notice.setVisible(true);
		}
		else{
			ok.setEnabled(force.ok);
			icons.setEnabled(true);
			notice.setVisible(false);
		}
	}
	
	/**
	 * Returns null when no core is chosen; the material array is empty when nothing is charged.
	 */
	public AlchemyMachine.Info getResult(){
		if(corei == null)
			return null;
		AlchemyMachine.Info ai = new AlchemyMachine.Info();
		ai.coreid = corei.id;
		ai.material = getMaterials();
		return ai;
	}
	
	private AlchemyMachine.Material[] getMaterials(){
		AlchemyMachine.Material[] mat = new AlchemyMachine.Material[mattable.size()];
		mattable.values(mat);
		return mat;
	}
	
	/**
	 * Plays one of two sounds depending on success and shows the item in a ResultDialog at offset
	 * 0, -60.
	 */
	public void showResult(boolean success, UserItems.Item i, KWTManager m){
		ResultDialog s = new ResultDialog();
		s.setItem(i);
		playSound(success ? 1108 : 1032);
		AmpedDialog.showAmpedDialog(s, 0, -60, m);
	}
	
	/**
	 * Result popup built from the "e:success" panel of the same layout library; its close button
	 * ends the enclosing Window.
	 */
	class ResultDialog extends Container {
		ShopItemPreview preview;
		ItemDescription desc;
		Container close;
		TextFigure num;
		
		ResultDialog(){
			ContainerData cd = srt.getLibrary().getPanel("e:success");
			setContainerData(cd, srt.getLibrary());
			bnd.set(cd.bnd);
			preview = (ShopItemPreview)findNamedComponent("preview", this);
			preview.setUserInfo(info);
			desc = (ItemDescription)findNamedComponent("desc", this);
			num = (TextFigure)findNamedFigure("num", this);
			close = (Container)findNamedComponent("close", this);
			close.addActionListener(this);
		}
		
		void setItem(UserItems.Item i){
			ShopData.Item si = new ShopData.Item();
			si.kind = i.kind;
			si.id = i.id;
			preview.setShopItem(si);
			desc.setItem(i);
			// The pack label appears only for counted items with more than one; otherwise the text
			// is cleared.
			if(i.hasNumber() && i.num > 1)
				num.setText(GameSetting.getSetting().getLocalText("$shop.label.pack", Short.valueOf(i.num)));
			else
				num.setText("");
			preview.roll(true);
		}
		
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(src == close)
				close();
		}
		
		void close(){
			((Window)getParent()).end();
		}
	}
	
	/**
	 * Keeps the power, trick and life totals in an AlchemyMachine.Force and mirrors them on three
	 * pairs of bars. The max bar shows the core's requirement and the min bar the charged total,
	 * and a star shows once a total meets its requirement.
	 */
	class ForcePanel {
		Container cnt;
		Container pmin, pmax, tmin, tmax, lmin, lmax;
		TextFigure pl, tl, ll;
		Container pstar, tstar, lstar;
		Container voltage;
		TextFigure rate;
		
		/**
		 * Rate colours: maxcol when the rate equals the force's capacity, capcol when the capacity
		 * exceeds 200, and defcol otherwise.
		 */
		final KWTColor defcol = new KWTColor(0xffffffff);
		final KWTColor capcol = new KWTColor(0xffcc33ff);
		final KWTColor maxcol = new KWTColor(0x66ff99ff);
		
		MaterialData.AlchemyData ad;
		AlchemyMachine.Force force = new AlchemyMachine.Force();
		boolean ok;
		
		void setContainer(Container c){
			cnt = c;
			pmin = (Container)AlchemyPanel.findNamedComponent("pmin", c);
			pmax = (Container)AlchemyPanel.findNamedComponent("pmax", c);
			tmin = (Container)AlchemyPanel.findNamedComponent("tmin", c);
			tmax = (Container)AlchemyPanel.findNamedComponent("tmax", c);
			lmin = (Container)AlchemyPanel.findNamedComponent("lmin", c);
			lmax = (Container)AlchemyPanel.findNamedComponent("lmax", c);
			pl = (TextFigure)AlchemyPanel.findNamedFigure("pl", c);
			tl = (TextFigure)AlchemyPanel.findNamedFigure("tl", c);
			ll = (TextFigure)AlchemyPanel.findNamedFigure("ll", c);
			pmin.setVisible(false);
			pmax.setVisible(false);
			tmin.setVisible(false);
			tmax.setVisible(false);
			lmin.setVisible(false);
			lmax.setVisible(false);
			pstar = (Container)AlchemyPanel.findNamedComponent("pstar", c);
			tstar = (Container)AlchemyPanel.findNamedComponent("tstar", c);
			lstar = (Container)AlchemyPanel.findNamedComponent("lstar", c);
			pstar.setVisible(false);
			tstar.setVisible(false);
			lstar.setVisible(false);
			voltage = (Container)AlchemyPanel.findNamedComponent("voltage", AlchemyPanel.this);
			rate = (TextFigure)AlchemyPanel.findNamedFigure("rate", AlchemyPanel.this);
		}
		
		/**
		 * A null core, or one without alchemy data, hides the requirement bars and clears the
		 * labels; ad then stays null and updateRate prints ---. In every case the totals restart
		 * at zero, ok is cleared and the voltage drops.
		 */
		void setCore(MaterialData d){
			force.reset();
			if(d == null || d.alchemy == null){
				ad = null;
				set(pmax, 0);
				set(tmax, 0);
				set(lmax, 0);
				pl.setText("");
				tl.setText("");
				ll.setText("");
			}
			else{
				ad = d.alchemy;
				force.setCore(ad);
				set(pmax, ad.reqpower);
				set(tmax, ad.reqtrick);
				set(lmax, ad.reqlife);
				pl.setText("0/" + ad.reqpower);
				tl.setText("0/" + ad.reqtrick);
				ll.setText("0/" + ad.reqlife);
			}
			set(pmin, 0);
			set(tmin, 0);
			set(lmin, 0);
			ok = false;
			pstar.setVisible(false);
			tstar.setVisible(false);
			lstar.setVisible(false);
			voltage.performMethod("downVoltage0");
			updateRate();
		}
		
		void charge(MaterialData d){
			force.add(d, 1);
			update();
		}
		
		void reduce(MaterialData d){
			force.add(d, -1);
			update();
		}
		
		/**
		 * Redraws the bars and the n/required labels after each charge or reduce. A star plays its
		 * animation and sound only when its total rises to meet the requirement, and it hides
		 * again when the total falls below. ok flips only when the combined condition changes, so
		 * each voltage effect plays once per crossing.
		 */
		private void update(){
			synchronized(KWTManager.PAINT_LOCK){
				set(pmin, force.power);
				set(tmin, force.trick);
				set(lmin, force.life);
				pl.setText(force.power + "/" + ad.reqpower);
				tl.setText(force.trick + "/" + ad.reqtrick);
				ll.setText(force.life + "/" + ad.reqlife);
				if(force.power >= ad.reqpower){
					if(!pstar.isVisible()){
						pstar.setVisible(true);
						pstar.play(0, 5, 1.5f, 0);
						playSound(418);
					}
				}
				else
					pstar.setVisible(false);
				if(force.trick >= ad.reqtrick){
					if(!tstar.isVisible()){
						tstar.setVisible(true);
						tstar.play(0, 5, 1.5f, 0);
						playSound(418);
					}
				}
				else
					tstar.setVisible(false);
				if(force.life >= ad.reqlife){
					if(!lstar.isVisible()){
						lstar.setVisible(true);
						lstar.play(0, 5, 1.5f, 0);
						playSound(418);
					}
				}
				else
					lstar.setVisible(false);
				updateRate();
				if(force.power >= ad.reqpower
						&& force.trick >= ad.reqtrick
						&& force.life >= ad.reqlife){
					if(!ok){
						ok = true;
						playSound(317);
						voltage.performMethod("upVoltage3b");
					}
					else
						playSound(419);
				}
				else{
					playSound(419);
					if(ok){
						ok = false;
						voltage.performMethod("downVoltage0");
					}
				}
			}
		}
		
		/**
		 * Zero hides the bar at position 0. Otherwise the first moveTo argument is a tenth of pow
		 * capped at 10; for example, 45 gives 4.5 and 150 gives 10.
		 */
		void set(Container c, int pow){
			if(pow == 0){
				KWTMethod km = new KWTMethod()
					.moveTo(0, 15, true)
					.setVisible(false);
				c.performMethod(km);
			}
			else{
				KWTMethod km = new KWTMethod()
					.setVisible(true)
					.moveTo(Math.min(10, pow * 0.1f), 15, true);
				c.performMethod(km);
			}
		}
		
		/**
		 * The rate is in tenths of a percent, so 375 prints 37.5%.
		 */
		void updateRate(){
			int s = force.getSuccessRate();
			rate.setColor(s == force.getCapacity() ? maxcol
					: (force.capacity > 200 ? capcol : defcol));
			rate.setText((ad != null ? "" + (s / 10) + "." + (s % 10) + "%" : "---"));
		}
	}
}
