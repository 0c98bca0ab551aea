package raldelin.ksg.tracker;

import ga2.client.GetAmped2;
import ga2.laf.amped2.AmpedFileDialog;
import ga2.setting.GameSetting;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.ksg.KSGDrumTrack;
import raldelin.ksg.KSGMixer;
import raldelin.ksg.SoundBank;
import raldelin.kwt.Container;
import raldelin.kwt.ExtResourceFilter;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Clock;
import raldelin.util.ResourceManager;

public class TrackerCanvas extends Container implements Receiver {

	static final String respath = "/test/ga01/";

	static final int ROW_SIZE = 1;

	static Texture back;
	static Texture c08;
	static Texture whitekey;
	static Texture blackkey;
	static Texture blackbtn;
	static Texture yellowbtn;
	static Texture blackradio;
	static Texture yellowradio;
	static Texture greenradio;
	static Texture inputback;
	static Texture selectbtn;
	static Texture playtime;

	static {
		back = tex2("kwtamped2/kdjp_back.agi");
		if (back == null) {
			back = tex("back.agi");
		}
		c08 = tex("c08.agi");
		whitekey = tex("whitekey.agi");
		blackkey = tex("blackkey.agi");
		blackbtn = tex("blackbtn.agi");
		yellowbtn = tex("yellowbtn.agi");
		blackradio = tex("blackradio.agi");
		yellowradio = tex("yellowradio.agi");
		greenradio = tex("greenradio.agi");
		inputback = tex("inputback.agi");
		selectbtn = tex("selectbtn.agi");
		playtime = tex("playtime.agi");
	}

	static Texture tex(String s) {
		Texture t = Texture.fromResource(ResourceManager.getResource(respath
				+ s));
		GLRegistry.register(t);
		return t;
	}

	static Texture tex2(String s) {
		Texture t = Texture.fromResource(GameSetting.getSetting()
				.getLocalResource(s));
		if (t == null) {
			return null;
		}
		GLRegistry.register(t);
		return t;
	}

	KSGTrackerData data;
	int editmode;
	boolean recording;
	int position;
	int selpatternidx;
	KSGTrackerData.PatternData selpattern;
	int seltrackidx;
	KSGTrackerData.PatternTrack seltrack;
	int trtype;
	short[] trreg;
	KSGTrackerPlayer player;
	KSGMixer mixer;
	KSGDrumTrack clickdr;
	PlayerProc playerproc;
	UndoBuffer undobuf;

	SoftKeyboard softkb;
	SoftDrumMachine softdm;

	CommonPanel commonpanel;
	TrackPanel trackpanel;
	TimeLinePanel timelinepanel;
	PatternPanel patternpanel;
	VoicePanel voicepanel;
	DrumSetPanel drumsetpanel;

	String[] voicelist = new String[256];
	String[] drumlist = new String[256];

	Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

	MidiDevice midikb;
	Transmitter transmitter;

	String currentdir;
	String currentfile;

	GetAmped2 ga2_2;

