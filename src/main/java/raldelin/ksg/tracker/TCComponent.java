package raldelin.ksg.tracker;

import java.util.ArrayList;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextField;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.event.MouseEvent;

public class TCComponent extends Component {
	ArrayList tclisteners = new ArrayList();
	boolean mousein;
	TextFigure fig;
	int border = 1;
	int back;
	int forward;
	boolean reverse;
	int val;
	int min;
	int max;
	int step;

	Object ref;

	static Stroke borders = new Stroke(KWTColor.white, 1);

	public TCComponent() {
	}

	public void addTCListener(TCListener l) {
		tclisteners.add(l);
	}

	public void setValue(int v) {
		val = v;
		repaint();
	}

	public void setRange(int mn, int mx) {
		min = mn;
		max = mx;
	}

	public int getValue() {
		return val;
	}

	void mousepressed(int x, int y) {

	}

	void mousedragged(int x, int y) {

	}

	void mouseentered(int x, int y) {
	}

	void mousewheel(int d) {

	}

	protected boolean processMouseEvent(MouseEvent e) {
		// modifier bit 0x40 is set while the mouse button is held down
		boolean prs = (e.getModifiers() & 0x40) != 0;
		switch (e.getID()) {
		case 501: // pressed, also handled as a drag
			mousepressed(e.getX(), e.getY());
		case 504: // dragged
			if (prs)
				mousedragged(e.getX(), e.getY());
			break;
		case 505: // wheel
			mousewheel(e.getWheelRotation());
			break;
		case 506: // entered
			mouseentered(e.getX(), e.getY());
			mousein = true;
			break;
		case 507: // exited
			mousein = false;
			break;
		}
		return super.processMouseEvent(e);
	}

	void postTCEvent(int v) {
		for (int l = 0; l < tclisteners.size(); l++)
			((TCListener) tclisteners.get(l)).valueChanged(this, v);
	}

	public void paint(KWTGraphics g) {
		int b = reverse ? forward : back;

		if (b != 0) {
			g.setFill(b);
			g.fillRect(0, 0, bnd.w, bnd.h, 0);
		}
		if (border != 0) {
			g.setStroke(borders, null);
			g.drawRect(0, 0, bnd.w, bnd.h, 0);
		}
		if (fig != null) {
			b = reverse ? 255 : forward;
			fig.getColor().set(b);
			fig.paint(g);
		}
		super.paint(g);
	}

	public void blink() {
		try {
			reverse = true;
			repaint();
			Thread.sleep(60);
			reverse = false;
			repaint();
		} catch (Exception e) {
		}
		;
	}

	public void blink(int num) {
	}

	void label(String s, int x, int y) {
		fig = new TextFigure(s, ParamPanel.getFontName(s));
		fig.setRect(x, y, 10, 10);
	}

	void setText(String s) {
		fig.setText(s);
	}

	public static class Button extends TCComponent {
		boolean doblink = true;

		public Button(String text, int b, int f) {
			forward = f;
			border = 0;
			label(text, 1, 1);
			fig.setAlignment(4);
			fig.setColor(new KWTColor(f));
		}

		public void paint(KWTGraphics g) {
			// 3042 = GL_BLEND
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			g.kglColor1ui(0xffffffff);
			if (reverse)
				TrackerCanvas.yellowbtn.draw(-2, -2, bnd.w + 4, bnd.h + 4, g);
			else
				TrackerCanvas.blackbtn.draw(-2, -2, bnd.w + 4, bnd.h + 4, g);
			g.kglSetBlend(1);
			if (fig != null) {
				int b = reverse ? 255 : forward;
				fig.getColor().set(b);
				fig.paint(g);
			}
		}

		public void updateLayout() {
			fig.setRect(0, 0, bnd.w, bnd.h);
			super.updateLayout();
		}

		void mousepressed(int x, int y) {
			if (doblink)
				blink();
			postTCEvent(val);
		}
	}

	public static class Checkbox extends TCComponent {
		public Checkbox(String text, int b, int f) {
			back = b;
			forward = f;
			label(text, 1, 1);
			fig.setAlignment(4);
			fig.setColor(new KWTColor(f));
		}

