package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.net.ChannelInfo;
import ga2.laf.amped2.AmpedDialog;

import java.net.InetSocketAddress;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFilter;
import raldelin.kwt.TextInput;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;

/**
 * LAN play entry from the title screen: the address of a channel server on the LAN
 * (host[:port]) and an account on it. The server is tested, then logged in as a LAN player.
 */
public class LanPlayWindow extends Window {
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/lanplay.kwt");
	TextInput addr;
	TextInput userid;
	TextInput password;
	Container ok;
	Container cancel;
	Exception lastex;

	public LanPlayWindow(){
		setStruct(srt);
		bnd.set(srt.bnd);
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		p.setPosition((v.x-bnd.w)*0.5f, (v.y-bnd.h)*0.5f);
		updateMatrix();

		addr = (TextInput)findNamedComponent("addr", this);
		userid = (TextInput)findNamedComponent("userid", this);
		userid.setTextFilter(new TextFilter.ID());
		password = (TextInput)findNamedComponent("password", this);
		(ok = (Container)findNamedComponent("ok", this)).addActionListener(this);
		(cancel = (Container)findNamedComponent("cancel", this)).addActionListener(this);

		// The last server that answered is offered again.
		GetAmped2 ga2 = GetAmped2.getAmped2();
		synchronized(ga2.lanchinfo){
			if(ga2.lanchinfo.size() > 0){
				addr.setText((String)ga2.lanchinfo.get(ga2.lanchinfo.size()-1));
			}
		}
		// not modal: the title scene goes on (and clears the LAN flag) while this is open
		startmethod = "show";
	}

	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src == ok){
			playSound(1004);
			ok.performMethodAndWait("blink");
			if(login()){
				end();
			}
		}else if(src == cancel){
			playSound(1010);
			end();
		}
	}

	boolean login(){
		if(addr.getText().length() == 0){
			addr.requestFocus();
			return false;
		}
		if(userid.getText().length() == 0 || password.getText().length() == 0){
			userid.requestFocus();
			return false;
		}
		GetAmped2 ga2 = GetAmped2.getAmped2();
		String s = addr.getText().trim();
		int port = 7000;
		int c = s.indexOf(':');
		final ChannelInfo ci = new ChannelInfo();
		ci.chid = -1;
		try{
			if(c >= 0){
				port = Integer.parseInt(s.substring(c+1));
				s = s.substring(0, c);
			}
			ci.addr = new InetSocketAddress(s, port);
			ga2.lanconnecttest(ci);
		}catch(Exception ex){
			ex.printStackTrace();
			synchronized(ga2.nglanchinfo){
				ga2.nglanchinfo.add(addr.getText().trim());
			}
			AmpedDialog.showErrorDialog("$lanplay.error.connect", ex, getKWTManager());
			return false;
		}

		ga2.setLanPlay(true);
		ga2.setUserID(userid.getText(), password.getText());
		final LoginProgressDialog d = new LoginProgressDialog();
		lastex = null;
		Thread t = new Thread(){
			public void run(){
				try{
					GetAmped2.getAmped2().login(ci, d);
				}catch(Exception ex){
					lastex = ex;
				}
				d.close();
			}
		};
		t.start();
		AmpedDialog.showAmpedDialog(d, getKWTManager());
		if(d.canceled){
			t.interrupt();
			ga2.errorLogout();
			ga2.setLanPlay(false);
			return false;
		}
		try{
			t.join(10000);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		if(ga2.getConnectionState() == 0){
			ga2.setLanPlay(false);
			AmpedDialog.showErrorDialog(null, lastex, getKWTManager());
			return false;
		}
		try{
			ChannelInfo[] list = (ChannelInfo[])ga2.command("get_channels", null);
			ga2.setChannels(list);
			ChannelSelectScene css = new ChannelSelectScene();
			css.start(ga2);
			return true;
		}catch(Exception ex){
			AmpedDialog.showErrorDialog(null, ex, getKWTManager());
			ex.printStackTrace();
			ga2.logout();
			ga2.setLanPlay(false);
			return false;
		}
	}
}
