/*
 * Builds a vertical reward list for a serial code: a title, rows for money, real money and items
 * from two Present entries, an optional description, and an OK button. Layout uses a running posY:
 * each add method places its piece at posY and then advances posY by that piece's height. As a
 * result, call order is top-to-bottom order, and setup sets the final height to posY. paint draws
 * a border from rborderTop down to 52 pixels above the bottom. The button ends the parent
 * AmpedDialog.
 */
package ga2.laf.amped2;

import ga2.data.Present;
import ga2.data.UserItems;
import ga2.setting.GameSetting;

import raldelin.geom.Rect2D;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.RaldelinUtil;

public class SerialItemGetPanel extends Container {
	int posY;
	Texture rborder = KWTManager.getLibrary().getImage("rborder");
	int rborderTop;
	AmpedButton2 close;

	/**
	 * Reads pr[0] and pr[1], so the array needs at least two entries; the first is drawn white,
	 * the second red with a description.
	 */
	public void setup(Present[] pr) {
		posY += 4;
		{
			addLabel("$serial.itemget.title");
		}
		int line = 0;
		// An entry is shown when it has money of either kind or at least one item.
		if (pr[0].gm > 0 || pr[0].rm > 0 || (pr[0].item != null && pr[0].item.length > 0)) {
			setup(pr[0].gm, pr[0].rm, pr[0].item, KWTColor.white);
			line ++;
		}
		if (pr[1].gm > 0 || pr[1].rm > 0 || (pr[1].item != null && pr[1].item.length > 0)) {
			// A divider is added only when both entries are shown.
			if (line == 1) addBar();
			setup(pr[1].gm, pr[1].rm, pr[1].item, KWTColor.red2);
			addDesc("$serial.mailget.desc", KWTColor.red2);
		}
		addClose();
		// Example: title (4 + 36 = 40), one money row (66) and the button (122) give a 264 by 122
		// panel.
		setRect(0, 0, 264, posY);
		playSound(1032);
	}
	public void setup(int gm, int rm, UserItems.Item[] items, KWTColor color) {
		if (gm > 0) addMoney(gm);
		if (rm > 0) addRealMoney(rm);
		if (items != null && items.length > 0) {
			// Divides money rows from item rows only when both kinds exist.
			if (gm > 0 || rm > 0) addBar();
			for (int i = 0; i < items.length; i++) addItem(items[i], color);
		}
		else return;
	}
	void addLabel(String s) {
		ImageFigure bg = new ImageFigure();
		bg.setBlend(1);
		bg.setColor(new KWTColor(0xffffffff));
		bg.setImageName("bg_title");
		bg.setRect(14, posY - 6, 228, 38);
		addFigure(bg);

		TextFigure title = new TextFigure(s);
		title.setTextStyle(new TextStyle("title", new GLFontLayout(1, 1, 0, -5, 0), null), KWTManager.getLibrary());
		title.setAlignment(6);
		title.setRect(64 - 19, posY, 40, 28);
		addFigure(title);
		posY += 36;
		// Border starts below the title block, whose height is 36.
		rborderTop = 36;
	}
	void addDesc(String s, KWTColor color) {
		TextFigure desc = new TextFigure(s);
		desc.setTextStyle(new TextStyle("serif", new GLFontLayout(), null), KWTManager.getLibrary());
		desc.setRect(22, posY + 5, 216, 50);
		desc.setColor(color);
		desc.setWrapText(true);
		addFigure(desc);
		// Reserves 66 pixels for up to 50 pixels of wrapped text plus spacing.
		posY += 66;
		rborderTop = 36;
	}
	void addBar() {
		//bar
		ImageFigure bar = new ImageFigure();
		bar.setImageName("r02");
		bar.setColor(new KWTColor(0xffffffb4));
		bar.setRect(24, posY + 2, 216, 2);
		addFigure(bar);
		posY += 6;
	}
	void addClose() {
		//close button
		close = new AmpedButton2();
		close.setIcon("$kwtamped2/btn_ok.agi");
		close.setShadow(false);
		close.setRect(64, posY + 10, 128, 42);
		close.addActionListener(this);
		add(close);
		// Button block is 56 high; the 52-pixel bottom gap in paint keeps the border above most of
		// it.
		posY += 56;
	}
	void addMoney(int gm) {
		MoneyGet mg = new MoneyGet(gm);
		mg.setRect(24, posY, 216, 26);
		posY += 26;
		add(mg);
	}
	void addRealMoney(int rm) {
		RealMoneyGet mg = new RealMoneyGet(rm);
		mg.setRect(24, posY, 216, 26);
		posY += 26;
		add(mg);
	}
	void addItem(UserItems.Item item, KWTColor color) {
		ItemGet ig = new ItemGet(item, color);
		ig.setRect(24, posY, 216, 40);
		posY += 40;
		add(ig);
	}
	@Override
	public void paint(KWTGraphics g) {
		g.kglSetEnable(3042, true); // GL_BLEND
		g.kglSetBlend(1);
		g.kglColor1ui(0xffffffff);
		// Inset 20 on each side, so the border spans the 24-to-240 content column with a margin.
		rborder.draw(20, rborderTop, bnd.w-40, bnd.h-52-rborderTop, g); //border
		g.kglSetEnable(3042, false);
		super.paint(g);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Only the close button is handled; if the parent is not an AmpedDialog, nothing happens.
		if (src == close) {
			Component parent = getParent();
			if (parent instanceof AmpedDialog) {
				((AmpedDialog)parent).end();
			}
		}
	}

