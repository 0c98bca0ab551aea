/*
 * Starts the game client: it parses launch arguments, loads the game settings, picks an entrance,
 * asks PackageUpdater whether the installed package is out of date, downloads and patches it if
 * needed, then starts the game process and exits the JVM. PackageUpdater reports back through the
 * ProgressHandler callbacks, which write the message and progress into a small borderless
 * TinyWindow created on first use. The callbacks and paint share that window's fields, guarded by
 * locking the window itself. Failures are shown in a modal ErrorDialog or just logged, and the
 * launch is then abandoned.
 */
package ga2.client;

import ga2.data.EntranceInfo;
import ga2.setting.GameSetting;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import raldelin.app.Console;
import raldelin.io.Resource;
import raldelin.util.RaldelinUtil;

/*
 * アプリケーション起動プログラム。
 * パッケージのチェック、ダウンロード、更新を行う。
 */
public class GA2TinyLauncher implements PackageUpdater.ProgressHandler {
	/**
	 * Index into the settings' entrance array, so an id out of range fails in appmain.
	 */
	int entranceid = 0;
	static String mode = "";	// 起動モード

	EntranceInfo entrance;
	String[] appargs;

	/**
	 * When set, it replaces every package URL listed for the entrance.
	 */
	String pkgurl; // パッケージURL(-pkgurl起動引数で指定可能)

	GameSetting set;
	PackageUpdater updater;

	/**
	 * True only while processPatch runs, so that another thread can tell a patch is half applied.
	 */
	volatile boolean unstable; // パッチ処理中はtrue
	boolean xtrap_testserver; // xtrap_testserverを使用するか

	TinyWindow tw;

	void appmain(String[] args) throws Exception {
		this.appargs = args;
		arguments(args);

		set = GameSetting.getSetting();

		entrance = set.entrance[entranceid];

		updater = new PackageUpdater(this);

		new PackageCheck().run();
	}