		public void updateLayout() {
			fig.setRect(0, 0, bnd.w, bnd.h);
			super.updateLayout();
		}

		public void paint(KWTGraphics g) {
			reverse = val != 0;
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			g.kglColor1ui(0xffffffff);
			if (reverse)
				TrackerCanvas.yellowbtn.draw(-2, -2, bnd.w + 4, bnd.h + 4, g);
			else
				TrackerCanvas.blackbtn.draw(-2, -2, bnd.w + 4, bnd.h + 4, g);
			g.kglSetBlend(1);
			if (fig != null) {
				int b = reverse ? 255 : forward;
				fig.getColor().set(b);
				fig.paint(g);
				if (reverse)
					fig.paint(1, 0, g);
			}
		}

		void mousepressed(int x, int y) {
			val = val == 0 ? 1 : 0;
			postTCEvent(val);
			repaint();
		}
	}

	public static class RadioButton extends TCComponent {
		TextFigure[] rfig;
		int rnum;
		int rw;
		Texture ontex;

		public RadioButton(String[] text, int b, int f) {
			back = b;
			ontex = (b == 0) ? TrackerCanvas.yellowradio
					: TrackerCanvas.greenradio;
			forward = f;
			rnum = text.length;
			rfig = new TextFigure[rnum];
			for (int l = 0; l < rnum; l++) {
				rfig[l] = new TextFigure(text[l],
						ParamPanel.getFontName(text[l]));
				rfig[l].setAlignment(4);
				rfig[l].setColor(new KWTColor(f));
			}
		}

		public void updateLayout() {
			rw = (int) (bnd.w / rnum);
			for (int l = 0; l < rnum; l++) {
				rfig[l].setRect(rw * l, 0, rw - 1, bnd.h);
			}
			super.updateLayout();
		}

		public void paint(KWTGraphics g) {
			for (int l = 0; l < rnum; l++) {
				int b = l == val ? forward : back;
				g.kglColor1ui(0xffffffff);
				if (l == val) {
					ontex.draw(rw * l, 0, rw - 1, bnd.h, g);
				} else
					TrackerCanvas.blackradio.draw(rw * l, 0, rw - 1, bnd.h, g);
				b = l == val ? 255 : forward;
				rfig[l].getColor().set(b);
				rfig[l].paint(g);
				if (l == val)
					rfig[l].paint(1, 0, g);
			}
		}

		void mousedragged(int x, int y) {
			val = x / rw;
			val = val < 0 ? 0 : (val >= rnum ? rnum - 1 : val);
			postTCEvent(val);
			repaint();
		}

		void mousewheel(int d) {
			val -= d;
			val = val < 0 ? 0 : (val >= rnum ? rnum - 1 : val);
			postTCEvent(val);
			repaint();
		}
	}

	public static class Slider extends TCComponent {
		public Slider(int b, int f) {
			this(b, f, 0, 255, 1);
		}

		public Slider(int b, int f, int mn, int mx, int stp) {
			back = b;
			forward = f;
			min = mn;
			max = mx;
			step = stp;
		}

		public void paint(KWTGraphics g) {
			g.kglColor1ui(0xffffffff);
			TrackerCanvas.inputback.draw(0, 0, bnd.w, bnd.h, g);
			g.kglSetEnable(3042, true);
			g.kglSetBlend(2);

			float v = (float) (val - min) / (float) (max - min)
					* (float) (bnd.w - 4);

			g.setFill(forward);

			g.fillRect(2, 2, v, bnd.h - 4, 0);
			g.kglSetEnable(3042, false);
		}

		void mousedragged(int x, int y) {
			float v = (float) x / (float) bnd.w * (max - min) + min;
			val = (int) v;
			val = val < min ? min : (val > max ? max : val);
			postTCEvent(val);
			repaint();
		}

		void mousewheel(int d) {
			val -= d;
			val = val < min ? min : (val > max ? max : val);
			postTCEvent(val);
			repaint();
		}
	}

	public static class NumSlider extends TCComponent {
		int numc;

		public NumSlider(int b, int f, int n) {
			this(b, f, n, 0, 255, 1);
		}