	class MoneyGet extends Container {
		TextFigure label = new TextFigure(GameSetting.getSetting().getLocalText("$treasureget.label.money"));
		TextFigure val;
		Texture c08;
		MoneyGet(int gm) {
			label.setColor(new KWTColor(0xffcc00ff));
			label.setTextStyle(new TextStyle("serif", null, new KWTColor(0xff)), KWTManager.getLibrary());
			label.setAlignment(3);
			label.setRect(8, 0, 100, 26);
			addFigure(label);

			val = new TextFigure(RaldelinUtil.getScoreString(gm));
			val.setColor(new KWTColor(0xffcc00ff));
			val.setTextStyle(new TextStyle("C21big", null, new KWTColor(0xff)), KWTManager.getLibrary());
			val.setAlignment(5);
			val.setRect(0, 2, 216 - 10, 26);
			addFigure(val);
			c08 = KWTManager.getLibrary().getImage("panel_4");
		}
		@Override
		public void paint(KWTGraphics g) {
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			g.kglColor1ui(0xffffffff);
			c08.draw(1, 1, bnd.w - 2, bnd.h - 2, g);
			g.kglSetEnable(3042, false);
			super.paint(g);
		}
	}
	class RealMoneyGet extends Container {
		TextFigure val;
		ImageFigure icon;
		Texture c08;
		RealMoneyGet(int rm) {
			val = new TextFigure(RaldelinUtil.getScoreString(rm));
			val.setColor(new KWTColor(0x60ccffff));
			val.setTextStyle(new TextStyle("C21big", null, new KWTColor(0xff)), KWTManager.getLibrary());
			val.setAlignment(5);
			val.setRect(0, 2, 216 - 10, 26);
			addFigure(val);

			icon = new ImageFigure("$kwtamped2/money_rm.agi");
			icon.setBlend(1);
			addFigure(icon);
			c08 = KWTManager.getLibrary().getImage("panel_4");
		}
		@Override
		public void setRect(float x, float y, float w, float h, float pivx, float pivy) {
			// Centers the icon vertically at its natural size within the new height: height 26
			// with a 20-high icon gives y = 3.
			Rect2D r = icon.getSubBounds(new Rect2D());
			icon.setRect(10, (h - r.h) * 0.5f, r.w, r.h);
			super.setRect(x, y, w, h, pivx, pivy);
		}
		@Override
		public void paint(KWTGraphics g) {
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			g.kglColor1ui(0xffffffff);
			c08.draw(1, 1, bnd.w - 2, bnd.h - 2, g);
			g.kglSetEnable(3042, false);
			super.paint(g);
		}
	}
	class ItemGet extends Container {
		ItemIconBoard2 icon = new ItemIconBoard2();
		TextFigure name, num;
		ItemGet(UserItems.Item item, KWTColor color) {
			icon.setItems(new UserItems.Item[] {item});
			// Icon extends 3 pixels beyond the row's top-left corner.
			icon.setRect(-3, -3, 41, 41);
			add(icon);

			name = new TextFigure(item.getAmpedItem().getName());
			name.setTextStyle(new TextStyle("serif", new GLFontLayout(), null), KWTManager.getLibrary());
			name.setAlignment(3);
			name.setColor(color);
			name.setRect(44, 0, 170, 40);
			name.reduceStrWidth(170, null);
			addFigure(name);
		}
	}
}
