/*
 * Shows short popups over the stage for item drops, score bonuses and a lithograph pickup. The
 * public entry points each build an inner Item subclass and pass it to addShowItem, which keeps it
 * in items and adds it to the stage panel only when its start() succeeds. The owner must call
 * updateMove every frame, and each popup advances its own mode state machine until it calls
 * disappear. Its removed() hook then drops it from items, so isShowing reports whether any popup
 * is still live. The bits of flag act as grid slots shared by live drops, and lithograph holds
 * counts per lithograph index.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.MaterialData;
import ga2.data.UserItems;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.stage.AmpedModel;
import ga2.stage.StageConnector;
import ga2.stage.ui.StageCanvas;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.font.GLFontLayout;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTColor;
import raldelin.kwt.TextFigure;

public class GetItemInfoPopup {
	StageConnector con;
	ArrayList items = new ArrayList();

	final private float WIN_H;
	final private Rect2D clip;
	/**
	 * Vertical offset added to the target y of every drop slot.
	 */
	final private int basepos;

	public GetItemInfoPopup(StageConnector stageConnector) {
		this(stageConnector, 0);
	}

	public GetItemInfoPopup(StageConnector stageConnector, int basePos) {
		con = stageConnector;
		basepos = basePos;

		WIN_H = LookAndFeel.getLAF().getSizeDimension().y;
		// Projected drop and bonus positions that fall outside this rectangle are pulled back onto
		// its border.
		clip = new Rect2D(30, 100, 740, 470);
	}
	
	int[] lithograph;

	/**
	 * Maps kind 15 items with ids 43 to 45 onto indexes 0 to 2, so id 44 gives 1; every other item
	 * gives -1.
	 */
	private int getLithographID(UserItems.Item item) {
		if(item.kind == 15) {
			switch(item.id) {
			case 43:
			case 44:
			case 45:
				return item.id - 43;
			}
		}
		return -1;
	}

	public int getLithographNum(int lid) {
		// Returns 0 until the first lithograph drop creates the array; once it exists, lid must
		// lie in 0..2.
		return lithograph != null ? lithograph[lid] : 0;
	}

	public void addDropItem(int modelId, UserItems.Item item) {
		int lid = getLithographID(item);
		if(lid >= 0) {
			if(lithograph == null) lithograph = new int[3];
			lithograph[lid]++;
		}
		showDropItem(modelId, item);
	}

	void showDropItem(int modelId, UserItems.Item item) {
		addShowItem(new DropItem(modelId, item));
	}

	public void addScore(int modelId, int bonus, int scoreRate) {
		addShowItem(new GetBonus(modelId, bonus, scoreRate));
	}

	public void showLithograph(int lid) {
		// Only index 0 gets a popup, and each popup consumes one stored count.
		if(lid == 0 && getLithographNum(lid) > 0) {
			lithograph[lid]--;
			addShowItem(new Lithograph());
		}
	}

	private void addShowItem(Item i) {
		// A popup whose start() returns false is discarded. The base Item.start returns false, so
		// a subclass must override it to be shown.
		if(i.start()) {
			items.add(i);
			con.getStagePanel().add(i);
		}
	}

	public void updateMove(float dt) {
		for(int l = 0; l < items.size(); l++) {
			Object o = items.get(l);
			if(o != null) {
				((Item)o).updateMove(dt);
			}
		}
	}

	public boolean isShowing() {
		if(items.size() > 0) return true;
		return false;
	}

	/**
	 * Each set bit marks a grid slot held by a DropItem between its arrival and its exit.
	 */
	private int flag;

	{
		flag = 0;
	}

	/**
	 * Returns the lowest clear bit, so flag 0b0111 gives 3; returns -1 when all 32 bits are set.
	 */
	private int getUseable() {
		for(int l = 0; l < 32;l++) {
			if((flag & (1 << l)) == 0) return l;
		}
		return -1;
	}

	private void setUse(int id, boolean b) {
		if(b) flag |= (1 << id);
		else   flag &= ~(1 << id);
	}

	/**
	 * With bnd centred on the origin, p is the popup's centre. The M_ constants are the stages
	 * that subclasses step through in updateMove.
	 */
	abstract class Item extends Container {
		protected final static int M_END   = 0;
		protected final static int M_JUMP  = 1;
		protected final static int M_WAIT1 = 2;
		protected final static int M_MOVE  = 3;
		protected final static int M_WAIT2 = 4;
		protected final static int M_OUT   = 5;

		protected static final float g = 9.8f;

		KGLCanvas canvas = new KGLCanvas();
		ItemIconBoard2 icon = new ItemIconBoard2();

		int mode;
		UserItems.Item item;

		Item() {
			setEnabled(false);
		}

		Item(String kglPath, UserItems.Item _item) {
			this();
			item = _item;

			canvas.bnd.set(0, 0, 132, 132);
			canvas.setKGL(kglPath);
			canvas.scale = 0.2f;
			add(canvas);

			icon.bnd.set(0, 0, 40, 40);
			// Centres the 40x40 icon on the 132x132 canvas: (132 - 40 - 4) / 2 = 44.
			icon.p.setPosition((canvas.bnd.w - icon.bnd.w - 4) / 2, (canvas.bnd.h - icon.bnd.h - 4) / 2);
			icon.setItems(new UserItems.Item[]{item});
			icon.showNumber(false);
			icon.setEnabled(false);
			add(icon);

			bnd.set(canvas.bnd);
			// Shifts the bounds to -66..66 so that positions refer to the centre.
			bnd.x = -bnd.w / 2;
			bnd.y = -bnd.h / 2;

			updateMatrix();
		}

		abstract void updateMove(float dt);

		boolean start() {
			return false;
		}

		/**
		 * Keeps items in step with the panel, which isShowing relies on.
		 */
		protected void removed() {
			items.remove(this);
			super.removed();
		}
	}
	
	class Lithograph extends Item {
		float t;

		Vector3D base;
		Vector3D sv;
		float time;

		private final static float jptime = 5f;
		
		Lithograph() {
			super("/efx/etc/efx_dungeondrop/itemback_imp.scm", new UserItems.Item((byte)15, 43));
		}

		boolean start() {
			StageCanvas sc = con.getStageCanvas();
			AmpedModel am = con.getPlayer();
			if(sc == null || am == null) {
				return false;
			}
			// Stays hidden in M_WAIT1 for 2 seconds before it jumps from the player.
			setVisible(false);
			t = 0;
			mode = M_WAIT1;
			return true;
		}

		void updateMove(float dt) {
			t += dt;
			switch(mode) {
			case M_END:
				disappear();
				break;
			case M_JUMP:
				{
					// Maps 0.4 real seconds onto 0..jptime (5 units), so the arc runs faster than
					// g alone implies.
					float T = t * jptime / time;
					// base and the arc are measured upward from the bottom; WIN_H minus height
					// converts them to screen y.
					p.y = WIN_H - (base.y + sv.y * T - 1/2f * g * T * T);
					updateMatrix();
					if(t >= time) {
						t = 0;
						base.y = WIN_H - p.y;
						mode = M_WAIT2;
					}
				}
				break;
			case M_WAIT1:
				if(t >= 2) {
					setVisible(true);

					canvas.startScript("start_hi");

					base = con.getStageCanvas().project(con.getPlayer(), new Vector3D());
					// Turns the projected screen y into height from the bottom, raised by 30.
					base.y = WIN_H - base.y + 30f;
					p.setPosition((int)base.x, WIN_H - (int)base.y);
					updateMatrix();

					t = 0;
					sv = new Vector3D(0f, 150f, 0);
					time = 0.4f;

					float T = jptime;
					sv.x /= T;
					// Chooses the launch speed so the item is 150 higher at T = 5: (150 +
					// 0.5*9.8*25)/5 = 54.5, and 54.5*5 - 122.5 = 150.
					sv.y = (sv.y + 1/2f * g * T * T) / T;
					mode = M_JUMP;
				}
				break;
			case M_WAIT2:
				// Bobs up to 20 pixels about the landing height for one second.
				p.y = WIN_H - (float)(base.y + Math.sin(KMath.PI2(t)) * 20);
				updateMatrix();
				if(t >= 1) {
					t = 0;
					base.y = WIN_H - p.y;
					mode = M_OUT;
				}
				break;
			case M_OUT:
				// Rises with 500·t² and ends once it is fully above the top edge.
				p.y  = WIN_H - (base.y + t * t * 500);
				updateMatrix();
				if(p.y < -bnd.h) {
					mode = M_END;
				}
				break;
			}
		}
	}


	class DropItem extends Item {
		int pos;

		int modelId;
		float t;

		Vector3D base;
		Vector3D sv;
		float time;

		private final static float jptime = 8f;
		private final static float mvtime = 15f;
		private final static float outtime = 4f;

		String scp;

		DropItem(int _modelId, UserItems.Item _item) {
			super("/efx/etc/efx_dungeondrop/itemback.scm", _item);
			modelId = _modelId;
			// Materials choose a script by rarity (5 or less low, 6 to 8 mid, higher hi), kind 7
			// uses low, and every other kind uses hi.
			if(item.kind == 12) {
				int r = ((MaterialData)item.getAmpedItem()).rare;
				if(r <= 5)      scp = "start_low"; // 小
				else if(r <= 8) scp = "start_mid"; // 中
				else            scp = "start_hi";  // 大
			} else {
				if(item.kind == 7) {
					scp = "start_low";  // 小
				} else {
					scp = "start_hi";   // 大
				}
			}

			if(item.isMoney()) { // coin
				// For money, item.id is drawn as text just below the icon.
				TextFigure t = new TextFigure(String.valueOf(item.id), "GA2small");
				t.setFontLayout(new GLFontLayout(1, 1, 0, -2, 0));
				t.setAlignment(2);
				t.setRect(icon.p.x, icon.p.y + 26, 35, 12);
				addFigure(t);
			}
		}

		boolean start() {
			StageCanvas sc = con.getStageCanvas();
			AmpedModel am = con.getStage().getModel(modelId);
			if(sc == null || am == null) {
				return false;
			}
			base = sc.project(am, new Vector3D());
			base.y = WIN_H - base.y + 30f;

			// clip
			if(!clip.contains(base.x, base.y)) {
				// Scales the offset from the clip centre until it touches the nearest edge. With
				// centre (400,335), base (900,335) gives s = 370/500 = 0.74 and x = 770, the right
				// edge; dy = 0 yields an infinite ratio that min ignores.
				float cx = clip.x + clip.w / 2;
				float cy = clip.y + clip.h / 2;
				float dx = base.x - cx;
				float dy = base.y - cy;

				float s = Math.min(Math.abs((clip.w/2) / dx), Math.abs((clip.h/2) / dy));

				base.x = cx + dx * s;
				base.y = cy + dy * s;
			}

			p.setPosition((int)base.x, WIN_H - (int)base.y);
			updateMatrix();

			t = 0;
			sv = new Vector3D(0f, 170f, 0);
			time = 0.4f;

			float T = jptime;
			sv.x /= T;
			// Same arc rule with 170 over 8 units: (170 + 313.6)/8 = 60.45.
			sv.y = (sv.y + 1/2f * g * T * T) / T;
			mode = M_JUMP;
			return true;
		}

		void updateMove(float dt) {
			t += dt;
			switch(mode) {
			case M_END:
				disappear();
				break;
			case M_JUMP:
				{
					float T = t * jptime / time;
					p.y = WIN_H - (base.y + sv.y * T - 1/2f * g * T * T);
					updateMatrix();
					if(t >= time) {
						t = 0;
						mode = M_WAIT1;
					}
				}
				break;
			case M_WAIT1:
				if(t >= 0.6f) {
					// When no slot is free, pos stays -1 and the item flies to slot 0 without
					// claiming it.
					pos = getUseable();
					if(pos >= 0) setUse(pos, true);
					t = 0;
					base.set(p.x, WIN_H - p.y, 0);
					int p = pos < 0 ? 0 : pos;
					// Slots form rows of 8 spaced 100 apart. Slot 10 targets x = 66 + 200, y = 66
					// + 100 + basepos. sv becomes the displacement from base.
					sv.set(bnd.w / 2 + ((p % 8) * 100), bnd.h / 2 + ((p / 8) * 100) + basepos, 0).sub(base);
					time = 0.5f;

					float T = mvtime;
					sv.x /= T;
					// x moves linearly while y follows the arc, so both reach the slot at T =
					// mvtime.
					sv.y = (sv.y + 1/2f * g * T * T) / T;
					mode = M_MOVE;
				}
				break;
			case M_MOVE:
				{
					float T = t * mvtime / time;
					p.x = base.x + sv.x * T;
					p.y = WIN_H - (base.y + sv.y * T - 1/2f * g * T * T);
					updateMatrix();
					if(t >= time) {
						t = 0;
						canvas.startScript(scp);
						mode = M_WAIT2;
					}
				}
				break;
			case M_WAIT2:
				// Holds in the slot for 3 seconds and frees it before sliding out.
				if(t > 1 + 2) {
					if(pos >= 0) setUse(pos, false);
					t = 0;
					base.set(p.x, 0, 0);
					// Velocity that covers the distance to -bnd.w in 4 units; M_OUT scales t by
					// 15, so that is about 0.27 seconds.
					sv.set(-bnd.w, 0, 0).sub(base).scale(1/4f);
					mode = M_OUT;
				}
				break;
			case M_OUT:
				{
					float T = t * mvtime;
					p.x = base.x + sv.x * T;
					updateMatrix();
					if(p.x < -bnd.w) {
						mode = M_END;
					}
				}
			}
		}
	}

	class GetBonus extends Item {
		int modelId;
		int bonus;
		float rate;

		Vector3D base;
		float time;

		GetBonus(int _modelId, int _bonus, int _scoreRate) {
			modelId = _modelId;
			bonus = _bonus;
			rate = _scoreRate;
			// The rate arrives in percent, so 150 becomes 1.5.
			rate /= 100.0f;
			
			float r = rate;
			r /= 4;
			// Scale grows with rate: 1.5 gives 1.5/4 + 0.85 = 1.225.
			r += 0.85f;
			p.sx = r;
			p.sy = r;
			String text = bonus + "x" + rate;
			TextFigure t = new TextFigure(text, "GA2small");
			t.setFontLayout(new GLFontLayout(1, 1, 0, -2, 0));
			t.setAlignment(0);
			KWTColor color;
			if(rate >= 1) {
				// A rate of 1 is white, and the colour reaches yellow2 at 4.5; below 1 it shades
				// toward blue2 at 0.5.
				r = (rate - 1) / 3.5f; // rate - 1 >= 0
				color = KWTColor.interpolate(KWTColor.white, KWTColor.yellow2, r);
			} else {
				r = (rate - 0.5f) / 0.5f;
				color = KWTColor.interpolate(KWTColor.blue2, KWTColor.white, r);
			}
			t.setColor(color);
			addFigure(t);
		}

		boolean start() {
			time = 0;
			
			StageCanvas sc = con.getStageCanvas();
			AmpedModel am = con.getStage().getModel(modelId);
			if(sc == null || am == null) {
				return false;
			}
			base = sc.project(am, new Vector3D());
			// Unlike DropItem, y stays in screen coordinates, so subtracting moves the popup up.
			base.y -= 100f;

			// clip
			if(!clip.contains(base.x, base.y)) {
				float cx = clip.x + clip.w / 2;
				float cy = clip.y + clip.h / 2;
				float dx = base.x - cx;
				float dy = base.y - cy;

				float s = Math.min(Math.abs((clip.w/2) / dx), Math.abs((clip.h/2) / dy));

				base.x = cx + dx * s;
				base.y = cy + dy * s;
			}

			p.setPosition((int)base.x, base.y);
			updateMatrix();

			return true;
		}

		void updateMove(float dt) {
			time += dt;
			// Position is still updated on the frame that calls disappear.
			if(time >= 1) {
				disappear();
			}

			StageCanvas sc = con.getStageCanvas();
			AmpedModel am = con.getStage().getModel(modelId);
			if(sc != null && am != null) {
				base = sc.project(am, new Vector3D());
				base.y -= 30f;
			}

			// Follows the model each frame and rises 50 pixels over the one second; if the model
			// is gone, it keeps the last base.
			p.y = base.y - (50) * time;
			updateMatrix();
		}
	}
}