		public NumSlider(int b, int f, int n, int mn, int mx, int stp) {
			back = b;
			forward = f;
			numc = n;
			min = mn;
			max = mx;
			step = stp;
		}

		public void paint(KWTGraphics g) {
			g.kglColor1ui(0xffffffff);
			TrackerCanvas.inputback.draw(0, 0, bnd.w, bnd.h, g);
			g.setFill(0xcececeff);
			g.fillRect(bnd.w - 22, 0, 1, bnd.h, 0);
			g.kglSetEnable(3042, true);
			g.kglSetBlend(2);

			float v = (float) (val - min) / (float) (max - min)
					* (float) (bnd.w - 26);

			g.setFill(forward);

			g.fillRect(2, 2, v, bnd.h - 4, 0);
			g.kglSetBlend(4);
			g.kglColor1ui(numc);
			g.drawString(PatternPanel.numstr[val + 0x100], bnd.w - 19, 12);
			g.kglSetEnable(3042, false);
		}

		void mousedragged(int x, int y) {
			float v = (float) (x - 2) / (float) (bnd.w - 26) * (max - min)
					+ min;
			val = (int) v;
			val = val < min ? min : (val > max ? max : val);
			postTCEvent(val);
			repaint();
		}

		void mousewheel(int d) {
			val -= d;
			val = val < min ? min : (val > max ? max : val);
			postTCEvent(val);
			repaint();
		}
	}

	public static class Ballance extends TCComponent {
		public Ballance(int b, int f) {
			this(b, f, 0, 255);
		}

		public Ballance(int b, int f, int mn, int mx) {
			back = b;
			forward = f;
			min = mn;
			max = mx;
		}

		public void paint(KWTGraphics g) {
			g.kglColor1ui(0xffffffff);
			TrackerCanvas.inputback.draw(0, 0, bnd.w, bnd.h, g);
			g.kglSetEnable(3042, true);
			g.kglSetBlend(2);

			float v = 3 + (float) (val - min) / (float) (max - min)
					* (float) (bnd.w - 6);

			g.setFill(forward);
			g.fillRect(v - 1, 2, 2, bnd.h - 4, 0);
			g.kglSetEnable(3042, false);
		}

		void mousedragged(int x, int y) {
			float v = (float) (x - 3) / (float) (bnd.w - 6) * (max - min)
					+ min;
			val = (int) v;
			val = val < min ? min : (val > max ? max : val);
			// snap to the centre when close to it
			int cent = (min + max) / 2;
			if (Math.abs(val - cent) < 8)
				val = cent;
			postTCEvent(val);
			repaint();
		}

		void mousewheel(int d) {
			val -= d;
			val = val < min ? min : (val > max ? max : val);
			postTCEvent(val);
			repaint();
		}
	}

	public static class SelectBox extends TCComponent {
		String[] s = { "-" };

		public SelectBox(int b, int f) {
			back = b;
			forward = f;
			label("-", 0, 0);
			fig.setAlignment(3);
		}

		void setRange(int min, int max, int step) {
			int num = (max - min) / step + 1;
			s = new String[num];
			for (int l = 0; l < num; l++)
				s[l] = Integer.toString(min + l * step);
			if (val >= num)
				val = num - 1;
			updateLabel();
		}

		void setList(String[] list) {
			s = list;
			val = val < 0 ? 0 : (val >= s.length ? s.length - 1 : val);
			updateLabel();
		}

		public void updateLayout() {
			fig.setRect(3, 0, bnd.w - 28, bnd.h);
			super.updateLayout();
		}

		public void paint(KWTGraphics g) {
			g.kglColor1ui(0xffffffff);
			TrackerCanvas.inputback.draw(0, 0, bnd.w, bnd.h, g);
			TrackerCanvas.selectbtn.draw(bnd.w - 23, 0, 12, bnd.h, g);
			TrackerCanvas.selectbtn.draw(bnd.w - 12, 0, 12, bnd.h, g);
			g.kglColor1ui(forward);
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			g.setFont(
					KWTManager.getLibrary().getFont(
							ParamPanel.getFontName("\u0001")),
					null);
			g.drawString("\u0001", bnd.w - 19, 12);
			g.drawString("\u0002", bnd.w - 9, 12);
			g.kglSetEnable(3042, false);

			if (fig != null) {
				int b = reverse ? 255 : forward;
				fig.getColor().set(b);
				fig.paint(g);
			}
		}