	public TrackerCanvas() {
		data = new KSGTrackerData();
		data.init(4, new int[] { 0, 0, 0, 0, 1 }, 32);
		selpattern = data.ptn[0];
		seltrack = selpattern.ptntr == null ? null : selpattern.ptntr[0];
		trtype = data.trtype[0];
		buildVoiceList();
		mixer = new KSGMixer.JS();
		mixer.initBuffer();
		try {
			mixer.initDataLine();
			mixer.startDataLine();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		player = new KSGTrackerPlayer(data, mixer);
		undobuf = new UndoBuffer();
		add(softkb = new SoftKeyboard(this));
		add(softdm = new SoftDrumMachine(this));
		add(commonpanel = new CommonPanel());
		add(trackpanel = new TrackPanel());
		add(timelinepanel = new TimeLinePanel());
		add(patternpanel = new PatternPanel(this));
		add(voicepanel = new VoicePanel(this));
		add(drumsetpanel = new DrumSetPanel(this));

		setEditMode(0);

		changePattern(0);

		clickdr = new KSGDrumTrack();
		System.arraycopy(SoundBank.drvoice[255], 0, clickdr.reg, 0, 62);
		mixer.addDrumTrack(clickdr);

		playerproc = new PlayerProc();
		playerproc.start();
		//
		// Amped2
		//
		ga2_2 = GetAmped2.getAmped2();
	}

	void setMidiKeyboard(MidiDevice device, Transmitter source) {
		if (transmitter != null) {
			transmitter.setReceiver(null);
		}
		if (midikb != null) {
			midikb.close();
		}
		midikb = device;
		transmitter = source;
		source.setReceiver(this);
		try {
			device.open();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void finish() {
		playerproc.stop();
		if (transmitter != null) {
			transmitter.setReceiver(null);
		}
		if (midikb != null) {
			midikb.close();
		}
	}

	void buildVoiceList() {
		for (int l = 0; l < 256; l++) {
			short[] voice = SoundBank.voice[l];
			if (voice == null || voice.length <= 36) {
				voicelist[l] = String.format("%03d ------------", l);
				continue;
			}
			StringBuffer sb = new StringBuffer();
			for (int j = 36; j < voice.length; j++) {
				sb.append((char) voice[j]);
			}
			voicelist[l] = String.format("%03d %s", l, sb.toString().trim());
		}
		for (int l = 0; l < 256; l++) {
			short[] drumVoice = SoundBank.drvoice[l];
			if (drumVoice == null || drumVoice.length <= 62) {
				drumlist[l] = String.format("%03d ------------", l);
				continue;
			}
			StringBuffer sb = new StringBuffer();
			for (int j = 62; j < drumVoice.length; j++) {
				sb.append((char) drumVoice[j]);
			}
			drumlist[l] = String.format("%03d %s", l, sb.toString().trim());
		}
	}

	@Override
	public void paint(KWTGraphics g) {
		g.kglColor1ui(0xffffffff);
		back.draw(0, 0, g);

		super.paint(g);
	}

	protected boolean processKeyEvent(KeyEvent e) {
		boolean consumed = false;

		switch (e.getID()) {
		case 401: // key pressed
			if (editmode == 0) {
				consumed = patternpanel.pressed(e);
			} else if (trtype == 0) {
				consumed = voicepanel.pressed(e);
			} else {
				consumed = drumsetpanel.pressed(e);
			}
			if (!consumed) {
				pressed(e);
			}
			consumed = e.isConsumed();
			break;
		case 402: // key released
			released(e);
		}

		boolean softkey = false;
		if (!consumed) {
			softkey = trtype == 0 ? softkb.processKey(e) : softdm.processKey(e);
		}

		if (e.getID() == 401 && !softkey
				&& !isCtrlKey(e.getKeyCode())) {
			clicksound(0);
		}

		if (consumed || super.processKeyEvent(e)) {
			return true;
		}
		return false;
	}

	boolean isCtrlKey(int code) {
		switch (code) {
		case 16: // Shift
		case 17: // Ctrl
		case 18: // Alt
		case 20: // Caps Lock
		case 65406: // Alt Graph
			return true;
		}
		return false;
	}

	private synchronized void clicksound(int index) {
		clickdr.reg[62] = 0;
		clickdr.signal();
		clickdr.reg[62] = (short) (3 << index * 2);
		clickdr.signal();
	}

	private void pressed(KeyEvent e) {
		boolean alt = e.isAltDown();
		boolean shift = e.isShiftDown();
		boolean ctrl = e.isControlDown();
		int code = e.getKeyCode();
		if (ctrl) {
			e.consume();
			switch (code) {
			case 90: // Z
				if (shift) {
					redo();
				} else {
					undo();
				}
				break;
			case 67: // C
				if (shift) {
					copyPattern();
					commonpanel.copyptn.blink();
				}
				break;
			case 83: // S
				save();
				commonpanel.save.blink();
				break;
			case 79: // O
				open();
				commonpanel.open.blink();
				break;
			case 86: // V
				paste();
				commonpanel.paste.blink();
				break;
			}
		} else {
			switch (code) {
			case 9: // Tab
				moveTrack((seltrackidx + 1) % data.trnum, false);
				break;
			case 32: // Space
				if (recording) {
					commonpanel.rec.setValue(0);
				} else {
					commonpanel.rec.setValue(1);
				}
				recording = !recording;
				e.consume();
				repaint();
				break;
			case 112: // F1
				setEditMode(0);
				commonpanel.mode.setValue(editmode);
				break;
			case 113: // F2
				setEditMode(1);
				commonpanel.mode.setValue(editmode);
				break;
			case 115: // F4
				if (!alt && !ctrl) {
					timelinepanel.ff.reverse = true;
					if (shift) {
						player.setBPMRate(50);
					} else {
						player.setBPMRate(600);
					}
				}
				break;
			case 81: // Q
				commonpanel.spd.setValue(commonpanel.spd.getValue() + 1 & 3);
				commonpanel.notespd = commonpanel.spd.getValue() + 1;
				break;
			case 33: // Page Up
				movePosition(Math.max(position - 1, 0), 0, true);
				break;
			case 34: // Page Down
				movePosition(Math.min(
						position + 1, data.seqnum - 1), 0, true);
				break;
			case 116: // F5
				if (player.playing) {
					stop();
					timelinepanel.stop.blink();
				} else {
					play(timelinepanel.pplay.getValue() != 0);
					timelinepanel.play.blink();
				}
				e.consume();
				break;
			case 117: // F6
				timelinepanel.pplay.setValue(1 - timelinepanel.pplay.getValue());
				e.consume();
				break;
			}
		}
	}

	private void released(KeyEvent e) {
		int code = e.getKeyCode();
		switch (code) {
		case 115: // F4
			timelinepanel.ff.reverse = false;
			player.setBPMRate(100);
			break;
		}
	}

	public void close() {
	}

	public void send(MidiMessage message, long timeStamp) {
		if (!(message instanceof ShortMessage)) {
			return;
		}
		ShortMessage sm = (ShortMessage) message;
		switch (sm.getCommand()) {
		case ShortMessage.NOTE_ON:
		case ShortMessage.NOTE_OFF:
			boolean on = sm.getCommand() == ShortMessage.NOTE_ON;
			if (trtype == 0) {
				softkb.processMidiKey(sm.getData1(), sm.getData2(), on);
			} else {
				// Each run of eight notes plays pads 1 to 8: notes 48 to 55 are pads 1 to 8.
				int pad = sm.getData1() & 7;
				softdm.key(pad, on);
				if (on && recording && editmode == 0) {
					patternpanel.record((softdm.level + 1) << (pad * 2));
				}
			}
		}
	}

	public synchronized void play(boolean single) {
		if (single) {
			player.start(position, 0, true, true);
		} else {
			player.start(position, 0, false, true);
		}
		patternpanel.repaint();
		timelinepanel.repaint();
	}

	public synchronized void stop() {
		player.stop();
		patternpanel.repaint();
		timelinepanel.repaint();
	}

	public KSGTrackerData getData() {
		return data;
	}

	public synchronized void copyTrackData(KSGTrackerData.PatternTrack track,
			int start, int end) {
		StringBuffer sb = new StringBuffer();
		track.copyData(sb, start, end);
		String s = sb.toString();

		ga2_2.writeKDJCache("COPY TRACK DATA STRINGS:");
		ga2_2.writeKDJCache(s);

		StringSelection ss = new StringSelection(s);
		clipboard.setContents(ss, ss);
	}

	public synchronized void copyPattern() {
		StringBuffer sb = new StringBuffer();

		selpattern.copyPattern(sb);
		String s = sb.toString();

		ga2_2.writeKDJCache("COPY PATTERN STRINGS:");
		ga2_2.writeKDJCache(s);

		StringSelection ss = new StringSelection(s);
		clipboard.setContents(ss, ss);
	}

	public synchronized void copyVoice() {
		String s = "VO:"
				+ SoundBank.voicestr(SoundBank.voice[seltrack.voiceid]);

		ga2_2.writeKDJCache("COPY VOICE STRINGS:");
		ga2_2.writeKDJCache(s);

		StringSelection ss = new StringSelection(s);
		clipboard.setContents(ss, ss);
	}

	public synchronized void copyDrumVoice() {
		String s = "DVO:"
				+ SoundBank.drvoicestr(SoundBank.drvoice[seltrack.voiceid]);

		ga2_2.writeKDJCache("COPY DRUM VOICE STRINGS:");
		ga2_2.writeKDJCache(s);

		StringSelection ss = new StringSelection(s);
		clipboard.setContents(ss, ss);
	}

	public synchronized void copySong() {
		StringBuffer sb = new StringBuffer();

		data.copySong(sb);
		String s = sb.toString();

		ga2_2.writeKDJCache("COPY SONG STRINGS:");
		ga2_2.writeKDJCache(s);

		StringSelection ss = new StringSelection(s);
		clipboard.setContents(ss, ss);
	}

	public void paste() {
		String s = null;

		if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
			try {
				s = (String) clipboard.getData(DataFlavor.stringFlavor);
				s = s.trim();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (s == null) {
			return;
		}
		if (s.startsWith("TRDAT")) {
			pasteTrackData(s);
		} else if (s.startsWith("PTN")) {
			pastePattern(s);
		} else if (s.startsWith("VO:")) {
			pasteVoice(s);
		} else if (s.startsWith("DVO:")) {
			pasteDrumVoice(s);
		} else if (s.startsWith("SONG:")) {
			pasteSong(s);
		}
	}

	public synchronized void pasteTrackData(String s) {
		ga2_2.writeKDJCache("PASTE TRACK DATA STRINGS:");
		ga2_2.writeKDJCache(s);

		StringTokenizer st = new StringTokenizer(s, "{}[],");
		seltrack.pasteData(st, selpattern.rows, patternpanel.selrow);
		patternpanel.load(false);
		patternpanel.pushUndo();
	}

	public synchronized void pastePattern(String s) {
		ga2_2.writeKDJCache("PASTE PATTERN STRINGS:");
		ga2_2.writeKDJCache(s);

		KSGTrackerData.PatternData pd = new KSGTrackerData.PatternData();
		pd.ptntr = new KSGTrackerData.PatternTrack[data.trnum];
		for (int l = 0; l < data.trnum; l++) {
			pd.ptntr[l] = new KSGTrackerData.PatternTrack();
		}
		StringTokenizer st = new StringTokenizer(s, "{}[],");
		pd.pastePattern(st);
		data.ptn[selpatternidx] = selpattern = pd;
		seltrack = selpattern.ptntr[seltrackidx];
		patternpanel.load();
		commonpanel.load();
	}

	public synchronized void pasteVoice(String s) {
		if (trtype != 0) {
			throw new RuntimeException("non inst track");
		}

		ga2_2.writeKDJCache("PASTE VOICE STRINGS:");
		ga2_2.writeKDJCache(s);

		short[] reg = SoundBank.genvoice(s.substring(3));
		SoundBank.voice[seltrack.voiceid] = reg;

		buildVoiceList();
		voicepanel.load();
		softkb.load();
	}

	public synchronized void pasteDrumVoice(String s) {
		if (trtype == 0) {
			throw new RuntimeException("non drum track");
		}

		ga2_2.writeKDJCache("PASTE DRUM VOICE STRINGS:");
		ga2_2.writeKDJCache(s);

		short[] reg = SoundBank.gendrumset(s.substring(4));
		SoundBank.drvoice[seltrack.voiceid] = reg;

		buildVoiceList();
		drumsetpanel.load();
		softdm.load();
	}

	public synchronized void pasteSong(String s) {
		stop();

		ga2_2.writeKDJCache("PASTE SONG STRINGS:");
		ga2_2.writeKDJCache(s);

		StringTokenizer st = new StringTokenizer(s, ":{}[],");
		data.pasteSong(st);
		position = 0;
		selpatternidx = data.seq[0].ptnid;
		selpattern = data.ptn[selpatternidx];
		if (seltrackidx >= data.trnum) {
			seltrackidx = data.trnum - 1;
		}
		seltrack = selpattern.ptntr[seltrackidx];
		selpattern = data.ptn[selpatternidx];
		patternpanel.load();
		commonpanel.load();
		timelinepanel.load();
		drumsetpanel.load();
		softdm.load();
		trackpanel.load();
		voicepanel.load();
		softkb.load();
	}

	public void open() {
		String path;
		try {
			Resource r = Resource.open("/");
			String userdir = System.getProperty("user.dir");
			String sep = System.getProperty("file.separator");
			userdir = userdir.substring(userdir.indexOf(sep) + 1);
			userdir = userdir.replace(sep.charAt(0), '/');

			ga2_2.writeKDJCache("KDJ open : " + userdir + " " + currentdir
					+ r.getPath());

			if (currentdir != null) {
				r = r.getResource(currentdir);
			} else {
				r = r.getResource(userdir).getResource("music");
			}

			GameSetting set = GameSetting.getSetting();
			AmpedFileDialog ampDialog = new AmpedFileDialog(set
					.getLocalText("$myroom.kdjp.label.opengam"), r,
					1, 25);
			ampDialog.setResourceFilter(new ExtResourceFilter(
					new String[] { ".gam" }));
			ampDialog.show(getKWTManager());

			if (ampDialog.getSelectedDir() == null
					|| ampDialog.getSelectedFile() == null) {
				return;
			}
			path = ampDialog.getSelectedDir().getPath() + "/"
					+ ampDialog.getSelectedFile();
		} catch (Exception ex) {

			ex.printStackTrace();
			FileDialog fileDialog = new FileDialog(new Frame());
			fileDialog.setMode(FileDialog.LOAD);
			fileDialog.setDirectory("music");
			fileDialog
					.setFilenameFilter(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(".gam");
						}
					});
			fileDialog.setVisible(true);
			if (fileDialog.getDirectory() == null
					|| fileDialog.getFile() == null) {
				return;
			}
			path = fileDialog.getDirectory() + fileDialog.getFile();
		}

		String s;
		try {
			FileInputStream fis = new FileInputStream(path);
			try {
				InflaterInputStream iis = new InflaterInputStream(fis,
						new Inflater(true));
				DataInputStream input = new DataInputStream(iis);
				s = input.readUTF();
				input.close();
			} finally {
				fis.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		pasteSong(s);
		buildVoiceList();
		voicepanel.loadVoice();
	}

	public void save() {
		String path;
		try {
			Resource r = Resource.open("/");
			String userdir = System.getProperty("user.dir");
			String sep = System.getProperty("file.separator");
			userdir = userdir.substring(userdir.indexOf(sep) + 1);
			userdir = userdir.replace(sep.charAt(0), '/');
			if (currentdir != null) {
				r = r.getResource(currentdir);
			} else {
				r = r.getResource(userdir).getResource("music");
			}
			GameSetting set = GameSetting.getSetting();
			AmpedFileDialog ampDialog = new AmpedFileDialog(set
					.getLocalText("$myroom.kdjp.label.savegam"), r,
					0, 25);
			ampDialog.setBranch(".gam");
			ampDialog.setResourceFilter(new ExtResourceFilter(
					new String[] { ".gam" }));
			ampDialog.setFile(currentfile);
			ampDialog.show(getKWTManager());

			if (ampDialog.getSelectedDir() == null
					|| ampDialog.getSelectedFile() == null) {
				return;
			}
			path = ampDialog.getSelectedDir().getPath() + "/"
					+ ampDialog.getSelectedFile();
		} catch (Exception ex) {
			FileDialog fileDialog = new FileDialog(new Frame());
			fileDialog.setMode(FileDialog.SAVE);
			fileDialog.setDirectory("music");
			fileDialog
					.setFilenameFilter(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(".gam");
						}
					});
			fileDialog.setVisible(true);
			if (fileDialog.getDirectory() == null
					|| fileDialog.getFile() == null) {
				return;
			}
			path = fileDialog.getDirectory() + fileDialog.getFile();
		}
		String s;
		synchronized (this) {
			StringBuffer sb = new StringBuffer();
			data.copySong(sb);
			s = sb.toString();
		}

		ga2_2.writeKDJCache("SAVE SONG STRINGS:");
		ga2_2.writeKDJCache(s);

		try {
			FileOutputStream fos = new FileOutputStream(path);
			try {
				DeflaterOutputStream dos = new DeflaterOutputStream(fos,
						new Deflater(Deflater.BEST_COMPRESSION, true));
				DataOutputStream output = new DataOutputStream(dos);
				output.writeUTF(s);
				output.close();
			} finally {
				fos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void setEditMode(int i) {
		editmode = i;
		patternpanel.load(false);
		voicepanel.load();
		drumsetpanel.load();
	}

	public synchronized void moveTrack(int i, boolean changeptn) {
		seltrackidx = i;
		seltrack = selpattern.ptntr == null ? null : selpattern.ptntr[i];
		trtype = data.trtype[i];
		softkb.load();
		softdm.load();
		trackpanel.load();
		voicepanel.load();
		drumsetpanel.load();
		patternpanel.load(changeptn);
	}

	public synchronized void changePattern(int i) {
		selpatternidx = i;
		selpattern = data.ptn[i];
		data.seq[position].ptnid = i;
		moveTrack(seltrackidx, true);
		commonpanel.load();
	}

	public synchronized void movePosition(int seq, int row, boolean follow) {
		position = seq;
		changePattern(data.seq[seq].ptnid);
	}

	public synchronized void playerPositionMoved(int seq, int row) {
		if (editmode == 0) {
			patternpanel.repaint();
		}
		timelinepanel.repaint();
	}

	public synchronized void voiceUpdated() {
		if (trtype == 0) {
			softkb.load();
		} else {
			softdm.load();
		}
		if (player.playing) {
			player.reloadPattern();
		}
	}

	public synchronized void addSequence() {
		KSGTrackerData.SongSequence[] s = new KSGTrackerData.SongSequence[data.seqnum + 1];
		System.arraycopy(data.seq, 0, s, 0, position);
		System.arraycopy(data.seq, position, s, position + 1, data.seqnum
				- position);
		s[position] = new KSGTrackerData.SongSequence();
		s[position].ptnid = data.seq[position].ptnid;
		s[position].mutemask = data.seq[position].mutemask;
		data.seq = s;
		data.seqnum++;
		position++;
		commonpanel.load();
		timelinepanel.load();
	}

	public synchronized void deleteSequence() {
		if (data.seqnum == 1) {
			return;
		}
		KSGTrackerData.SongSequence[] s = new KSGTrackerData.SongSequence[data.seqnum - 1];
		System.arraycopy(data.seq, 0, s, 0, position);
		System.arraycopy(data.seq, position + 1, s, position, data.seqnum
				- position - 1);
		data.seq = s;
		data.seqnum--;
		if (data.looppoint >= data.seqnum) {
			data.looppoint = data.seqnum - 1;
		}
		movePosition(Math.min(position, data.seqnum - 1), 0, false);
		timelinepanel.load();
		if (player.playing && player.seqidx >= data.seqnum) {
			player.stop();
		}
	}

	public synchronized void createTrack(int type, int idx) {
		data.addTrack(idx, type);
		changePattern(selpatternidx);
	}

	public synchronized void deleteTrack(int idx) {
		data.deleteTrack(idx);
		seltrackidx = Math.min(seltrackidx, data.trnum - 1);
		changePattern(selpatternidx);
	}

	public synchronized void undo() {
		if (editmode == 0) {
			patternpanel.undo();
		}
	}

	public synchronized void redo() {
		if (editmode == 0) {
			patternpanel.redo();
		}

	}

	class PlayerProc implements Runnable {
		Thread thread;
		int nexttime;

		void start() {
			thread = new Thread(this);
			thread.setPriority(6);
			thread.start();
		}

		public void run() {
			try {
				nexttime = Clock.time();
				while (true) {
					update();
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
			}
		}

		public void update() {
			synchronized (TrackerCanvas.this) {
				int row = player.rowidx;
				while (mixer.play()) {
					player.play();
					if (row != player.rowidx) {
						playerPositionMoved(player.seqidx, player.rowidx);
					}
				}
			}
		}

		public void stop() {
			thread.interrupt();
		}
	}

	static class TCContainer extends Container implements TCListener {
		void add(TCComponent comp, int x, int y, int w, int h) {
			comp.setRect(x, y, w, h);
			add(comp);
			comp.addTCListener(this);
		}

		TextFigure label(String s, int color, int x, int y) {
			TextFigure fig = new TextFigure(s, ParamPanel.getFontName(s));
			fig.setRect(x, y, 10, 10);
			fig.setColor(new KWTColor(color));
			addFigure(fig);
			return fig;
		}

		public void valueChanged(TCComponent source, int value) {
		}

		protected boolean processMouseEvent(MouseEvent e) {
			if (e.getSource() != this) {
				return super.processMouseEvent(e);
			}
			boolean prs = (e.getModifiers() & 0x40) != 0;
			switch (e.getID()) {
			case 501: // mouse pressed
				mousepressed(e);
				break;
			case 504: // mouse dragged
				mousedragged(e);
				break;
			case 505: // mouse wheel
				mousewheel(e);
				break;
			}
			return super.processMouseEvent(e);
		}

		void mousepressed(MouseEvent e) {
		}

		void mousedragged(MouseEvent e) {
		}

		void mousewheel(MouseEvent e) {
		}
	}

	class CommonPanel extends TCContainer {
		CommonPanel() {
			GameSetting set = GameSetting.getSetting();
			String[] s = { set.getLocalText("$myroom.kdjp.label.pattern"),
					set.getLocalText("$myroom.kdjp.label.voice") };
			mode = new TCComponent.RadioButton(s, 0, 0xffffffff);
			bpm = new TCComponent.SelectBox(0, 0xffffffff);
			bpm.setRange(60, 240, 1);
			volume = new TCComponent.Slider(0, 0xff0000ff);
			looppos = new TCComponent.SelectBox(0, 0xffffffff);
			masterfx = new TCComponent.SelectBox(0, 0xffffffff);
			masterfx.setList(KSGTrackerPlayer.masterfxname);

			setRect(0, 12, 130, 402);

			add(mode, 4, 40, 122, 22);

			add(bpm, 66, 78, 60, 16);
			add(volume, 66, 98, 60, 16);
			add(masterfx, 66, 118, 60, 16);
			add(looppos, 66, 138, 60, 16);

			label(set.getLocalText("$myroom.kdjp.label.bpm"), 0xffffffff, 8, 80);
			label(set.getLocalText("$myroom.kdjp.label.volume"), 0xffffffff, 8,
					100);
			label(set.getLocalText("$myroom.kdjp.label.masterfx"), 0xffffffff,
					8, 120);
			label(set.getLocalText("$myroom.kdjp.label.looppos"), 0xffffffff, 8,
					140);

			patdec = new TCComponent.Button("\u0001", 0, 0xffcc00ff);
			patinc = new TCComponent.Button("\u0002", 0, 0xffcc00ff);
			patrows = new TCComponent.SelectBox(0, 0xffcc00ff);
			patrows.setRange(4, 128, 4);
			patswing = new TCComponent.NumSlider(0, 0xffcc00ff, 0xffff66ff);
			rec = new TCComponent.Checkbox(set.getLocalText("$myroom.kdjp.label.rec"), 0,
					0xff3300ff);
			spd = new TCComponent.RadioButton(new String[] { "\u0007", "\b", "\t",
					"\u000b" }, 1, 0xffff66ff);
			add(patdec, 8, 166, 24, 24);
			add(patinc, 31, 166, 24, 24);
			add(patrows, 56, 196, 64, 16);
			add(patswing, 56, 218, 64, 16);
			add(rec, 20, 242, 96, 30);
			add(spd, 20, 278, 96, 16);
			patfig = label(set.getLocalText("$myroom.kdjp.label.pattern")
					+ " 01", 0xffffffff, 61, 172);
			label(set.getLocalText("$myroom.kdjp.label.rows"), 0xffff99ff, 12,
					198);
			label(set.getLocalText("$myroom.kdjp.label.swing"), 0xffff99ff, 12,
					220);

			copy = new TCComponent.Button(set.getLocalText("$myroom.kdjp.label.copy"), 0,
					0xccff66ff);
			paste = new TCComponent.Button(set.getLocalText("$myroom.kdjp.label.paste"), 0,
					0xccff66ff);
			copyptn = new TCComponent.Button(set.getLocalText("$myroom.kdjp.label.copyptn"),
					0, 0xccff66ff);
			clearptn = new TCComponent.Button(set
					.getLocalText("$myroom.kdjp.label.clearptn"), 0, 0xccff66ff);
			copysong = new TCComponent.Button(set
					.getLocalText("$myroom.kdjp.label.copysong"), 0, 0xccff66ff);
			clearsong = new TCComponent.Button(set
					.getLocalText("$myroom.kdjp.label.clearsong"), 0, 0xccff66ff);
			open = new TCComponent.Button(set.getLocalText("$myroom.kdjp.label.open"), 0,
					0xccff66ff);
			save = new TCComponent.Button(set.getLocalText("$myroom.kdjp.label.save"), 0,
					0xccff66ff);
			add(copy, 6, 320, 58, 16);
			add(paste, 68, 320, 58, 16);
			add(copyptn, 6, 338, 58, 16);
			add(clearptn, 68, 338, 58, 16);
			add(copysong, 6, 356, 58, 16);
			add(clearsong, 68, 356, 58, 16);
			add(open, 6, 378, 58, 18);
			add(save, 68, 378, 58, 18);

		}

		public void paint(KWTGraphics g) {
			super.paint(g);
		}

		void load() {
			bpm.setValue(data.bpm / 100 - 60);
			volume.setValue(data.mastervol);
			mixer.setMasterVolume(data.mastervol / 255f);
			masterfx.setValue(data.masterfx);
			mixer.setMasterFx(KSGTrackerPlayer.masterfx[data.masterfx]);

			GameSetting set = GameSetting.getSetting();
			patfig.setText(String.format(set
					.getLocalText("$myroom.kdjp.label.pattern")
					+ " %02d", selpatternidx));
			patrows.setValue(selpattern.rows / 4 - 1);
			patswing.setValue(selpattern.swing);
			looppos.setRange(0, data.seqnum - 1, 1);
			looppos.setValue(data.looppoint);
		}

		public void valueChanged(TCComponent source, int value) {
			if (source == mode) {
				setEditMode(value);
			} else if (source == bpm) {
				data.bpm = (value + 60) * 100;
				synchronized (TrackerCanvas.this) {
					softkb.reg[37] = (short) data.bpm;
					softdm.reg[64] = (short) data.bpm;
				}
			} else if (source == volume) {
				data.mastervol = value;
				mixer.setMasterVolume(value / 255f);
			} else if (source == looppos) {
				data.looppoint = value;
			} else if (source == masterfx) {
				data.masterfx = value;
				mixer.setMasterFx(KSGTrackerPlayer.masterfx[data.masterfx]);
			} else if (source == rec) {
				recording = rec.getValue() != 0;
			} else if (source == spd) {
				notespd = spd.getValue() + 1;
			} else if (source == patdec) {
				int i = selpatternidx;
				i = i == 0 ? data.ptnnum - 1 : i - 1;
				changePattern(i);
			} else if (source == patinc) {
				int i = (selpatternidx + 1) % data.ptnnum;
				changePattern(i);
			} else if (source == patrows) {
				selpattern.setRows((patrows.getValue() + 1) * 4);
				changePattern(selpatternidx);
			}
			if (source == patswing) {
				selpattern.swing = patswing.getValue();
			} else if (source == copy) {
				if (editmode == 0) {
					copyTrackData(seltrack, Math.min(patternpanel.regstart,
							patternpanel.regend), Math.max(
							patternpanel.regstart, patternpanel.regend));
				} else {
					if (trtype == 0) {
						copyVoice();
					} else {
						copyDrumVoice();
					}
				}
			} else if (source == paste) {
				TrackerCanvas.this.paste();
			} else if (source == copyptn) {
				copyPattern();
			} else if (source == copysong) {
				copySong();
			} else if (source == save) {
				save();
			} else if (source == open) {
				open();
			} else if (source == clearptn) {
				GameSetting set = GameSetting.getSetting();
				String[] options = { set.getLocalText("$myroom.kdjp.label.ok"),
						set.getLocalText("$myroom.kdjp.label.cancel") };
				TCComponent.SelectDialog dialog = new TCComponent.SelectDialog(
						set.getLocalText("$myroom.kdjp.confirm.clearpattern"),
						options);
				dialog.show(getKWTManager());
				if (dialog.selected == 0) {
					StringBuffer sb = new StringBuffer();
					KSGTrackerData.PatternData ptn = new KSGTrackerData.PatternData();
					ptn.createTracks(data.trnum);
					ptn.copyPattern(sb);
					String s = sb.toString();

					pastePattern(s);
				}
			} else if (source == clearsong) {
				GameSetting set = GameSetting.getSetting();
				String[] options = { set.getLocalText("$myroom.kdjp.label.ok"),
						set.getLocalText("$myroom.kdjp.label.cancel") };
				TCComponent.SelectDialog dialog = new TCComponent.SelectDialog(
						set.getLocalText("$myroom.kdjp.confirm.clearsong"),
						options);
				dialog.show(getKWTManager());
				if (dialog.selected == 0) {
					StringBuffer sb = new StringBuffer();
					KSGTrackerData ed = new KSGTrackerData();
					ed.init(4, new int[] { 0, 0, 0, 0, 1 }, 32);
					ed.copySong(sb);
					String s = sb.toString();
					pasteSong(s);
				}

			}
		}

		// composites
		TCComponent.RadioButton mode;

		// volume
		TCComponent.SelectBox bpm;
		TCComponent.Slider volume;
		TCComponent.SelectBox looppos;
		TCComponent.SelectBox masterfx;

		// pattern mode
		TextFigure patfig;
		TCComponent patinc;
		TCComponent patdec;
		TCComponent.SelectBox patrows;
		TCComponent.NumSlider patswing;
		TCComponent.Checkbox rec;
		TCComponent.RadioButton spd;
		TCComponent plus;
		TCComponent minus;

		TCComponent copy;
		TCComponent paste;
		TCComponent copyptn;
		TCComponent clearptn;
		TCComponent copysong;
		TCComponent clearsong;
		TCComponent open;
		TCComponent save;

		public int notespd = 1;
	}

	class TrackPanel extends TCContainer {
		TrackPanel() {
			GameSetting set = GameSetting.getSetting();
			setRect(134, 10, 510, 36);

			dec = new TCComponent.Button("\u0001", 0, 0xffcc00ff);
			inc = new TCComponent.Button("\u0002", 0, 0xffcc00ff);

			voice = new TCComponent.SelectBox(0, 0xffffffff);
			pan = new TCComponent.Ballance(0, 0x66ccffff);
			tune = new TCComponent.Ballance(0, 0x66ccffff);
			vol = new TCComponent.Slider(0, 0xff3300ff);
			efxsend = new TCComponent.Slider(0, 0xffcc00ff);
			add = new TCComponent.Button("+", 0, 0xccff66ff);
			del = new TCComponent.Button("-", 0, 0xccff66ff);
			add(dec, 4, 10, 24, 24);
			add(inc, 27, 10, 24, 24);
			add(voice, 153, 14, 123, 16);
			add(pan, 318, 8, 44, 12);
			add(tune, 318, 23, 44, 12);
			add(vol, 392, 8, 44, 12);
			add(efxsend, 392, 23, 44, 12);
			add(add, 458, 13, 18, 18);
			add(del, 478, 13, 18, 18);
			trfig = label(set.getLocalText("$myroom.kdjp.label.track") + " 01",
					0xffffffff, 58, 16);
			voicefig = label(set.getLocalText("$myroom.kdjp.label.voice"),
					0xffffffff, 140, 16);
			voicefig.setAlignment(2);
			label(set.getLocalText("$myroom.kdjp.label.pan"), 0x66ccffff, 296,
					8);
			label(set.getLocalText("$myroom.kdjp.label.tune"), 0x66ccffff, 290,
					22);
			label(set.getLocalText("$myroom.kdjp.label.vol"), 0xff3300ff, 370, 8);
			label(set.getLocalText("$myroom.kdjp.label.efx"), 0xffcc00ff, 370,
					22);

		}

		public void paint(KWTGraphics g) {
			super.paint(g);
		}

		void load() {
			GameSetting set = GameSetting.getSetting();
			trfig.setText(set.getLocalText("$myroom.kdjp.label.track")
					+ String.format(" %02d", seltrackidx + 1));
			pan.setValue(seltrack.pan);
			vol.setValue(seltrack.trvol);
			tune.setValue(seltrack.tune);
			updateVoiceList();
			voice.setValue(seltrack.voiceid);
			efxsend.setValue(seltrack.efxsend);
		}

		void updateVoiceList() {
			if (trtype == 0) {
				voice.setList(voicelist);
			} else {
				voice.setList(drumlist);
			}
		}

		public void valueChanged(TCComponent source, int value) {
			if (source == pan) {
				seltrack.pan = value;
				voiceUpdated();
			} else if (source == vol) {
				seltrack.trvol = value;
				voiceUpdated();
			} else if (source == tune) {
				seltrack.tune = value;
				voiceUpdated();
			} else if (source == efxsend) {
				seltrack.efxsend = value;
				voiceUpdated();
			} else if (source == voice) {
				seltrack.voiceid = value;
				voiceUpdated();
				synchronized (TrackerCanvas.this) {
					if (trtype == 0) {
						voicepanel.load();
					} else {
						drumsetpanel.load();
					}
				}
			} else if (source == inc) {
				moveTrack((seltrackidx + 1) % data.trnum, false);
			} else if (source == dec) {
				moveTrack(seltrackidx == 0 ? data.trnum - 1 : seltrackidx - 1,
						false);
			} else if (source == add) {
				addTrack();
			} else if (source == del) {
				delTrack();
			}
		}

		void addTrack() {
			if (data.trnum >= 20) {
				return;
			}
			GameSetting set = GameSetting.getSetting();
			String[] options = {
					set.getLocalText("$myroom.kdjp.label.synthtrk"),
					set.getLocalText("$myroom.kdjp.label.drumtrk"),
					set.getLocalText("$myroom.kdjp.label.cancel") };
			TCComponent.SelectDialog dialog = new TCComponent.SelectDialog(
					set.getLocalText("$myroom.kdjp.confirm.addtrack"), options);
			dialog.show(getKWTManager());
			if (dialog.selected == 0 || dialog.selected == 1) {
				createTrack(dialog.selected, seltrackidx + 1);
			}
		}

		void delTrack() {
			if (data.trnum <= 1) {
				return;
			}
			GameSetting set = GameSetting.getSetting();
			String[] options = { set.getLocalText("$myroom.kdjp.label.ok"),
					set.getLocalText("$myroom.kdjp.label.cancel") };
			TCComponent.SelectDialog dialog = new TCComponent.SelectDialog(
					set.getLocalText("$myroom.kdjp.confirm.deletetrack"),
					options);
			dialog.show(getKWTManager());
			if (dialog.selected == 0) {
				deleteTrack(seltrackidx);
			}
		}

		// composites
		TextFigure trfig;
		TextFigure voicefig;
		TCComponent inc;
		TCComponent dec;
		TCComponent.SelectBox voice;
		TCComponent.Ballance pan;
		TCComponent.Ballance tune;
		TCComponent.Slider vol;
		TCComponent.Slider efxsend;
		TCComponent.Button add;
		TCComponent.Button del;
	}

	class TimeLinePanel extends TCContainer {

		TimeLinePanel() {
			setRect(0, 414, 660, 42);

			add = new TCComponent.Button("+", 0x333333ff, 0xccff66ff);
			del = new TCComponent.Button("-", 0x333333ff, 0xccff66ff);
			add(add, 6, 2, 18, 18);
			add(del, 6, 22, 18, 18);

			rrew = new TCComponent.Button("\u0006", 0x333333ff, 0xccff66ff);
			ff = new TCComponent.Button("\u0005", 0x333333ff, 0xccff66ff);
			pplay = new TCComponent.Checkbox("\f", 0x333333ff, 0xffcc00ff);
			stop = new TCComponent.Button("\u0003", 0x333333ff, 0xffcc00ff);
			play = new TCComponent.Button("\u0002", 0x333333ff, 0xffcc00ff);

			add(stop, 560, 20, 24, 18);
			add(play, 586, 20, 24, 18);
			add(pplay, 612, 20, 24, 18);
			add(rrew, 560, 3, 24, 16);
			add(ff, 586, 3, 24, 16);

			((TCComponent.Button) ff).doblink = false;
			ff.addMouseListener(this);
		}

		public void paint(KWTGraphics g) {
			boolean playing = player.playing;
			int s = player.seqidx;
			int r = player.rowidx;

			int vpmod = viewpos % 32;
			for (int x = 0; x < barw; x += 32) {
				int bx = 35 + vpmod + x;

				g.setFill(0xffffffff);
				g.fillRect(bx, 8, 1, 28, 0);
				g.setFill(0x66666666 | 0xff);
				g.fillRect(bx, 13, 1, 18, 0);
			}

			vpmod = viewpos % 64;
			int vp = (-viewpos / 32 / 2) * 2;
			g.kglSetEnable(3042, true); // GL_BLEND
			g.kglSetBlend(1);
			g.kglColor1ui(0xffffffff);
			for (int x = 0; x < barw; x += 64) {
				int bx = 35 + vpmod + x - (vp < 10 ? 1 : 4);

				g.setFont(KWTManager.getLibrary().getFont(
						ParamPanel.getFontName(vp + "")), null);
				g.drawString(vp + "", bx, 10);
				vp += 4;
			}

			g.pushClip();
			g.setClip(35, 14, barw, 20);

			int x = 35 + viewpos;
			for (int l = 0; l < data.seqnum; l++) {
				KSGTrackerData.SongSequence q = data.seq[l];
				KSGTrackerData.PatternData p = data.ptn[q.ptnid];

				g.setStroke(TCComponent.borders,null);

				g.setFill(playing && l == s && ((r & 3) == 0) ? 0xcc9966ff
						: l == position ? 0xcc3300ff : 0x666666ff);
				g.fillRect(x, 15, p.rows * 1 + 1, 14, 0);
				g.drawRect(x, 15, p.rows * 1 + 1, 14, 0);
				g.kglColor1ui(0xffffffff);
				g.drawString(PatternPanel.numstr[q.ptnid + 256], x + p.rows * 1
						/ 2 - (q.ptnid < 10 ? 1 : 4), 26);

				x += p.rows * 1;
			}

			if (playing) {
				g.kglColor1ui(0xffffffff);

				x = 35 + getSeqX(s) + r * 1 + viewpos;
				playtime.draw(x - 6, 8, g);
			}
			g.popClip();

			g.kglSetEnable(3042, false);

			super.paint(g);
		}

		void load() {
			repaint();
		}

		// events

		boolean seqpressed;

		void mousepressed(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			seqpressed = false;
			if (x < 35 || x > 550 || y < 12 || y > 36) {
				return;
			}
			seqpressed = true;
			x -= 35;
			int tx = viewpos;
			for (int l = 0; l < data.seqnum; l++) {
				KSGTrackerData.SongSequence q = data.seq[l];
				KSGTrackerData.PatternData p = data.ptn[q.ptnid];
				if (x >= tx && x <= tx + p.rows * 1) {
					movePosition(l, 0, true);
					scrollcheck();
					repaint();
					return;
				}
				tx += p.rows * 1;
			}
		}

		void mousedragged(MouseEvent e) {
			if (!seqpressed) {
				return;
			}
			int x = e.getX();
			x -= 35;
			int tx = viewpos;
			for (int l = 0; l < data.seqnum; l++) {
				KSGTrackerData.SongSequence q = data.seq[l];
				KSGTrackerData.PatternData p = data.ptn[q.ptnid];
				if (x >= tx && x <= tx + p.rows * 1) {
					movePosition(l, 0, true);
					scrollcheck();
					repaint();
					return;
				}
				tx += p.rows * 1;
			}
		}

		void mousewheel(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			if (x < 35 || x > 550 || y < 2 || y > 36) {
				return;
			}
			int p = position - e.getWheelRotation();
			p = p < 0 ? 0 : p >= data.seqnum ? data.seqnum - 1 : p;
			movePosition(p, 0, true);
			scrollcheck();
		}

		void scrollcheck() {
			int p = position;
			int sx = getSeqX(p);
			int w = data.ptn[data.seq[p].ptnid].rows * 1;
			if (sx + w > barw - viewpos) {
				viewpos = barw - sx - w;
				repaint();
			} else if (sx + viewpos < 0) {
				viewpos = -sx;
			}
		}

		int getSeqX(int i) {
			int x = 0;
			for (int l = 0; l < i; l++) {
				KSGTrackerData.SongSequence q = data.seq[l];
				KSGTrackerData.PatternData p = data.ptn[q.ptnid];
				x += p.rows * 1;
			}
			return x;
		}

		public void valueChanged(TCComponent source, int value) {
			if (source == play) {
				TrackerCanvas.this.play(pplay.getValue() != 0);
			} else if (source == stop) {
				stop();
			} else if (source == add) {
				addSequence();
				scrollcheck();
			} else if (source == del) {
				deleteSequence();
				scrollcheck();
			} else if (source == rrew) {
				movePosition(0, 0, true);
			}
		}

		public void mousePressed(MouseEvent e) {
			if (e.getSource() == ff) {
				player.setBPMRate(600);
				ff.reverse = true;
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (e.getSource() == ff) {
				player.setBPMRate(100);
				ff.reverse = false;
			}
		}

		// composites
		TCComponent rrew;
		TCComponent rew;
		TCComponent ff;
		TCComponent pplay;
		TCComponent play;
		TCComponent stop;
		TCComponent add;
		TCComponent del;

		int barw = (512 + 6);
		int viewpos;
	}
}
