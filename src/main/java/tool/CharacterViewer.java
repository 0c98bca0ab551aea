/*
 * A resizable desktop viewer that shows a character in a preview panel. The user picks an NPC,
 * swaps equipment parts, adjusts camera scale, pitch and face, and picks a motion and frame. init
 * builds three panels and loads NPC 0 into the shared UserInfo ui. Later edits change ui, or a
 * clone of it while previewing, and push it to preview. Model changes run under
 * KWTManager.PAINT_LOCK; after an NPC switch ParamPanel calls bottom.set() so the chosen motion
 * and frame are applied again.
 */
package tool;

import ga2.data.NPCInfo;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedScrollPane;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.EquipButton;
import ga2.setting.GameSetting;

import raldelin.geom.Rect2D;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ListPanel;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.KeyEvent;

import tool.motion.KeyFrameBar;

public class CharacterViewer extends KWTApp {
	
	
	GameSetting set;
	
	CharaPreviewPanel preview;
	ParamPanel param;
	BottomPanel bottom;
	
	@Override
	public void updateLayout() {
		super.updateLayout();
		// The preview fills everything except a 160 px right column and a 56 px bottom strip; at
		// 800x600 it is 640x544, with param at x=640 and bottom at y=544.
		preview.setRect(0, 0, bnd.w - 160, bnd.h - 56);
		
		param.setRect(bnd.w - 160, 0, 160, bnd.h - 56);
		bottom.setRect(0, bnd.h - 56, bnd.w, 56);
	}

	@Override
	public void init() {
		set = GameSetting.getSetting();
		
		preview = new CharaPreviewPanel();
		add(preview);

		kwtmanager.setBufferClearColor(0.3f, 0.3f, 0.3f, 1);
		param = new ParamPanel();
		add(param);
		
		bottom = new BottomPanel();
		add(bottom);
		
		
		// NPC entry 0 is loaded into ui before setUserInfo and updateItems, since both read ui's
		// fields.
		ui.set(set.getNPCInfo(0));
		preview.setUserInfo(ui);
		param.updateItems();
		
	}

	@Override
	protected Container createRoot() {
		// The app is its own root, so the add calls in init place the panels directly in it.
		return this;
	}

	@Override
	protected int getWidth() {
		return 800;
	}

