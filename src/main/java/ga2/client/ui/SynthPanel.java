/*
 * Modal window that hosts a tracker canvas for writing a song. On opening it loads the saved song
 * from slot 3 of the room data. end() packs the current song the same way and sends it to the
 * server together with the mybgm flag. Its buttons close the window, toggle mybgm, show a keymap
 * overlay and open help.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.MyRoomData;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.MatchingEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import raldelin.geom.Vector2D;
import raldelin.gfx.font.BitmapFontData;
import raldelin.gfx.font.GLFont;
import raldelin.ksg.tracker.TrackerCanvas;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.Selectable;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.ResourceManager;

public class SynthPanel extends Window {
	StageConnector con;
	MyRoomData data;
	KWTStruct srt;
	public TrackerCanvas tc;
	Container close;
	Container keymap;
	Container helpmenu;
	Selectable mybgm;
	
	public SynthPanel(StageConnector c, MyRoomData mrd) {
		con = c;
		data = mrd;

		LookAndFeel laf = LookAndFeel.getLAF();
		srt = laf.getKWTStruct("kwtdocs/synth.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

		Container tcparent = (Container) findNamedComponent("tcparent", this);
		
		// The tracker canvas draws with a font registered in the library under the name ksg.
		GLFont ft = ((BitmapFontData)
			ResourceManager.getContent("/test/ga01/ksg.bmpf")).getFont();
		((ResourceLibrary)KWTManager.getLibrary()).addFont("ksg", ft);
		tc = new TrackerCanvas();
		// The 660 by 492 canvas is centred, so a width of 800 gives x = (800 - 660) * 0.5 = 70.
		tc.setRect((srt.bnd.w - 660) * 0.5f, (srt.bnd.h - 492) * 0.5f, 660, 492);
		tcparent.add(tc);
		
		close = (Container) findNamedComponent("close", this);
		close.addActionListener(this);
		
		mybgm = (Selectable) findNamedComponent("mybgm", this);
		mybgm.setSelected(mrd.setting.mybgm);
		((Component) mybgm).addActionListener(this);
		
		keymap = (Container) findNamedComponent("keymap", this);
		keymap.addActionListener(this);
		
		helpmenu = (Container) findNamedComponent("helpmenu", this);
		helpmenu.addActionListener(this);
		boolean hk = GameSetting.getSetting().isLanguage("kr"); 
		helpmenu.setHelpValue(GameSetting.getSetting().getLocalText("$topmenu.help.help") + (hk ? "[F1]" : ""));
		if (GameSetting.getSetting().isLanguage("tw")) helpmenu.setVisible(false);
		
		// The saved song is a raw deflate stream without a zlib header that holds one writeUTF
		// string. Any failure is printed and the canvas keeps its initial song.
		if (mrd.ucc.get(3)!=null) {
			try {
				byte[] b = (byte[]) mrd.ucc.get(3);
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				Inflater inf = new Inflater(true);
				InflaterInputStream iis = new InflaterInputStream(bais, inf);
				DataInputStream in = new DataInputStream(iis);
				String s;
				try {
					s = in.readUTF();
				} finally {
					// An Inflater passed in is not ended by closing the stream, so it is ended
					// here in finally, which also runs when reading fails.
					in.close();
					inf.end();
				}
				tc.pasteSong(s);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		setModal(true);
	}
	
	public void start() {
		// Focus goes to the canvas first so key input reaches it.
		tc.requestFocus();
		super.start();
	}
	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		
		if (src == close) {
			playSound(1004);
			// The blink animation finishes before end() saves and closes.
			close.performMethodAndWait("blink");
			end();
		} else if (src == mybgm) {
			// Only the local setting changes here, and the server gets it when end() sends the
			// song.
			data.setting.mybgm = mybgm.isSelected();
		} else if (src == keymap) {
			showKeymap();
		} else if (src == helpmenu) {
			showHelp();
		}
	}
	
	public void showHelp() {
  	GetAmped2 amped2 = GetAmped2.getAmped2();
  	// When the help web page opens, no popup is shown.
  	if (amped2!=null && amped2.gotoHelpWeb()) return;

		Vector2D p = getKWTManager().getCursorPos(new Vector2D());
		Vector2D r = LookAndFeel.getLAF().getSizeDimension();
		HelpPanel mp = new HelpPanel(HelpPanel.AREA_NAME[13]);
    // The popup moves from the cursor position to the middle of the screen.
    mp.setMotion(p, new Vector2D((int)(r.x * 0.5f), (int)(r.y * 0.5f)), 0);
		mp.showHelpPopup(getKWTManager());
	}
	
	void showKeymap() {
		// The window moves to frame 2 over 15 steps. A full-screen container then catches the next
		// press anywhere, removes itself and moves the window back to frame 0.
		moveFrameTo(2, 15);

		Component c = new Container();
		c.addMouseListener(new MouseAdaptor() {
			public void mousePressed(MouseEvent e) {
				synchronized (KWTManager.PAINT_LOCK) {
					remove(c);
				}
				moveFrameTo(0, 15);
			}
		});

		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		c.setRect(0, 0, v.x, v.y);
		synchronized (KWTManager.PAINT_LOCK) {
			add(c);
		}
	}
	
	public void end() {
		// The tracker is finished before its song is copied.
		tc.finish();

		try {
			StringBuffer sb = new StringBuffer();
			tc.getData().copySong(sb);
			String s = sb.toString();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Level 9 with nowrap gives the headerless format the constructor inflates.
			Deflater def = new Deflater(9, true);
			DeflaterOutputStream dos = new DeflaterOutputStream(baos, def);
			DataOutputStream out = new DataOutputStream(dos);
			try {
				out.writeUTF(s);
				// close() completes the deflate stream so baos holds all the data before
				// toByteArray. A song over 65535 UTF bytes makes writeUTF throw, which is caught
				// below so nothing is sent.
				out.close();
			} finally {
				def.end();
			}
			byte[] b = baos.toByteArray();

			MatchingEvent e = MatchingEvent.create_2(con.getPlayer().getID(), 74);
			// The arguments are the slot number 3, the compressed song and the mybgm flag.
			e.args = new Object[] {new Integer(3), b, new Boolean(data.setting.mybgm)};
			con.sendToServer(e);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The window closes even when saving failed.
		super.end();
	}
}