		void mousewheel(int d) {
			val -= d;
			val = val < 0 ? 0 : (val >= s.length ? s.length - 1 : val);
			postTCEvent(val);
			updateLabel();
			repaint();
		}

		// waits until the time has passed or the mouse button is released
		void mousedownWait(int time) {
			try {
				long t = System.currentTimeMillis() + time;
				while (true) {
					if (System.currentTimeMillis() >= t)
						break;
					if ((Console.getConsole().getModifiers() & 0x40) == 0)
						break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		void mousepressed(int x, int y) {
			int dt = 300;
			if (x >= bnd.w - 23 && x < bnd.w - 12) {
				while ((Console.getConsole().getModifiers() & 0x40) != 0) {
					setValue(val - 1);
					postTCEvent(val);
					mousedownWait(dt);
					dt = 50;
				}
			} else if (x >= bnd.w - 12) {
				while ((Console.getConsole().getModifiers() & 0x40) != 0) {
					setValue(val + 1);
					postTCEvent(val);
					mousedownWait(dt);
					dt = 50;
				}
			}
		}

		public void setValue(int v) {
			val = v;
			val = val < 0 ? 0 : (val >= s.length ? s.length - 1 : val);
			updateLabel();
			repaint();
		}

		void updateLabel() {
			fig.setText(s[val]);
		}
	}

	public static class Input extends TCComponent {
		public Input() {
			forward = 0xffffffff;
			label("", 3, 2);
		}

		void mousepressed(int x, int y) {
			Vector2D p = getGlobalPosition(0, 0);
			Vector2D w = getGlobalPosition(bnd.w, bnd.h);
			Rect2D r = new Rect2D(p.x, p.y, w.x - p.x, w.y - p.y);
			InputWindow iw = new InputWindow(fig.getText(), r);
			iw.show(getKWTManager());
			if (!fig.getText().equals(iw.tf.getText())) {
				setText(iw.tf.getText());
				repaint();
				postTCEvent(0);
			}
		}

		public void paint(KWTGraphics g) {
			g.kglColor1ui(0xffffffff);
			TrackerCanvas.inputback.draw(0, 0, bnd.w, bnd.h, g);
			if (fig != null) {
				int b = reverse ? 255 : forward;
				fig.getColor().set(b);
				fig.paint(g);
			}
		}
	}

	public static class InputWindow extends PopupWindow {
		TextField tf;
		int max = 12;

		InputWindow(String s, Rect2D r) {
			setModal(true);
			setRect(r.x, r.y, r.w, r.h);
			tf = new BasicTextField(s);
			tf.setMaxLen(max);
			tf.setRect(0, 0, r.w, r.h);
			add(tf);
			tf.selectAll();
		}

		public void start() {
			tf.requestFocus();
			super.start();
		}

		public void paint(KWTGraphics g) {
			g.setFill(0xffffffff);
			g.fillRect(-2, -2, bnd.w + 4, bnd.h + 4, 2);
			super.paint(g);
		}
	}

	public static class SelectDialog extends PopupWindow implements TCListener {
		Button[] button;
		int selected = -1;

		SelectDialog(String text, String[] s) {
			setModal(true);
			setRect(200, 120, 280, 160);
			button = new Button[s.length];
			for (int l = 0; l < s.length; l++) {
				button[l] = new Button(s[l], 0, 0xffffffff);
				button[l].setRect(5 + l * 90, 130, 90, 20);
				button[l].addTCListener(this);
				add(button[l]);
			}
		}

		public void paint(KWTGraphics g) {
			g.setFill(0x333333ff);
			g.fillRect(0, 0, bnd.w, bnd.h, 0);
			super.paint(g);
		}

		public void valueChanged(TCComponent c, int v) {
			for (int l = 0; l < button.length; l++)
				if (c == button[l]) {
					selected = l;
					end();
				}
		}
	}
}
