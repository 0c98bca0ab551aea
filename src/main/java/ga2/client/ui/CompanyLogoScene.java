/*
 * Shows the startup logo scaled to the screen width. A background thread then checks the package
 * version, waits for the logo animation and either opens the title scene or logs in automatically.
 * login starts loginproc on a further thread, shows a modal progress dialog and joins that thread.
 * It then handles cancel, connection and channel errors before entering a channel or opening
 * channel selection. loginproc and login share ci and lastex.
 */
package ga2.client.ui;

import ga2.client.BGMManager;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.PackageManager;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;

import java.net.InetSocketAddress;

import raldelin.data.ScriptModelData;
import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.kwt.Window;

public class CompanyLogoScene {
	Container cnt;
	ChannelInfo ci;
	Exception lastex;
	public CompanyLogoScene() throws Exception {
		LookAndFeel laf = LookAndFeel.getLAF();
		String kwtname = "panel/companylogo.kwt";
		// The layout file depends on the model flag; the size-2 "kr-2" check after it overrides
		// that choice with its own pair of files.
		if(ScriptModelData.changemodel){
			kwtname = "panel/companylogo_12.kwt";
		}
		if(LookAndFeel.getLAF().getSize() == 2 && GameSetting.getSetting().isLanguage("kr-2")) {
			kwtname = "panel/companylogo_fxga.kwt";
			if(ScriptModelData.changemodel){
				kwtname = "panel/companylogo_fxga_12.kwt";
			}
		}
		KWTStruct srt = ((KWTStructHolder)GameSetting.getSetting().getLocalContent(kwtname)).getKWTStruct();
		cnt = srt.createContainer(srt.getLibrary());
		Vector2D size = laf.getSizeDimension();
		// Centres the logo and scales it evenly to the screen width; a width of 1280 with bnd.w
		// 640 gives a scale of 2.
		cnt.p.setPosition(size.x*0.5f,size.y*0.5f);
		cnt.p.sx = size.x/cnt.bnd.w;
		cnt.p.sy = cnt.p.sx;
		cnt.updateMatrix();
	}
	public void start(GetAmped2 amped) {
		amped.getRootPanel().exchangePanel(cnt,1);
		BGMManager.playBGM("title",false);
		// Runs on its own thread because it sleeps and blocks until the logo method ends.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
					if(!PackageManager.checkKxrVersion()) {
						AmpedDialog.showErrorDialog("$error.kxrversion",null,cnt.getKWTManager());
						System.exit(0);
					}
					while(cnt.isMethodRunning()) Thread.sleep(100);
				} catch(Exception e) {
					e.printStackTrace();
					System.exit(0);
				}
				if(amped.autologin) {
					login();
				} else {
					cnt.performMethodAndWait("hide");
					TitleScene ts = new TitleScene();
					ts.start(amped,false);
				}
			}
		}.start();
	}
	void login() {
		GetAmped2 amped = GetAmped2.getAmped2();
		LoginProgressDialog dialog = new LoginProgressDialog();
		Window w = new Window();
		Vector2D dim = LookAndFeel.getLAF().getSizeDimension();
		w.bnd.set(dialog.bnd);
		// Centres the window horizontally and places it at half the height plus the dialog height;
		// an 800x600 screen with a 200x100 dialog puts it at about (300, 400).
		w.setPosition(new Vector2D(dim).scale(0.5f).add(-dialog.bnd.w*0.5f,dialog.bnd.h).quantize(1),dim);
		w.add(dialog);
		w.opensid = -1;
		w.closesid = -1;
		w.setModal(true);
		Thread t = loginproc(dialog);
		dialog.setVisible(false);
		w.show(cnt.getKWTManager());
		// Blocks until loginproc ends; loginproc closes the dialog on every path.
		try { t.join(); } catch(Exception ex) { ex.printStackTrace(); }
		if(dialog.canceled){
			t.interrupt();
			amped.errorLogout();
			amped.closeGameGuard();
			System.exit(0);
			return;
		}
		if(GameSetting.getSetting().sdoa) {
			try {
				amped.SDOARealNameCheck();
			} catch(Exception ex) {
				AmpedDialog.showErrorDialog(null, ex, cnt.getKWTManager());
				ex.printStackTrace();
				amped.closeGameGuard();
				System.exit(1);
				return;
			}
		}
		// A connection state of 0 after login is treated as failure and reports the last exception
		// recorded by loginproc.
		if(amped.getConnectionState()==0) {
			AmpedDialog.showErrorDialog(null,lastex,cnt.getKWTManager());
			amped.closeGameGuard();
			System.exit(1);
			return;
		}
		cnt.performMethodAndWait("hide");
		try {
			InetSocketAddress la = (InetSocketAddress)amped.getConnection().getLocalSocketAddress();
			System.out.println("channel connected : "+ci.chid+" "+ci.addr+"  localaddr("+la.getAddress()+":"+la.getPort());
			ChannelInfo[] list = (ChannelInfo[])amped.command("get_channels",null);
			amped.setChannels(list);

			cnt.performMethodAndWait("logined");
			// When automatic selection finds no channel, it falls back to the channel selection
			// scene.
			if(GameSetting.getSetting().autochannelselect){
				ChannelInfo chinfo = amped.autoSelectChannel(GameSetting.getSetting().ranklimitenabled);
				if(chinfo != null){
					amped.enter(chinfo);
				}
				else{
					ChannelSelectScene css = new ChannelSelectScene();
					css.start(amped);
				}
			}
			else{
				ChannelSelectScene css = new ChannelSelectScene();
				css.start(amped);
			}
		} catch(Exception ae) {
			AmpedDialog.showErrorDialog(null,ae,cnt.getKWTManager());
			ae.printStackTrace();
			System.out.println("channel connection failed......");
			amped.logout();
			amped.closeGameGuard();
			System.exit(1);
		} 
	}
	Thread loginproc(final LoginProgressDialog dialog) {
		// Under the "kr" language the login goes through WindyAuthDialog instead of amped.login.
		final boolean windyauth = GameSetting.getSetting().isLanguage("kr");
		Thread t = new Thread() {
			public void run() {
				int i;
				GetAmped2 amped = GetAmped2.getAmped2();
				try { Thread.sleep(700); } catch(Exception e) {}
				amped.setUserID(amped.preset_uid,amped.preset_passwd);
				ci=new ChannelInfo();
				ci.chid = -1;
				String[] ip;
				// Waits, polling every 500 ms, until the entrance address list is available.
				while((ip = amped.entranceip) == null) {
					try { Thread.sleep(500); } catch(Exception e) {}
				}
				// start at a random entrance server and try the others in turn
				int i2 = (int)(Math.random()*ip.length);
				lastex = null;
				// Wraps around from the random start, so with three addresses and i2 = 1 the order
				// is 1, 2, 0; null entries are skipped.
				for(i=0;i<ip.length;i++) {
					int port = 7000;
					String ipstr = ip[(i2+i)%ip.length];
					if(ipstr!=null) {
						// A "host:7100" entry connects to host on port 7100; entries without a
						// colon use 7000.
						if(ipstr.indexOf(':')>=0) {
							int colon = ipstr.indexOf(':');
							port = Integer.parseInt(ipstr.substring(colon+1));
							ipstr = ipstr.substring(0,colon);
						}
						ci.addr = new InetSocketAddress(ipstr, port);
						try {
							System.out.println("login to "+ci.addr);
							if(windyauth) WindyAuthDialog.login(ci,dialog);
							else amped.login(ci,dialog);
							break;
						} catch(AmpedException e) {
							e.printStackTrace();
							lastex = e;
							// Only error 32 goes on to the next address; any other failure stops
							// the loop and leaves its exception in lastex.
							if(e.getErrorID()==32) {
								System.out.println("login failed... "+e+"  retry:"+(i+2)+"/"+ip.length);
							} else {
								System.out.println("login failed... "+e+"  no retry.");
								break;
							}
						} catch(Exception e) {
							e.printStackTrace();
							lastex = e;
							System.out.println("login failed... "+e);
							break;
						}
					}
				}
				dialog.close();
			}
		};
		t.start();
		return t;
	}
}
