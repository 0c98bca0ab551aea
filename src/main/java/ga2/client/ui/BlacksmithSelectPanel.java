/*
 * Lets the player pick an accessory and, for each of its three type slots, either choose a new
 * dungeon skill to grant it or open a charge/limit popup on the skill it already has. setData
 * loads the user's items and picks the accessory; AccessoryInfo holds the three slot choices, and
 * ItemList shows the grantable skills in five category tabs. Each pick recomputes how much of each
 * owned material is left for every slot, so list rows gray out when the other slots' picks would
 * use up their materials. Confirming stores an event code and an int array in shared fields, which
 * the caller reads once through getEvent and getResult.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.DungeonSkillData;
import ga2.data.ItemAdditionalData;
import ga2.data.SkillData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.NumberCounter;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

public class BlacksmithSelectPanel extends Container{

	/**
	 * Event codes returned by getEvent. EVENT_CHARGE and EVENT_LIMIT also serve as
	 * ChargePopup.kind, as the index into its label array, and as the first element of a charge
	 * result.
	 */
	public static final int EVENT_CANCEL	= -1;
	public static final int EVENT_NONE		= 0;
	public static final int EVENT_SKILL		= 1;
	public static final int EVENT_CHARGE	= 2;
	public static final int EVENT_LIMIT		= 3;

	private final GameSetting set = GameSetting.getSetting();
	/**
	 * Localized format strings. fracfmt takes a current and a max value, maxfmt takes only a max,
	 * and chrgfmt takes four values: current and max before, then current and max after.
	 */
	private final String maxfmt = set.getLocalText("$blacksmith.format.max");
	private final String fracfmt = set.getLocalText("$blacksmith.format.frac");
	private final String chrgfmt = set.getLocalText("$blacksmith.format.charge");

	/**
	 * Indexed by a skill's type, which is also its slot index in AccessoryInfo.skillinfo, so both
	 * arrays need one entry per slot.
	 */
	private static final String[] typetext = {"POWER","TRICK","LIFE"};
	private static final KWTColor[] typecolor = {
		new KWTColor(255, 51, 0),
		new KWTColor(51, 153, 255),
		new KWTColor(102, 204, 0)
	};

	/**
	 * Gives the level icon and the name the same color, derived from the skill level.
	 */
	private void setSkillColor(byte slv, ImageFigure icon, TextFigure name) {
		KWTColor color = new KWTColor(SkillData.getLevelColor(slv));
		icon.setColor(color);
		name.setColor(color);
	}

	// struct
	KWTStruct srt;
	/**
	 * Templates taken from the struct's library and instantiated each time a ConfirmPopup or
	 * ChargePopup is built.
	 */
	ContainerData confirmcd;
	ContainerData chargecd;
	// components
	Container ok;
	Container cancel;
	AccessoryInfo accsinfo;
	ItemList itemlist;
	// user data
	UserInfo info;
	UserItems items;
	ItemAdditionalData iad;
	/**
	 * Owned items of every kind that any dungeon skill requires, keeping only those whose
	 * getAmpedItem is non-null.
	 */
	private UserItems.Item[] materials;
	/**
	 * One array per slot, indexed by skill type, with the material counts that slot may still use
	 * once the other slots' pending picks are taken out.
	 */
	private UserItems.Item[][] useablemat;
	//selected
	UserItems.Item selaccs;
	/**
	 * event and result are set by the popups and the cancel button. Each getter resets its field,
	 * so a value can be read only once.
	 */
	int event = EVENT_NONE;
	int[] result;

	/**
	 * Every named component looked up here must exist in the layout. The casts fail if the layout
	 * gives a different component type.
	 */
	public BlacksmithSelectPanel() {
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/blacksmithselect.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		// components
		ok = (Container)findNamedComponent("ok",this);
		ok.addActionListener(this);
		cancel = (Container)findNamedComponent("cancel",this);
		cancel.addActionListener(this);
		itemlist = new ItemList();
		itemlist.setContainer(this);
		accsinfo = new AccessoryInfo();
		accsinfo.setContainer(this);
		confirmcd = srt.getLibrary().getPanel("e:popup");
		chargecd = srt.getLibrary().getPanel("e:charge");
	}

	/**
	 * Must run before any interaction, because iad, materials and useablemat are used by every
	 * later update. An accessory chosen in an earlier call is kept; otherwise the equipped one
	 * (ui.accs in kind 5 items) is shown.
	 */
	public void setData(UserInfo ui, UserItems i) {
		info = ui;
		items = i;
		iad = items.getItemAdditionalData();
		// An empty ItemAdditionalData stands in, so the later getSkillInfo_Skill and
		// isLimitAccsNum calls need no null checks.
		if (iad == null) {
			iad = new ItemAdditionalData();
		}
		// materials must be filled before changeAccessory below, because that call runs
		// updateUseable and rebuilds the list.
		materials = getKindMaterials();
		useablemat = new UserItems.Item[3][];
		// All three slots start out sharing the same array. updateUseable replaces an entry with
		// its own array only when another slot has a pending pick.
		for (int l=0; l<useablemat.length; l++) {
			useablemat[l] = materials;
		}
		if (selaccs == null) {
			accsinfo.changeAccessory(i.getItem(5,ui.accs));
		} else {
			accsinfo.changeAccessory(selaccs);
		}
	}

	/**
	 * 全ダンジョンスキルをチェックして必要素材の種類を割り出す
	 * @return 素材の種類分ある素材Itemの一覧
	 */
	UserItems.Item[] getKindMaterials() {
		// First pass: collects each distinct material kind across all dungeon skills, using a
		// linear search to skip kinds already seen. Requirements of kinds 3, 3 and 7 give the list
		// [3, 7].
		ArrayList kindList = new ArrayList();
		for (int l=0; l<set.skill.length; l++) {
			SkillData data = set.getSkill(l);
			if (data instanceof DungeonSkillData) {
				UserItems.Item[] materials = ((DungeonSkillData)data).materials;
				if (materials != null) {
					for (int m=0; m<materials.length; m++) {
						//kindListに登録されている素材を参照
						int n=0;
						for (; n<kindList.size() &&
							materials[m].kind != ((Byte)kindList.get(n)).byteValue()
							; n++);
						if (n == kindList.size()) {
							kindList.add(new Byte(materials[m].kind));
						}
					}
				}
			}
		}

		byte[] kinds = new byte[kindList.size()];
		for (int i=0; i<kindList.size(); i++) {
			kinds[i] = ((Byte)kindList.get(i)).byteValue();
		}
		// Second pass: the kind list is reused to hold the owned items of each collected kind.
		kindList = new ArrayList();
		for (int n=0; n<kinds.length; n++) {
			UserItems.Item[] item = getItems(kinds[n],false);
			for (int m=0; m<item.length; m++) {
				if (item[m].getAmpedItem() != null) {
					kindList.add(item[m]);
				}
			}
		}
		return (UserItems.Item[])kindList.toArray(new UserItems.Item[kindList.size()]);
	}


	/**
	 * グレーアウト更新
	 */
	void updateUseable() {
		AccessoryInfo.SkillInfo[] si = accsinfo.skillinfo;
		// For slot i, only the picks pending in the other two slots are subtracted. Slot i's own
		// pick is left in, so the list can still judge a different skill for that slot.
		for (int i=0; i<3; i++) {
			UserItems.Item[] useable;
			// True when any slot other than i has a pending change. Otherwise slot i shares
			// materials as it is.
			if ((i!=0 && si[0].isChanged()) || (i!=1 && si[1].isChanged()) || (i!=2 && si[2].isChanged())) {
				useable = new UserItems.Item[materials.length];
				for (int l=0; l<useable.length; l++) {
					useable[l] = materials[l].clone();
				}
				// iとは違うスキルに必要な素材を引く
				for (int j=0; j<3; j++) {
					// getMaterials returns null for an unchanged slot, so only pending picks use
					// up material. Example: owning 5 of X, with slot 0 needing 3 and slot 1
					// needing 4, gives slot 0 a count of 1, slot 1 a count of 2 and slot 2 a count
					// of 0.
					UserItems.Item[] use = si[j].getMaterials();
					if (j!=i && use != null) {
						for (int l=0; l<use.length; l++) {
							for (int k=0; k<useable.length; k++) {
								if (use[l].kind == useable[k].kind && use[l].id == useable[k].id) {
									// Matches by kind and id and stops at the first hit. The count is
									// floored at 0, so when other slots need more than is owned
									// the count is 0, not negative.
									useable[k].num = (short)Math.max(0, useable[k].num-use[l].num);
									break;
								}
							}
						}
					}
				}
			} else {
				useable = materials;
			}
			useablemat[i] = useable;
		}
	}

	/**
	 * OK is active only while some slot differs from the accessory's current skill. The rows are
	 * re-evaluated after that.
	 */
	void updateEnabled() {
		ok.setEnabled(accsinfo.isChanged());
		itemlist.updateListItemEnabled();
	}

	/**
	 * Returns null while no UserItems has been set.
	 */
	private UserItems.Item[] getItems(int kind, boolean add) {
		return items==null ? null : items.getItemList(kind,add);
	}

	public UserItems.Item getAccessory() {
		return selaccs;
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// OK does nothing unless a slot has a pending change. The modal confirmation moves from
		// the mouse position to half the screen size.
		if (src==ok && accsinfo.isChanged()) {
			playSound(1005);
			ConfirmPopup pop = new ConfirmPopup();
			KWTManager m = getKWTManager();
			Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
			pop.setMotion(m.getMousePosition(null,new Vector2D()),v);
			pop.show(m);
		} else if (src==cancel) {
			// Cancel only disables the parent and records EVENT_CANCEL with no result. Ending the
			// dialog is left to close(), which ends the parent only when it is an AmpedDialog.
			getParent().setEnabled(false);
			playSound(1005);
			event = EVENT_CANCEL;
			result = null;
		}
	}

	public void close() {
		Component p = getParent();
		if (p instanceof AmpedDialog) {
			((AmpedDialog)p).end();
		}
	}

	public int getEvent() {
		int e = event;
		event = EVENT_NONE;
		return e;
	}

	public int[] getResult() {
		int[] r = result;
		result = null;
		return r;
	}

	/**
	 * Holds the accessory button and the three slot views. Slot views compare each slot's shown
	 * skill with the accessory's existing tune-up skill to decide whether the slot has a pending
	 * change.
	 */
	class AccessoryInfo implements ActionListener {
		EquipButton btn;
		SkillInfo[] skillinfo = new SkillInfo[3];

		void setContainer(Container c) {
			btn = (EquipButton)findNamedComponent("accs",c);
			btn.addActionListener(this);
			btn.popuppos = 1;
			Container sk = (Container)findNamedComponent("c_skill",c);
			for (int l=0; l<3; l++) {
				skillinfo[l] = new SkillInfo();
				skillinfo[l].setContainer(l,(Container)findNamedComponent("skill"+l,sk));
			}
		}

		/**
		 * Looks up the skill the accessory already has in slot i through its tune-up id. Returns
		 * null when no accessory is selected.
		 */
		private SkillData getTuneSkill(int i) {
			return (selaccs==null) ? null : set.getSkill(selaccs.getTuneUp(i));
		}

		void setSkill(int type, SkillData data) {
			skillinfo[type].setSkill(data);
		}

		/**
		 * Routes a skill to the slot that matches its type.
		 */
		void setSkill(DungeonSkillData data) {
			setSkill(data.type,data);
		}

		/**
		 * Switching accessories resets all three slots to the new accessory's existing skills,
		 * dropping pending picks. It then recomputes the usable materials and rebuilds the skill
		 * list for the new accessory.
		 */
		private void changeAccessory(UserItems.Item i) {
			selaccs = i;
			btn.setItems(i,getItems(5,false),null);
			for (int l=0; l<3; l++) {
				setSkill(l,getTuneSkill(l));
			}
			updateUseable();
			itemlist.setData();
		}

		boolean isChanged() {
			for (int l=0; l<3; l++) {
				if (skillinfo[l].isChanged()) {
					return true;
				}
			}
			return false;
		}

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			String cmd = e.getActionCommand();
			// The button's "select" command carries the chosen item as its argument.
			if (src==btn && cmd.equals("select")) {
				changeAccessory((UserItems.Item)e.getArgument());
			}
		}

		/**
		 * One slot view. skill is the skill shown in the slot, dskill is the same skill when it is
		 * a dungeon skill, and dsinfo is the stored charge/limit data, which is kept only for an
		 * unchanged slot.
		 */
		class SkillInfo extends MouseAdaptor {
			// comps
			int idx;
			Container cnt;
			TextFigure type;
			ImageFigure level;
			TextFigure name;
			TextFigure charge;
			// values
			SkillData skill;
			DungeonSkillData dskill;
			ItemAdditionalData.Info dsinfo;

			void setContainer(int i, Container c) {
				idx = i;
				cnt = c;
				type = (TextFigure)findNamedFigure("type",c);
				type.setText(typetext[i]);
				type.setColor(typecolor[i]);
				level = (ImageFigure)findNamedFigure("lv",c);
				name = (TextFigure)findNamedFigure("name",c);
				charge = (TextFigure)findNamedFigure("charge",c);
				cnt.addMouseListener(this);
				// Starts empty. With no accessory selected, setSkill puts the slot into frame 2
				// and disables it.
				setSkill(null);
				setHelpOffset(cnt.bnd.w/2, cnt.bnd.h);
			}

			/**
			 * frame follows the case: 0 for the existing skill with no stored data, 1 when data
			 * differs from the accessory's skill, 0.2 when stored charge/limit data is shown, and
			 * 2 when there is no accessory. skill is replaced before isChanged is checked below,
			 * because isChanged compares that field.
			 */
			void setSkill(SkillData data) {
				boolean e = false;
				float frame = 0;
				skill = getTuneSkill(idx);
				dskill = null;
				dsinfo = null;
				if (selaccs != null) {
					if (data != null) {
						e = true;
						level.setImageName("skilllv"+(data.skilllevel+1));
						name.setText(data.getName());
						setSkillColor(data.skilllevel,level,name);
						if (data != skill) {
							frame = 1;
							skill = data;
						}
						// dskill is assigned whenever skill is a dungeon skill, even when useValue
						// is false, so getMaterials can still return its materials for a pending
						// pick.
						if (skill instanceof DungeonSkillData &&
							(dskill = (DungeonSkillData)skill).useValue()) {
							switch (dskill.valueType) {
							case 1:
							case 2:
								dsinfo = iad.getSkillInfo_Skill(selaccs.id,skill.getID());
								// A pending pick, or a skill with no stored data, shows the
								// skill's base value (value/valueMax for type 1, valueMax for type
								// 2). Clearing dsinfo here also makes isCharge and isLimit false.
								if (isChanged() || dsinfo == null) {
									dsinfo = null;
									if (dskill.valueType == 1) {
										charge.setText(String.format(fracfmt,dskill.value,dskill.valueMax));
									} else if (dskill.valueType == 2) {
										charge.setText(String.format(maxfmt,dskill.valueMax));
									}
								} else {
									frame = 0.2f;

									if (dskill.valueType == 1) {
										charge.setText(String.format(fracfmt,dsinfo.getValue(),dsinfo.getValueMax()));
									} else if (dskill.valueType == 2) {
										charge.setText(String.format(maxfmt,dsinfo.getValueMax()));
									}
								}
								break;
							}
						} else {
							charge.setText("");
						}
					} else {
						level.setImageName("");
						name.setText("$blacksmith.label.nonskill");
						name.setColor(new KWTColor(0x99FFFFFF));
						charge.setText("");
					}
					// Runs after every text change, for both the skill and the no-skill label.
					name.reduceStrWidth();
				} else {
					frame = 2;
				}
				cnt.setEnabled(e);
				cnt.skipFrameTo(frame);
				cnt.setCursor(e?KWTManager.getLibrary().getCursor("finger"):null);
				cnt.setHelpValue(skill);
			}

			/**
			 * Only a pending dungeon-skill pick uses up material; an unchanged slot returns null.
			 */
			UserItems.Item[] getMaterials() {
				return (isChanged() && dskill!=null) ?
				dskill.materials :
				null;
			}

			private boolean isChanged() {
				if (selaccs!=null && skill != getTuneSkill(idx)) {
					return true;
				} else {
					return false;
				}
			}

			/**
			 * Charging needs stored data, a fractional value type and a positive stored maximum.
			 */
			private boolean isCharge() {
				if (dsinfo != null &&
					dskill.valueType == 1 &&
					dsinfo.getValueMax() > 0) {
					return true;
				} else {
					return false;
				}
			}

			private boolean isLimit() {
				if (dsinfo != null &&
					dskill.valueType == 2) {
					return true;
				} else {
					return false;
				}
			}

			public void mouseEntered(MouseEvent e) {
				if (isChanged() || isCharge() || isLimit()) {
					cnt.playSound(1003);
				}
			}

			/**
			 * Clicking a pending slot reverts it to the accessory's existing skill and refreshes
			 * availability. An unchanged slot with stored data opens the charge or limit popup,
			 * placed 10 px right of center.
			 */
			public void mousePressed(MouseEvent e) {
				if(isChanged()) {
					cnt.playSound(1005);
					setSkill(getTuneSkill(idx));
					updateUseable();
					updateEnabled();
				} else if (isCharge() || isLimit()) {
					ChargePopup pop = new ChargePopup();
					KWTManager m = getKWTManager();
					Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
					v.x += 10;
					pop.setMotion(m.getMousePosition(null,new Vector2D()),v);
					pop.show(m);
				}
			}

			/**
			 * Modal popup for charging or raising the limit of an existing skill. The user picks
			 * how many times to apply it, and the required materials and resulting values are
			 * shown for that count.
			 */
			class ChargePopup extends AmpedPopupWindow {
				int kind;
				/**
				 * kind indexes this array, so only 2 (charge) and 3 (limit) have label keys; other
				 * kinds keep the layout's own text.
				 */
				private final String[] label = {null,null,"charge","limit"};

				Container ok;
				Container cancel;
				NumberCounter counter;

				Container item;
				ImageFigure level;
				TextFigure name;
				TextFigure desc;
				TextFigure type;
				TextFigure value;
				ItemIconBoard2 reqmat;

				ChargePopup() {
					setContainerData(chargecd,srt.getLibrary());
					bnd.set(chargecd.bnd);
					updateMatrix();
					setModal(true);
					ok = (Container)findNamedComponent("ok",this);
					cancel = (Container)findNamedComponent("cancel",this);
					cancel.addActionListener(this);
					item = (Container)findNamedComponent("skill",this);
					counter = new NumberCounter();
					int maxvalue = 0;
					if (isCharge()) {
						kind = EVENT_CHARGE;
						maxvalue = getMaxCharge();
					} else if (isLimit()) {
						kind = EVENT_LIMIT;
						maxvalue = getMaxLimit();
					}
					counter.setContainer((Container)findNamedComponent("chargenum",this),maxvalue);
					// When at least one application is possible, the counter runs from 1 and
					// starts at the maximum. Otherwise OK is disabled, the counter is held at 0,
					// and the skill panel is set to frame 3.
					if (maxvalue>0) {
						ok.addActionListener(this);
						counter.setMinNum(1);
						counter.inc.addActionListener(this);
						counter.dec.addActionListener(this);

						switch(kind) {
						case EVENT_CHARGE:
							counter.setValue(maxvalue);
							break;
						case EVENT_LIMIT:
							counter.setValue(maxvalue);
							break;
						}
					} else {
						ok.setEnabled(false);
						counter.setMinNum(0);
						counter.setValue(0);
						item.skipFrameTo(3);
					}

					if (label[kind] != null) {
						String s = "$blacksmith."+label[kind]+".label.";
						GameSetting set = GameSetting.getSetting();
						((TextFigure)findNamedFigure("title",this)).setText(
							set.getLocalText(s+"title")
						);
						((TextFigure)findNamedFigure("note",this)).setText(
							set.getLocalText(s+"note")
						);
						((TextFigure)findNamedFigure("clabel",this)).setText(
							set.getLocalText(s+"counter")
						);
					}

					// skill
					level = (ImageFigure)findNamedFigure("lv",item);
					name = (TextFigure)findNamedFigure("name",item);
					desc = (TextFigure)findNamedFigure("desc",item);
					type = (TextFigure)findNamedFigure("type",item);
					value = (TextFigure)findNamedFigure("charge",item);
					reqmat = (ItemIconBoard2)findNamedComponent("material",item);
					reqmat.setBalloonHelp(true);

					// setdata
					type.setText(typetext[dskill.type]);
					type.setColor(typecolor[dskill.type]);
					level.setImageName("skilllv"+(dskill.skilllevel+1));
					name.setText(dskill.name);
					setSkillColor(dskill.skilllevel,level,name);
					desc.setText(dskill.desc);

					updateMaterials();
				}

				/**
				 * Caps max by each required material: owned count divided by the count needed per
				 * application, and 0 if the item is not owned. Example: a cap of 7 with 9 of A at
				 * 2 per use gives 4; 10 of B at 1 per use leaves it at 4. Counts come from items
				 * directly, not useablemat.
				 */
				private int matcheck(int max) {
					UserItems.Item i;
					for (int l=0; l<dskill.matvalue.length && max>0; l++) {
						i = items.getItem(dskill.matvalue[l].kind, dskill.matvalue[l].id);
						max = Math.min(max,i==null?0:i.num/dskill.matvalue[l].num);
					}
					return max;
				}

				int getMaxCharge() {
					// 必要数チェック
					int max = dsinfo.getValueMax() - dsinfo.getValue();
					return matcheck(max);
				}

				int getMaxLimit() {
					int max = 999;
					return matcheck(max);
				}

				void updateMaterials() {
					// 素材
					UserItems.Item[] mat = new UserItems.Item[dskill.matvalue.length];
					for (int l=0; l<mat.length; l++) {
						mat[l] = (UserItems.Item)dskill.matvalue[l].clone();
						// Per-application amounts are multiplied by the counter; at 0 or 1 they
						// stay per-application. Icons whose owned count is short of the total get
						// state 3; items not owned at all are not marked.
						if (counter.val>1) {
							mat[l].num *= counter.val;
						}
					}
					reqmat.setItems(mat);
					for (int l=0; l<mat.length; l++) {
						UserItems.Item i = items.getItem(mat[l].kind,mat[l].id);
						if (i != null && i.num < mat[l].num) {
							reqmat.iconAt(l).setState(3);
						}
					}
					// 値
					switch(kind) {
					// Charge shows the current value rising by the count, for example 3/10
					// becoming 7/10 at a count of 4. Limit keeps the value and raises the maximum
					// by value times count, for example +10 for a value of 5 and a count of 2.
					case EVENT_CHARGE:
						value.setText(String.format(
							chrgfmt,
							new Integer(dsinfo.getValue()),
							new Integer(dsinfo.getValueMax()),
							new Integer(dsinfo.getValue()+counter.val),
							new Integer(dsinfo.getValueMax())
						));
						break;
					case EVENT_LIMIT:
						int inc = dskill.value*counter.val;
						value.setText(String.format(
							chrgfmt,
							new Integer(dsinfo.getValue()),
							new Integer(dsinfo.getValueMax()),
							new Integer(dsinfo.getValue()),
							new Integer(dsinfo.getValueMax()+inc)
						));
						break;
					}
				}

				public void updateFrame() {
					// Refreshes the display when the counter changed through a path other than the
					// inc/dec handlers below.
					if (counter.getUpdated()) {
						updateMaterials();
					}
					super.updateFrame();
				}

				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					e.consume();
					// The result is stored and the blink finishes before event is set and the
					// popup ends, so a caller polling getEvent sees the result already in place.
					if (src == ok) {
						setEnabled(false);
						playSound(1004);
						setChargeResult();
						ok.performMethodAndWait("blink");
						event = kind;
						end();
					} else if (src == cancel) {
						setEnabled(false);
						end();
					} else if (src == counter.inc) {
						counter.incValue();
						updateMaterials();
					} else if (src == counter.dec) {
						counter.decValue();
						updateMaterials();
					}
				}

				void setChargeResult() {
					// Result layout: [kind, accessory id, skill id, count].
					result = new int[]{
						kind,
						selaccs.id,
						skill.getID(),
						counter.val
					};
				}
			}
		}
	}


	/**
	 * Scrolling list of grantable skills split into five tabs. Rows are stacked vertically, and
	 * curs holds the running height.
	 */
	class ItemList extends Container {
		Category[] category = new Category[5];
		int selcat;
		ArrayList li = new ArrayList();
		int curs;
		ContainerData itemcd;

		void setContainer(Container c) {
			((ScrollPane)findNamedComponent("scroll",c)).setContent(this);
			Container tab = (Container)findNamedComponent("c_category",c);
			for (int l=0; l<category.length; l++) {
				category[l] = new Category();
				category[l].setContainer(l,(Container)tab.findComponent("c"+l));
			}

			itemcd = srt.getLibrary().getPanel("e:listitem");
		}

		/**
		 * A skill is listed only if it is a non-private dungeon skill with materials and a
		 * category index below 5. With no accessory, only first-level skills are listed; otherwise
		 * DungeonSkillData.grantable decides.
		 */
		void setData() {
			ArrayList[] lists = new ArrayList[category.length];
			for (int l=0; l<lists.length; l++) {
				lists[l] = new ArrayList();
			}

			//全ダンジョンスキルをカテゴリごとに分ける
			for (int l=0; l<set.skill.length; l++) {
				SkillData sd = set.getSkill(l);
				if (sd instanceof DungeonSkillData && !sd.isPrivately()) {
					DungeonSkillData dsd = (DungeonSkillData)sd;
					if (dsd.category < lists.length && dsd.materials != null) {
						if (selaccs == null) {
							if (dsd.isFirstLevel()) {
								lists[dsd.category].add(dsd);
							}
						} else if (DungeonSkillData.grantable(selaccs,dsd)) {
							lists[dsd.category].add(dsd);
						}
					}
				}
			}

			//カテゴリに分けたリストをカテゴリのリストへ登録して並べ替え
			for (int l=0; l<lists.length; l++) {
				category[l].setData((DungeonSkillData[])lists[l].toArray(new DungeonSkillData[lists[l].size()]));
			}

			// Rebuilds the rows of the current tab with the new data.
			updatePage();
		}

		/**
		 * Returns true when a should stay ahead of b: higher abilitylevel first, then higher
		 * skilllevel, then lower type, then higher id.
		 */
		private boolean compare(DungeonSkillData a, DungeonSkillData b) {
			// skill 81 always sorts first
			if (a.getID()==81) return true;
			else if (b.getID()==81) return false;
			else if (a.abilitylevel > b.abilitylevel) return true;
			else if (a.abilitylevel < b.abilitylevel) return false;
			else if (a.skilllevel > b.skilllevel) return true;
			else if (a.skilllevel < b.skilllevel) return false;
			else if (a.type < b.type) return true;
			else if (a.type > b.type) return false;
			else if (a.getID() > b.getID()) return true;
			else return false;
		}

		void updateListItemEnabled() {
			for (int l=0; l<li.size(); l++) {
				ListItem i = (ListItem)li.get(l);
				// setEnabled is overridden below, so each row decides its own state from the
				// selection and the materials.
				i.setEnabled(selaccs!=null);
			}
		}

		public void clear() {
			super.clear();
			li.clear();
			curs = 0;
		}

		/**
		 * The height equals the total of the stacked rows, so the scroll range follows the row
		 * count.
		 */
		public Vector2D getPreferredSize(Vector2D buf) {
			buf.x = bnd.w;
			buf.y = curs;
			return buf;
		}

		/**
		 * Places the row at the current running height, then advances curs by its height. clear()
		 * sets curs back to 0.
		 */
		ListItem addItem(int i, DungeonSkillData data) {
			ListItem l = new ListItem(i);
			l.setData(data);
			l.p.y = curs;
			l.updateMatrix();
			add(l);
			curs += l.bnd.h;
			return l;
		}

		void updatePage() {
			// Reselecting the current tab rebuilds its rows from the freshly sorted data.
			category[selcat].select();
			updateEnabled();
		}

		//////////////
		// category //
		//////////////

		class Category extends MouseAdaptor {
			int idx;
			Container cnt;
			TextFigure name;
			DungeonSkillData[] skilllist;

			void setContainer(int i, Container c) {
				idx = i;
				cnt = c;
				name = (TextFigure)c.findFigure("name");
			}

			void setData(DungeonSkillData[] _list) {
				skilllist = _list;
				// Only non-empty tabs get a label, a cursor and a mouse listener, so an empty tab
				// cannot be selected by clicking.
				if (skilllist.length>0) {
					name.setText("$blacksmith.label.category"+idx);
					cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
					cnt.addMouseListener(this);
					// Bubble sort that swaps each adjacent pair where compare returns false. It
					// stops early after a pass with no swaps.
					for (int l=0; l<skilllist.length-1; l++) {
						boolean flg = false;
						for (int k=0; k<skilllist.length-l-1; k++) {
							if (!compare(skilllist[k],skilllist[k+1])) {
								flg = true;
								DungeonSkillData tmp = skilllist[k];
								skilllist[k] = skilllist[k+1];
								skilllist[k+1] = tmp;
							}
						}
						if (!flg) {
							break;
						}
					}
				} else {
					name.setText("");
				}
			}

			boolean isSelected() {
				if (idx == selcat) return true;
				else return false;
			}

			void select() {
				// Rows are cleared and rebuilt under PAINT_LOCK, so painting never sees a
				// half-built list.
				synchronized (KWTManager.PAINT_LOCK) {
					int prev = selcat;
					selcat = idx;
					// The previous tab is reset before this tab is highlighted. When both are the
					// same tab, as in updatePage, it still ends in frame 2.
					category[prev].cnt.skipFrameTo(0);
					cnt.skipFrameTo(2);
					clear();
					for (int l=0; l<skilllist.length; l++) {
						li.add(addItem(l,skilllist[l]));
					}
					revalidate();
				}
			}

			public void mouseEntered(MouseEvent e) {
				if (!isSelected()) {
					cnt.playSound(1003);
					cnt.skipFrameTo(1);
				}
			}
			public void mouseExited(MouseEvent e) {
				if (!isSelected()) {
					cnt.skipFrameTo(0);
				}
			}

			public void mousePressed(MouseEvent e) {
				if (!isSelected()) {
					cnt.playSound(1019);
					select();
				}
			}
		}

		///////////////
		// list item //
		///////////////

		class ListItem extends Container {
			int idx;
			DungeonSkillData skill;
			ImageFigure level;
			TextFigure name;
			TextFigure desc;
			TextFigure type;
			TextFigure charge;
			ItemIconBoard2 icon;
			boolean enabled;
			boolean limit;

			ListItem(int i) {
				idx = i;
				setContainerData(itemcd,srt.getLibrary());
				bnd.set(itemcd.bnd);
				level = (ImageFigure)findNamedFigure("lv",this);
				name = (TextFigure)findNamedFigure("name",this);
				desc = (TextFigure)findNamedFigure("desc",this);
				type = (TextFigure)findNamedFigure("type",this);
				charge = (TextFigure)findNamedFigure("charge",this);
				icon = (ItemIconBoard2)findNamedComponent("material",this);
				icon.setBalloonHelp(true);
			}

			/**
			 * True when this row's skill is the one now shown in its type's slot, whether that is
			 * a pending pick or not.
			 */
			private boolean isSelected() {
				if (skill == accsinfo.skillinfo[skill.type].skill) {
					return true;
				} else {
					return false;
				}
			}

			/**
			 * Every required item must appear in the slot's usable materials with enough count. An
			 * item missing from the list also fails. Example: needing 3 of X with 1 usable returns
			 * false.
			 */
			private boolean hasMaterials() {
				UserItems.Item[] useable = useablemat[skill.type];
				UserItems.Item[] req = skill.materials;
				for (int l=0; l<req.length; l++) {
					int k=0;
					for (; k<useable.length; k++) {
						if (req[l].kind == useable[k].kind && req[l].id == useable[k].id) {
							if (req[l].num > useable[k].num) {
								return false;
							}
							break;
						}
					}
					if (k==useable.length) {
						return false;
					}
				}
				return true;
			}

			public void setEnabled(boolean b) {
				enabled = false;
				limit = false;
				// A row counts as enabled only with an accessory and a skill the accessory does
				// not already have in that slot. The cases are: the slot's current pick (frame 2),
				// the accessory limit reached (frame 3, still clickable for the info popup), or
				// enough materials (frame 0).
				if (b && skill != accsinfo.getTuneSkill(skill.type)) {
					if (isSelected()) {
						enabled = true;
						skipFrameTo(2);
					} else if (iad.isLimitAccsNum(skill)) {
						enabled = true;
						limit = true;
						skipFrameTo(3);
					} else if (hasMaterials()) {
						enabled = true;
						skipFrameTo(0);
					}
					if (!limit) {
						setCursor(KWTManager.getLibrary().getCursor("finger"));
					}

				}
				if (!enabled) {
					skipFrameTo(3);
					setCursor(null);
				}
				// Material icon states follow the row's enabled state, bounded by both the
				// requirement count and the icon board's size.
				for (int l=0; l<skill.materials.length && l<icon.getItemSize(); l++) {
					icon.iconAt(l).setState(enabled ? 0 : 3);
				}
			}

			void setData(DungeonSkillData data) {
				skill = data;
				type.setText(typetext[skill.type]);
				type.setColor(typecolor[skill.type]);
				level.setImageName("skilllv"+(skill.skilllevel+1));
				name.setText(skill.name);
				setSkillColor(skill.skilllevel,level,name);
				desc.setText(skill.desc);
				switch(data.valueType) {
				case 1:
					charge.setText(String.format(fracfmt,data.value,data.valueMax));
					break;
				case 2:
					charge.setText(String.format(maxfmt,data.valueMax));
					break;
				default:
					charge.setVisible(false);
					break;
				}
				UserItems.Item[] reqmat = new UserItems.Item[skill.materials.length];
				for (int l=0; l<reqmat.length; l++) {
					UserItems.Item i = skill.materials[l];
					// A requirement the user does not own is shown with a new item of a fixed kind
					// and id 0 that keeps the required count.
					if (items.getItem(i.kind,i.id) != null) {
						reqmat[l] = i;
					} else {
						reqmat[l] = new UserItems.Item(
							(byte)15,0,i.num,0,0L,0
						);
					}
				}
				icon.setItems(reqmat);
				setEnabled(selaccs!=null);
			}

			protected boolean processMouseEvent(MouseEvent e) {
				if (!enabled) {
					return super.processMouseEvent(e);
				}
				switch (e.getID()) {
				case 501:	// pressed
					// A row at the accessory limit only shows the info popup. Otherwise the press
					// toggles: a skill not yet picked goes into its slot, and pressing the current
					// pick reverts the slot to the accessory's existing skill.
					if (limit) {
						AmpedPopupWindow.smallInfoPopup(set.getLocalText("$blacksmith.info.accslimit"),this,1);
					} else {
						playSound(1005);
						if (!isSelected()) {
							accsinfo.setSkill(skill);
						} else {
							accsinfo.setSkill(skill.type, accsinfo.getTuneSkill(skill.type));
						}
						// Availability is recomputed before the frames change, because
						// updateEnabled resets every row's frame.
						updateUseable();
						updateEnabled();
						if (!isSelected()) {
							skipFrameTo(1);
						}
					}
					break;
				case 506:	// entered
					if (!limit) {
						if (!isSelected()) {
							skipFrameTo(1);
						}
						playSound(1002);
					}
					break;
				case 507:	// exited
					if (!limit && !isSelected()) {
						skipFrameTo(0);
					}
					break;
				}
				return super.processMouseEvent(e);
			}
		}
	}


	/**
	 * Modal confirmation showing the accessory, the three slot skills and the combined materials
	 * of the pending picks.
	 */
	class ConfirmPopup extends AmpedPopupWindow {
		Container ok;

		ConfirmPopup() {
			setContainerData(confirmcd,srt.getLibrary());
			bnd.set(confirmcd.bnd);
			updateMatrix();
			setModal(true);
			ok = (Container)findNamedComponent("ok",this);
			ok.addActionListener(this);
			((EquipButton)findNamedComponent("accs",this)).setItems(selaccs,null,null);
			AccessoryInfo.SkillInfo[] si = accsinfo.skillinfo;
			for (int l=0; l<3; l++) {
				Container sk = (Container)findNamedComponent("t"+l,this);
				ImageFigure lv = (ImageFigure)findNamedFigure("lv",sk);
				TextFigure name = (TextFigure)findNamedFigure("name",sk);
				SkillData sd = si[l].skill;
				if (sd != null) {
					sk.setEnabled(true);
					sk.setHelpValue(sd);
					sk.setHelpOffset(((int)(sk.bnd.w/3)),sk.bnd.h);
					sk.setCursor(KWTManager.getLibrary().getCursor("finger"));
					lv.setImageName("skilllv"+(sd.skilllevel+1));
					name.setText(sd.name);
					setSkillColor(sd.skilllevel,lv,name);
				} else {
					sk.setEnabled(false);
					lv.setVisible(false);
					name.setText("$blacksmith.label.nonskill");
				}
			}

			// Merges the pending picks' materials by kind and id, summing their counts into newly
			// built items.
			ArrayList mats = new ArrayList();
			for (int l=0; l<3; l++) {
				UserItems.Item[] use = si[l].getMaterials();
				if (use != null) {
					for (int k=0; k<use.length; k++) {
						UserItems.Item add = use[k];
						int j=0;
						for (; j<mats.size(); j++) {
							UserItems.Item i = (UserItems.Item)mats.get(j);
							if (add.id == i.id && add.kind == i.kind) {
								i.num += add.num;
								break;
							}
						}
						if (j==mats.size()) {
							mats.add(new UserItems.Item(add.kind,add.id,add.num,0,0L,0));
						}
					}
				}
			}

			ItemIconBoard2 mat = (ItemIconBoard2)findNamedComponent("material",this);
			// Six icons per row, rounded up. Example: 8 materials give 2 rows, so the board, the
			// OK button and the background grow by 40 px, the material icon moves down 20 px, and
			// the popup grows by 40 px while moving up 20 px.
			int row = (mats.size()+5)/6;
			if (row>1) {
				int addh = (row-1)*40;
				mat.setCapacity(6,row);
				mat.bnd.h += addh;
				mat.updateMatrix();
				ok.bnd.y += addh;
				ok.updateMatrix();
				ImageFigure back = (ImageFigure)findNamedFigure("back",this);
				Rect2D r = back.getRect(new Rect2D());
				r.h += addh;
				back.setRect(r.x,r.y,r.w,r.h);
				ImageFigure icon = (ImageFigure)findNamedFigure("maticon",this);
				icon.getRect(r);
				r.y += addh/2;
				icon.setRect(r.x,r.y,r.w,r.h);
				bnd.h += addh;
				bnd.y -= addh/2;
				updateMatrix();
			}


			mat.setItems((UserItems.Item[])mats.toArray(new UserItems.Item[mats.size()]));
			mat.setBalloonHelp(true);
		}

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			e.consume();
			if (src == ok) {
				// Disables the panel's parent, stores the result and waits for the blink before
				// setting EVENT_SKILL.
				BlacksmithSelectPanel.this.getParent().setEnabled(false);
				playSound(1004);
				setSkillResult();
				ok.performMethodAndWait("blink");
				event = EVENT_SKILL;
				closesid = -1;
				end();
			}
		}

		private void setSkillResult() {
			if (selaccs != null && accsinfo.isChanged()) {
				// Result layout: 1 (the value of EVENT_SKILL), the accessory id, then the skill
				// ids of the changed slots in slot order. Example: with slots 0 and 2 changed, the
				// result is [1, id, skill0, skill2], giving a length of 3 to 5.
				int[] vals = new int[5];
				int c = 0;
				vals[c++] = 1;
				vals[c++] = selaccs.id;
				for (int l=0; l<3; l++) {
					AccessoryInfo.SkillInfo si = accsinfo.skillinfo[l];
					if (si.isChanged()) {
						vals[c++] = si.skill.getID();
					}
				}
				result = new int[c];
				System.arraycopy(vals,0,result,0,c);
			} else {
				result = null;
			}
		}
	}
}