	// 引数解析
	protected void arguments(String[] args) {
		// Each value flag takes the next element through ++i, so "-entrance 2" sets entranceid to
		// 2; such a flag given last throws ArrayIndexOutOfBoundsException.
		args = ArgumentFilter.sieving(args);

		// オプション解析
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-pkgurl")) {
				pkgurl = args[++i];
			} else if (args[i].equals("-entrance")) {
				entranceid = Integer.parseInt(args[++i]);
				System.out.println("ENTRANCE : " + entranceid);
			} else if (args[i].equals("-xtrap_testserver")) {
				xtrap_testserver = true;
			} else if (args[i].equals("-mode")) {
				mode = args[++i];
				System.out.println("SET MODE:"+mode);
			}
		}
	}

	// ゲームプロセスを起動して終了する
	void startGame() {
		// Builds the child command line: program, -launch, -clientlog, then the original
		// unfiltered arguments in their order.
		ArrayList<String> command = new ArrayList();
		command.add(GA2Launcher.prg);
		command.add("-launch");
		command.add("-clientlog");

		boolean xtraptest = false;
		for (int i = 0; i < appargs.length; i++) {
			command.add(appargs[i]);
			if ("-xtrap_testserver".equals(appargs[i]))xtraptest = true;
		}

		// Moves the first -xtrap_testserver to index 2, so "-entrance 1 -xtrap_testserver" yields
		// program, -launch, -xtrap_testserver, -clientlog, -entrance, 1.
		if (xtraptest) {
			command.remove("-xtrap_testserver");
			command.add(2, "-xtrap_testserver");
		}
		try {
			// The code is chosen from the field parsed from the filtered arguments, not from
			// xtraptest, which scans the raw ones.
			Console.getConsole().command(xtrap_testserver ? 20482 : 20483,
	                null);
			Process p = Runtime.getRuntime().exec(
					(String[]) command.toArray(new String[command.size()]));
			System.out.println("Launching Process = " + p);

			// Sleeps half a second before exiting; every path through this method ends in
			// System.exit, so callers never continue past it.
			Thread.sleep(500);
			System.exit(0);
		} catch (Throwable ex) {
			ex.printStackTrace();
			GA2TinyLauncher.this
					.invokeProgressAndDialog(
							"",
							"An error occured while launching game process : "
									+ ex);
			System.exit(1);
		}
	}

	// /////////////////////////////////////////////////////
	// 各フェイズ呼び出しのコールバック

	// 現在のゲームバージョンを示す
	public void setVersion(String ver) { }

	// メッセージを描く
	public void setMessage(String key) {
		checkWindow();
		// Keys are resolved to localized text before being stored for paint.
		key = set.getLocalText(key);

		// Locks the window because paint reads msg and progress under the same lock.
		synchronized (tw) {
			tw.msg = key;
		}

		tw.repaint();
	}

	// プログレスバーを更新する
	public void setProgress(int percent, int loadsize, int dlmax, int dlnum) {
		checkWindow();

		synchronized (tw) {
			tw.progress = percent;
		}
		tw.repaint();
	}

	// エラーダイアログを表示する
	void invokeProgressAndDialog(String prg, String msg) {
		checkWindow();

		// msg wins over prg when both are given; since the dialog is modal, setVisible blocks the
		// caller until OK is pressed or the dialog is closed.
		ErrorDialog d = new ErrorDialog(tw.f, msg != null ? msg : prg);
		d.setVisible(true);
	}

	// プログレスバーを未定にする
	public void setIntermidiate() {
		checkWindow();

		synchronized (tw) {
			// -1 tells paint to draw no bar at all.
			tw.progress = -1;
		}
		tw.repaint();
	}

	public void setMaintenance() {
		checkWindow();;
	}

	/**
	 * Lazily creates the window, so the first callback makes it appear near the mouse.
	 */
	void checkWindow() {
		if (tw == null) {
			tw = new TinyWindow(new Frame());
		}
	}

	public static byte[] getClassLoaderResource(String path)
			throws IOException {
		Resource resource = Resource.fromClass(GA2TinyLauncher.class, path);
		Object content = resource.getContent();
		// Returns null when the resource content is not a byte array; TinyWindow then catches the
		// resulting exception and leaves backimg null.
		return content instanceof byte[] ? (byte[]) content : null;
	}

	class TinyWindow extends Window {
		String msg = "";
		int progress;
		BufferedImage backimg;

		Frame f;

		public TinyWindow(Frame owner) {
			super(owner);
			f = owner;

			try {
				byte[] data = getClassLoaderResource("ga2/client/resources/tinylauncher.png");
				backimg = ImageIO.read(new ByteArrayInputStream(data));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			PointerInfo pi = MouseInfo.getPointerInfo();
			// A fixed 200x104 window whose top-left corner sits 40 px left of and 20 px above the
			// pointer.
			setBounds(pi.getLocation().x - 40, pi.getLocation().y - 20, 200,
					104);

			setVisible(true);
		}

		public void paint(Graphics g) {
			super.paint(g);

			synchronized (this) {
				g.drawImage(backimg, 0, 0, null);

				g.setColor(Color.black);
				g.drawString(msg, 16, 82);

				g.setColor(Color.blue);
				// The bar is scaled to a 174 px track, so 50 percent draws 174*50/100 = 87 px.
				if (progress != -1)
					g.fillRect(13, 86, 174 * progress / 100, 12);
			}
		}
	}

	class ErrorDialog extends Dialog implements ActionListener, WindowListener {
		TextArea area;
		Button ok;

		public ErrorDialog(Frame owner, String txt) {
			super(owner, "ERROR");

			setLayout(new BorderLayout());

			// Turns literal backslash-n pairs from localized text into real line breaks.
			txt = replacen(txt);

			area = new TextArea(txt, 4, 24, TextArea.SCROLLBARS_NONE);
			area.setEditable(false);
			area.setBackground(Color.white);
			add(area, "Center");

			ok = new Button("OK");
			add(ok, "South");
			ok.addActionListener(this);
			addWindowListener(this);

			pack();

			PointerInfo pi = MouseInfo.getPointerInfo();
			Point p = pi.getLocation();
			p.x -= getWidth() / 2;
			p.y -= getHeight() / 2;

			setLocation(pi.getLocation());

			setModal(true);
		}

		/**
		 * Rescans from the start after each replacement, so "a\\nb\\nc" becomes three lines.
		 */
		private String replacen(String txt) {
			int i;
			while ((i = txt.indexOf("\\n")) >= 0)
				txt = txt.substring(0, i) + "\n" + txt.substring(i + 2);
			return txt;
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == ok) {
				setVisible(false);
			}
		}

		public void windowActivated(WindowEvent e) {
		}

		public void windowClosed(WindowEvent e) {
		}

		public void windowClosing(WindowEvent e) {
			setVisible(false);
		}

		public void windowDeactivated(WindowEvent e) {
		}

		public void windowDeiconified(WindowEvent e) {
		}

		public void windowIconified(WindowEvent e) {
		}

		public void windowOpened(WindowEvent e) {
		}
	}

	class PackageCheck {

		public void run() {
			try {
				mode.equals("maintenance");

				// バージョン取得に失敗した場合、例外メッセージから対象KXR名と
				// バージョンを取り出し、追加KXRであれば単体アップデートを設定する。
				String currentversion_s;
				try {
					PackageUpdater.moveTempKxrs();
					currentversion_s = updater.getCurrentVersion();
				} catch (Exception e) {
					String mes = e.getMessage();
					// The failing KXR name is the text between the first '[' and first ']'; a null
					// message or missing brackets throws here, and the outer catch exits with
					// status 1.
					int st = mes.indexOf('[') + 1;
					int ed = mes.indexOf(']');
					String name = mes.substring(st,ed);
					String stopversion_s;
					System.out.println("catch e:"+e);
					int idx = RaldelinUtil.indexOf(GA2Launcher.addKXR,name);
					System.out.println("idx:"+idx+", name:"+name);
					if (idx>=0){
						// The stop version is read from two characters after ':' up to one
						// character before "!="; the text after "!=" is kept only briefly because
						// it is overwritten below.
						st = mes.indexOf(':') + 2;
						ed = mes.indexOf("!=") - 1;
						stopversion_s = mes.substring(st,ed);
						currentversion_s = mes.substring(ed + 3);
						int stopversion = Integer.parseInt(stopversion_s);
						System.out.println("name:"+name+", currentversion:"+currentversion_s+", stopversion:"+stopversion_s);
						updater.setSingleUpdate(stopversion,name);
						// The version reported onward is the converted stop version, not the
						// installed one.
						currentversion_s = PackageUpdater.convVer(stopversion_s);
					} else {
							e.printStackTrace();
							// A failing KXR that is not in addKXR ends the launch after three
							// seconds without starting the game.
							Thread.sleep(3000);
							return;
					}
				}

				// An empty version skips versionCheck, leaving need false, so the game starts
				// without any update.
				boolean noversion = currentversion_s.equals("");

				setVersion(currentversion_s);

				System.out.println("GA2TinyLauncher package check start. current version : "
								+ currentversion_s);

				// パッケージのベースURLを生成
				ArrayList pkgurls = new ArrayList();
				// Null entries in the entrance's package list are skipped; an explicit -pkgurl is
				// used alone.
				if (pkgurl == null || pkgurl.equals("")) {

					// 設定からパッケージベースURLを取得する
					for (int i = 0; i < entrance.packageinfo.length; i++) {
						String url = entrance.packageinfo[i];
						if (url != null)
							pkgurls.add(url);
					}
				}

				// 指定のURLがある場合はそれを使う
				else {
					pkgurls.add(pkgurl);
				}

				boolean need = false;

				// バージョンチェック
				// 取得文字列までのバージョンをチェックしてアップデートの必要があるか調べる。
				// 問題がある場合、例外を投げてくるので適宜メッセージを表示する。
				try {
					if (!noversion){
						need = updater
								.versionCheck((String[]) pkgurls
										.toArray(new String[0]));
					}
				} catch (IOException e) {
					// ネットワークエラー時はゲームを起動せずに終了
					e.printStackTrace();
					// A network error shows no dialog; it only makes sure the window exists and
					// gives up.
					setMaintenance();
					return;
				} catch (IllegalStateException e) {
					Thread.sleep(3000);
					invokeProgressAndDialog(set
							.getLocalText("$launcher.progress11"), set
							.getLocalText("$launcher.message5"));
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Thread.sleep(3000);
					invokeProgressAndDialog(set
							.getLocalText("$launcher.progress11"), set
							.getLocalText("$launcher.message3")
							);
					return;
				}

				if (!need) {
					System.out.println("GA2TinyLauncher no update. game starting.");
					// startGame exits the JVM, so when no update is needed nothing below runs.
					startGame();
				// アップデートの必要があればダウンロード。
				} else if (!processDownload())
					return;
				// 不整合が起きないうちに一気にパッチ
				if (need) {
					// Set only around the patch step, after a successful download.
					unstable = true;

					if (!processPatch()) {
						unstable = false;
						return;
					}
					unstable = false;
				}

				setMessage("$launcher.progress10");
				// Holds the final message for a second before launching.
				Thread.sleep(1000);

				// ゲームプロセスを開始
				startGame();
			}
			// 例外発生時は少し待ってから終了
			catch (Exception ex) {
				ex.printStackTrace();

				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				// Any unexpected exception ends the launcher with status 1 after two seconds.
				System.exit(1);
			}
		}

		boolean processDownload() throws InterruptedException {
			setMessage("$launcher.progress5");
			setIntermidiate();

			try {
				// The bar is indeterminate during the download because setIntermidiate ran just
				// before.
				updater.download(); // ダウンロード
			}
			// 無効なURLが指定された
			catch (MalformedURLException e) {
				e.printStackTrace();
				Thread.sleep(1000);
				invokeProgressAndDialog(set.getLocalText("$launcher.progress6"),
						null);
				return false;
			}
			// その他のダウンロードエラー
			catch (Exception e) {
				// Prints the underlying cause when there is one; a false return makes run give up
				// without launching.
				Throwable e2 = e.getCause();
				if (e2 == null)
					e2 = e;
				e2.printStackTrace();
				invokeProgressAndDialog(set.getLocalText("$launcher.progress7"),
						null);
				return false;
			}
			return true;
		}

		boolean processPatch() throws InterruptedException {
			setMessage("$launcher.progress8");

			try {
				// A patch failure shows the dialog first and then returns false so run stops
				// before starting the game.
				updater.patch_individual();
			} catch (Exception e) {
				invokeProgressAndDialog(set.getLocalText("$launcher.progress9"),
						null);
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
}