	@Override
	protected int getHeight() {
		return 600;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected boolean processKeyEvent(KeyEvent e) {
		return super.processKeyEvent(e);
	}
	
	/**
	 * The single committed character state shared by both inner panels; because it is final,
	 * selections change it in place rather than replacing it.
	 */
	final UserInfo ui = new UserInfo();
	
	class BottomPanel extends Container {
		
		public KeyFrameBar framebar;
		public ComboBox motiontype;

		BottomPanel () {
			
			framebar = new KeyFrameBar();
			framebar.setRect(32, 16, 600, 20);
			framebar.addActionListener(this);
			add(framebar);
			
			motiontype = new BasicComboBox();
			motiontype.setRect(640, 16, 100, 20);
			add(motiontype);
			
			motiontype.addItem("base");
			motiontype.addItem("pose");
			motiontype.addItem("emo1");
			motiontype.addItem("emo2");
			motiontype.addItem("emo_tutorial");
			motiontype.addItem("item1");
			motiontype.addItem("item2");
			motiontype.addItem("item3");
			motiontype.addItem("item4");
			motiontype.addItem("item5");
			motiontype.addItem("npc1");
			motiontype.addItemListener(this);
			// Frame 5 is only the bar's starting cursor; the motion is first applied when set()
			// runs, on a motion change or an NPC selection.
			framebar.setCursor(5);
			

		}
		

		@Override
		public void paint(KWTGraphics g) {
			g.setFill(0x3366FF);
			g.fillRect(0, 0, bnd.w, bnd.h, 0);
			
			super.paint(g);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			
			if (src == framebar) {
				int f = framebar.getFrame();
				// The lock stops painting from seeing the script model while it changes; the
				// chosen frame is passed as both of the first two arguments.
				synchronized(KWTManager.PAINT_LOCK) {
					preview.getPlayer().getScriptModel().fadeinAnimation(f, f, 1.0f, false, 0.05f);
				}
				
			}
			
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			Object src = e.getSource();
			if (src == motiontype) {
				set();
			}
			
		}
		
		/**
		 * setMotion must come before startAnimation so the animation restarts on the newly chosen
		 * motion at the frame the bar currently shows.
		 */
		void set() {
			synchronized(KWTManager.PAINT_LOCK) {
				String s = (String)motiontype.getSelectedItem();
				int f = framebar.getFrame();
				
				preview.getPlayer().setMotion(s);
				preview.getPlayer().getScriptModel().startAnimation(f, f, 1.0f, false);
				repaint();
			}
		}

	}
	
	class ParamPanel extends Container {
		
		EquipButton style;
		EquipButton head, face, body, deco, accs, skin;

		ScrollPane scroll;
		ListPanel npclist;
		
		DragField facep;
		DragField scale, pitch, dir;
		
		BasicButton showconf;

		
		UserItems items;
		
		ParamPanel () {
			style = new EquipButton();
			style.setRect(40, 5, 84, 38);
			style.addActionListener(this);
			add(style);
			
			head = new EquipButton();
			head.setRect(40, 45, 84, 38);
			head.addActionListener(this);
			add(head);
			
			face = new EquipButton();
			face.setRect(40, 85, 84, 38);
			face.addActionListener(this);
			add(face);
			
			body = new EquipButton();
			body.setRect(40, 125, 84, 38);
			body.addActionListener(this);
			add(body);
			
			deco = new EquipButton();
			deco.setRect(40, 165, 84, 38);
			deco.addActionListener(this);
			add(deco);
			
			accs = new EquipButton();
			accs.setRect(40, 205, 84, 38);
			accs.addActionListener(this);
			add(accs);
			
			skin = new EquipButton();
			skin.setRect(40, 245, 84, 38);
			skin.addActionListener(this);
			
			TextFigure fig = new TextFigure("FACE:");
			fig.setRect(16, 292, 60, 20);
			addFigure(fig);
			
			facep = new DragField(true);
			facep.setFixParam(0.5f, 1, 0, 8);
			facep.setRect(80,288,72,20);
			// The field starts at 1, so the face used by the preview and the field's shown value
			// can differ until the user first changes it.
			facep.setValue(1);
			facep.dynamicChange(true);
			add(facep);
			facep.addActionListener(this);
			
			scroll = new AmpedScrollPane(true, false);
			scroll.setRect(16, 320, 136, 152);
			add(scroll);
			
			npclist = new BasicListPanel();

			// Null slots in the NPC table are skipped, so the list holds only defined NPCs;
			// revalidate runs once after all items are added.
			NPCInfo[] ni = set.npc;
			for (int l=0; l<ni.length; l++) {
				if (ni[l] == null) continue;
				npclist.addItem(ni[l]);
			}
			npclist.revalidate();
			scroll.setContent(npclist);
			
			npclist.addItemListener(this);
			
			

			fig = new TextFigure("SCALE:");
			fig.setRect(16, 476, 60, 20);
			addFigure(fig);
			
			scale = new DragField();
			scale.setFixParam(0.01f, 50, 0.02f, 10);
			scale.setRect(80,476,72,20);
			scale.setValue(1);
			scale.dynamicChange(true);
			add(scale);
			scale.addActionListener(this);
			
			fig = new TextFigure("PITCH:");
			fig.setRect(16, 498, 60, 20);
			addFigure(fig);
			
			pitch = new DragField();
			pitch.setFixParam(0.5f, 1, -180, 180);
			pitch.setRect(80,498,72,20);
			pitch.setValue(1);
			pitch.dynamicChange(true);
			add(pitch);
			pitch.addActionListener(this);
			
			showconf = new BasicButton("CONF");
			showconf.setRect(60, 522, 92, 20);
			add(showconf);
			showconf.addActionListener(this);

			
			items = UserItems.getFullItems();
			
			// The style button gets the full list of kind 0 items once here; updateItems later
			// sets only its current item.
			style.setItems(null, items.getList(0), null);
		}

		@Override
		public void paint(KWTGraphics g) {
			g.setFill(0x3366FF);
			g.fillRect(0, 0, bnd.w, bnd.h, 0);
			
			super.paint(g);
		}


		@Override
		public void itemStateChanged(ItemEvent e) {
			Object src = e.getSource();
			
			if (src == npclist) {
				synchronized (KWTManager.PAINT_LOCK) {
					// Switching NPC reloads ui, shows it, applies the selected motion and frame
					// again, then refreshes the part buttons, all under one lock.
					ui.set((NPCInfo)npclist.getSelectedItem());
					preview.setUserInfo(ui);
					bottom.set();
					
					updateItems();
					repaint();
				}
			}
			
		}
		
		/**
		 * Kinds 1 to 5 show the current part and the parts equipable for ui, so this must run
		 * after any change to ui, style in particular.
		 */
		void updateItems() {
			style.setEquipItem(items.getItem(0, ui.style));
			head.setItems(items.getItem(1, ui.head), 
					items.getEquipableList(ui, 1, true), null);
			face.setItems(items.getItem(2, ui.face), 
					items.getEquipableList(ui, 2, true), null);
			body.setItems(items.getItem(3, ui.body), 
					items.getEquipableList(ui, 3, true), null);
			deco.setItems(items.getItem(4, ui.deco), 
					items.getEquipableList(ui, 4, true), null);
			accs.setItems(items.getItem(5, ui.accs), 
					items.getEquipableList(ui, 5, true), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			String cmd = e.getActionCommand();
			
			if (src == scale) {
				preview.setCameraScale(scale.getValue());
			} else if (src == pitch) {
				preview.setPitch(pitch.getValue());
			} else if (src == showconf) {
				// The text lists the six ui fields as tab-indented assignments, for example a
				// style of 3 gives the line "\tstyle = 3;".
				ScriptEditor se = new ScriptEditor(new Rect2D(100,100,200,300));
				
				String s = "";
				s += "\tstyle = " + ui.style + ";\n";
				s += "\thead = " + ui.head + ";\n";
				s += "\tface = " + ui.face + ";\n";
				s += "\tbody = " + ui.body + ";\n";
				s += "\tdeco = " + ui.deco + ";\n";
				s += "\taccs = " + ui.accs + ";\n";
				se.setText(s);
				se.show();
				
			} else if (src == facep) {
				synchronized (KWTManager.PAINT_LOCK) {
					
					// The float value is cast to int, so 2.7 becomes face 2.
					preview.getPlayerView().changeFace((int)facep.getValue());
					
				}
			}
		
			
			// Events without an action command stop here; "preview" and "select" carry the chosen
			// item as the event argument.
			if (cmd == null) return;
			
			if (cmd.equals("preview")) {
				partsPreview((UserItems.Item)e.getArgument(), 0);
			} else if (cmd.equals("select")) {
				partsSelect((UserItems.Item)e.getArgument(), 0);
			}
		}
		
		void partsPreview(UserItems.Item i, int sidx) {
			synchronized (KWTManager.PAINT_LOCK) {
				
				// The change goes to a clone so the shown character updates while ui stays
				// unchanged; updateItems still reads ui, so the buttons keep showing committed
				// parts.
				UserInfo _ui = ui.clone();
				_partsChange(i, _ui, 0);

				preview.setUserInfo(_ui);
				updateItems();
			}
		}
		
		void partsSelect(UserItems.Item i, int sidx) {
			synchronized (KWTManager.PAINT_LOCK) {
				
				_partsChange(i, ui, 0);

				preview.setUserInfo(ui);
				updateItems();
			}
		}


		private void _partsChange(UserItems.Item i, UserInfo ui, int sidx) {
			// A null item changes nothing, and kinds outside 0 to 5 fall through the switch
			// untouched.
			if (i == null) return;
			
			// item kind: 0 style, 1 head, 2 face, 3 body, 4 deco, 5 accs
			switch(i.kind) {
			case 0:
				_changeStyle(i, ui);
				break;
			case 1:
				ui.head = (short)i.id;
				break;
			case 2:
				ui.face = (short)i.id;
				break;
			case 3:
				ui.body = (short)i.id;
				break;
			case 4:
				ui.deco = (short)i.id;
				break;
			case 5:
				ui.accs = (short)i.id;
				break;
				
			}
		}
		
		/**
		 * Changing style resets head, face and body from the lists equipable under the new style
		 * and loads those lists into the buttons, even when ui is a preview clone.
		 */
		private void _changeStyle(UserItems.Item i, UserInfo ui) {
			int sid = i.id;
			
			ui.style = (short) sid;
			
			UserItems.Item[] list;
			list = items.getEquipableList(ui, 1, true);
			// Head takes the second equipable entry, or 0 with fewer than two; for a list of three
			// it takes list[1].id.
			ui.head = (short)((list.length < 2)?0:list[1].id);
			head.setItems(null, list, null);
			
			list = items.getEquipableList(ui, 2, true);
			// Face and body take the first equipable entry, or 0 when the list is empty.
			ui.face = (short)((list.length == 0)?0:list[0].id);
			face.setItems(null, list, null);
			
			list = items.getEquipableList(ui, 3, true);
			ui.body = (short)((list.length == 0)?0:list[0].id);
			body.setItems(null, list, null);
		}
	}

}
