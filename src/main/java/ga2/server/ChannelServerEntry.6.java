package ga2.server;
import ga2.data.GuildData;
import ga2.data.MailMessage;
import ga2.data.Present;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.LoungeInfo;
import ga2.data.net.PartyInfo;
import ga2.data.net.UserLog;
import ga2.stage.StageServerPlayerEntry;
import java.io.IOException;
import java.util.ArrayList;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

/**
 * Represents one connected user in a channel. Methods that message another entry lock that entry
 * while writing to its terminal. Most requests answer with an Integer status, where 0 means sent.
 */
public class ChannelServerEntry{
	ChannelServer ch;
	Terminal term;
	private int entryid;
	private UserData userdata;
	private String connectaddress;
	public Object inviteGuild(int eid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		UserInfo fui=fe.getUserInfo();
		int uidhash=fui.useridhash;
		if(fui.guild!=0)return new Integer(3);
		synchronized(fe){
			try{fe.term.onewayCommand(null, "guild_invited",new Integer(entryid));}catch(IOException e){}
		}
		return new Integer(0);
	}
	//returns {GuildData,UserInfo}
	public Object acceptGuild(int eid)throws Exception{
		int myuidhash=getUserInfo().useridhash;
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)throw new AmpedException();
		int fruidhash=fe.getUserInfo().useridhash;
		// operation 3: add member
		GuildData.Operation op=new GuildData.Operation(3,fe.getUserInfo().guild, fruidhash);
		op.arg=new Integer(myuidhash);
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		//add guild to myuserdata
		synchronized(this){
			// The clone is taken before the change, so getDiff reports only the guild field to the
			// channel.
			UserInfo old=userdata.info.clone();
			userdata.info.guild=gd.id;
			ch.userInfoChanged(this,entryid,old.getDiff(userdata.info));
		}
		synchronized(fe){
			if((fe.getEntryID()&0xffffff)==0)
				return new AmpedException();
			try{fe.term.onewayCommand(null, "guild_accepted",new Object[]{new Integer(getEntryID()),gd});}
			catch(IOException e){}
		}
		ch.proc.getUserDatabaseConnector().onewayCommand(null,"update_guildid",new Object[]{new Integer(userdata.info.useridhash),new Integer(userdata.info.guild)});
		return new Object[]{gd,getUserInfo()};
	}
	public Object rejectGuild(int eid){
		int fruidhash=-1;
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		synchronized(fe){
			fruidhash=fe.getEntryID();
			if((fe.getEntryID()&0xffffff)==0)return new Integer(1);
			try{fe.term.onewayCommand(null, "guild_rejected",new Integer(getUserInfo().entryid));}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	public Object removeGuildMember(int uid)throws Exception{
		// operation 2: remove member
		GuildData.Operation op=new GuildData.Operation(2,getUserInfo());
		op.arg=new Integer(uid);
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		//re-check the last guildid
		Object o=ch.proc.getUserDatabaseConnector().command("get_guildid",new Integer(uid));
		int guild=((Integer)o).intValue();
		// If the database still has this uid in a different guild, nothing local changes. A value
		// of -1 skips this check.
		if(guild!=-1&&op.gid!=guild){
			System.out.println("removeGuildMember:no member useridhash="+op.uid+",guild="+guild+"!="+op.gid);
			return gd;
		}
		//the removed member is this user ; remove guild from own userdata
		if(op.uid==uid){
			synchronized(this){
				UserInfo old=userdata.info.clone();
				userdata.info.guild=0;
				ch.userInfoChanged(this,entryid,old.getDiff(userdata.info));
				ch.proc.getUserDatabaseConnector().onewayCommand(null,
					"update_guildid",new Object[]{new Integer(userdata.info.useridhash),new Integer(userdata.info.guild)});
				return userdata.info;
			}
		}else{
			//else ; send to destuid "guild_removed"
			int feid=ch.proc.getUserEntryID(uid);
			if((feid&0xffffff)!=0){
				ch.proc.sendToPlayer(feid, getEntryID(),"guild_removed");
			}
			return gd;
		}
	}
	public Object setGuildMemberAuth(int[] auth)throws Exception{
		GuildData.Operation op=new GuildData.Operation(4,getUserInfo());
		op.arg=auth;
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		return gd;
	}
	public Object setGuildMemo(String memo)throws Exception{
		GuildData.Operation op=new GuildData.Operation(7,getUserInfo());
		op.arg=memo;
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		return gd;
	}
	public Object setGuildIcon(byte[] b)throws Exception{
		GuildData oldgd=(GuildData)getGuildData();
		DatabaseConnector c=ch.proc.getSkinDatabaseConnector();
		Integer skinid=(Integer)c.command("new",b);
		GuildData.Operation op=new GuildData.Operation(10,getUserInfo());
		op.arg=skinid;
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		if(oldgd.id<0&&oldgd.id>=-10000)
			c.onewayCommand(null,"delete",new Integer(oldgd.id));
		return gd;
	}
	public Object setGuildLayout(short[] s)throws Exception{
		GuildData.Operation op=new GuildData.Operation(9,getUserInfo());
		op.arg=s;
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		return gd;
	}
	public Object buyGuildGoods(Object goods)throws Exception{
		GuildData.Operation op=new GuildData.Operation(11,getUserInfo());
		op.arg=goods;
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		return gd;
	}
	public Object donateGuild(Object arg)throws Exception{
		int amount=RaldelinUtil.argi(arg, 0);
		// The amount must be between 0 and the current game money. For example, 500 held and 200
		// donated leaves 300. The deduction happens under the lock before the guild operation
		// runs.
		synchronized(this){
			int current=userdata.items.getGameMoney();
			if(amount<0||amount>current)
				throw new AmpedException();
			int gm=current-amount;
			userdata.items.setGameMoney(gm);
		}
		GuildData.Operation op=new GuildData.Operation(12,getUserInfo());
		// The guild operation receives the current week id together with the amount.
		op.arg=new int[]{ch.proc.weekid,amount};
		GuildData gd=(GuildData)ch.proc.getGuildDataStorage().operateNow(op);
		return new Object[]{getUserData().items,gd};
	}
	public Object getGuildData()throws Exception{
		if(userdata.info.guild==0)return null;
		return ch.proc.getGuildDataStorage().getGuildData(userdata.info.guild);
	}
	public void removedGuild(){
		try{
			synchronized(this){
				UserInfo old=userdata.info.clone();
				userdata.info.guild=0;
				ch.userInfoChanged(this,entryid, old.getDiff(userdata.info));
				ch.proc.getUserDatabaseConnector().onewayCommand(null,
					"update_guildid",new Object[]{new Integer(userdata.info.useridhash),new Integer(userdata.info.guild)});
			}
			term.onewayCommand(null, "guild_removed", null);
		}catch(Exception e){e.printStackTrace();}
	}
	public Object applyParty(Object arg){
		Object[] o=(Object[])arg;
		short partyid=((Short)o[0]).shortValue();
		PartyInfo pi;
		int mastereid;
		// The master's eid is read under the party manager lock. The message is sent after that
		// lock is released, so the two locks are never held together.
		synchronized(ch.partymanager){
			pi=ch.partymanager.getPartyInfo(partyid);
			if(pi==null)return new Integer(2);
			mastereid=pi.m0;
		}
		ChannelServerEntry fe=ch.getEntry(mastereid);
		if(fe==null)return new Integer(2);
		synchronized(fe){
			try{fe.term.onewayCommand(null, "party_apply", new Integer(entryid));}
			catch(IOException e){return new Integer(3);}
		}
		return pi.name;
	}
	public Object acceptPartyApply(Object arg){
		Object[] o=(Object[])arg;
		int eid=((Integer)o[0]).intValue();
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new AmpedException();
		Object obj=new Object[]{new Short(getUserInfo().partyid),new Integer(fe.getEntryID())};
		Object[] ret;
		synchronized(fe){
			try{ret=(Object[]) ch.partymanager.entry(obj);}
			catch(Exception ex){
				String msg=ex.getMessage();
				// Party manager failures map to statuses: "already_pt" gives -2, "full" gives -3,
				// and any other failure gives -1 and tells the applicant.
				if(msg.equals("already_pt"))return new Object[]{new Short((short)-2),""};
				if(msg.equals("full"))return new Object[]{new Short((short)-3),""};
				ret=null;
			}
			try{if(ret==null)fe.term.onewayCommand(null,"party_rejected_apply",new Integer(entryid));}
			catch(IOException e){}
		}
		// The reply is {status or the first element of the entry result, applicant name}.
		return new Object[]{ret==null?new Short((short)-1):ret[0],fe.userdata.info.name};
	}
	public Object rejectPartyApply(Object arg){
		int eid=((Number)arg).intValue();
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null){
			System.out.println("reject party apply : not exist in channel");
			return new Integer(2);
		}
		synchronized(fe){
			if((fe.getEntryID()&0xffffff)==0)return new Integer(1);
			try{fe.term.onewayCommand(null, "party_rejected_apply",new Integer(entryid));}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	public Object inviteParty(Object arg){
		int eid=((Integer)arg).intValue();
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		UserInfo fui=fe.getUserInfo();
		if(fui.partyid!=0)return new Integer(3);
		synchronized(fe){
			try{fe.term.onewayCommand(null, "party_invited",new Integer(entryid));}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	public Object acceptParty(Object arg){
		Object[] o=(Object[])arg;
		int eid=((Integer)o[0]).intValue();
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new AmpedException();
		Object[] ret=null;
		Object obj;
		// The party id is read under the target's lock. The party manager is called outside it.
		synchronized(fe){
			if((fe.getEntryID()&0xffffff)==0)
				return new AmpedException();
			obj=new Object[]{new Short(fe.getUserInfo().partyid),new Integer(entryid)};
		}
		try{ret=(Object[]) ch.partymanager.entry(obj);}
		catch(Exception ex){
			String msg=ex.getMessage();
			if(msg.equals("already_pt"))return new Object[]{new Short((short)-2),""};
			if(msg.equals("full"))return new Object[]{new Short((short)-3),""};
			ret=null;
		}
		try{
			if(ret==null)fe.term.onewayCommand(null, "party_rejected",new Object[]{userdata.info.name});
		}
		catch(IOException e){}
		return ret;
	}
	public Object rejectParty(int eid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		synchronized(fe){
			if((fe.getEntryID()&0xffffff)==0)return new Integer(1);
			try{fe.term.onewayCommand(null,"party_rejected",new Integer(getUserInfo().entryid));}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	public Object removeParty(int eid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		synchronized(fe){
			try{
				fe.term.onewayCommand(null,"party_removed",null);
			}catch(IOException e){}
		}
		return null;
	}
	public Object inviteLoung(int eid,Object arg){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		// A target with condition 2 is not sent the call and gets status 3.
		if(fe.userdata.info.condition==2){
			System.out.println(fe.userdata.info.name+" is fighting...");
			return new Integer(3);
		}
		int ssid=((int[])arg)[2];
		synchronized(fe){
			try{fe.term.onewayCommand(null,"party_call",arg);}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	public Object inviteGame(int eid,int ssid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(2);
		GameRoomInfo ri=ch.getGameRoomInfo(ssid);
		if(ri==null)return new Integer(3);
		if(fe.userdata.info.condition==2){
			System.out.println(fe.userdata.info.name+"is fighting...");
			return new Integer(4);
		}
		// A target already in the room gets status 5 and no invite. The other statuses are 2 for
		// no entry, 3 for no room and 4 for condition 2.
		for(int i=0;i<ri.members.length;i++){
			if(ri.members[i]==eid){
				return new Integer(5);
			}
		}
		synchronized(fe){
			try{fe.term.onewayCommand(null,"game_invited",new Object[]{new Integer(entryid),ri});}
			catch(IOException e){}
		}
		return new Integer(0);
	}
	public GameRoomInfo getGameRoomInfo(int type){
		return ch.getGameRoomInfoType(type);
	}
	public String getConnectAddr()throws Exception{
		return connectaddress;
	}
	public void setConnectAddr(String addr)throws Exception{
		connectaddress=addr;
	}
	public Object inviteGameLounge(int lid,int ssid,int kind){
		GameRoomInfo ri=ch.getGameRoomInfo(ssid);
		if(ri==null)return new Integer(3);
		// lid indexes the lounge list directly. Players of that lounge without an entry in this
		// channel are skipped.
		LoungeInfo li=ch.getLoungeList()[lid];
		for(int i=0;i<li.server.getPlayerEntryNum();i++){
			StageServerPlayerEntry sspe=li.server.playerEntryAt(i);
			ChannelServerEntry fe=ch.getEntryByUserID(sspe.getUserInfo().useridhash);
			if(fe==null)continue;
			synchronized(fe){
				try{
					fe.term.onewayCommand(null,"game_draft_invited",new Object[]{
						new Integer(entryid),ri,new Integer(kind),new Integer(lid)});
				}catch(IOException e){}
			}
		}
		return new Integer(0);
	}
	public Object inviteGoto(int eid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return new Integer(1);
		synchronized(fe){
			try{fe.term.onewayCommand(null,"goto_invited",new Integer(entryid));}
			catch(Exception e){}
		}
		return new Integer(0);
	}
	public void acceptGoto(Object arg){
		int eid=RaldelinUtil.argi(arg,0);
		int place=RaldelinUtil.argi(arg,1);
		Object info=RaldelinUtil.argv(arg,2);
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return;
		// The room info from the client is replaced by the channel's own copy, looked up by ssid.
		if(info instanceof GameRoomInfo)
			info=ch.getGameRoomInfo(((GameRoomInfo)info).ssid);
		synchronized(fe){
			try{
				fe.term.onewayCommand(null,"goto_accepted",new Object[]{place,info});
			}catch(Exception e){}
		}
		return;
	}
	public void rejectGoto(int eid){
		ChannelServerEntry fe=ch.getEntry(eid);
		if(fe==null)return;
		synchronized(fe){
			try{fe.term.onewayCommand(null,"goto_rejected",new Integer(entryid));}
			catch(Exception e){}
		}
	}
	//returns the stored mail data
	public byte[][] getMail(int seq)throws Exception{
		return (byte[][])ch.proc.getUserDatabaseConnector().command("getmail",new int[]{getUserInfo().useridhash,seq});
	}
	//returns boolean; ret=isnewmail
	public boolean newMail(int seq)throws Exception{
		return ((Boolean)ch.proc.getUserDatabaseConnector().command("newmail",new int[]{getUserInfo().useridhash,seq})).booleanValue();
	}
	public void sendMail(MailMessage m)throws Exception{
		sendMail(m,false);
	}
	public void sendMail(MailMessage m,boolean enablePresent)throws Exception{
		// Mail may only be sent under one's own useridhash. Presents are stripped unless
		// enablePresent is set.
		if(m.from!=getUserInfo().useridhash)
			throw new Exception("Mail sender missmatch : "+m.from+" != "+getUserInfo().useridhash+"(you)");
		if(!enablePresent){
			m.presents="";
		}
		// The mail is stored before the push, so an offline receiver still gets it from the
		// database.
		ch.proc.getUserDatabaseConnector().command("sendmail",m);
		int toeid=ch.proc.getUserEntryID(m.to);
		if((toeid&0xffffff)!=0)
			ch.proc.sendToPlayer(toeid, m.from, m);
	}
	public void sendSystemMail(MailMessage m)throws Exception{
		// from 0 marks system mail, and openPresent skips payback for it.
		m.from=0;
		ch.proc.getUserDatabaseConnector().command("sendmail",m);
		int toeid=ch.proc.getUserEntryID(m.to);
		if((toeid&0xffffff)!=0)
			ch.proc.sendToPlayer(toeid, m.from, m);
	}
	public void sendGuildMail(MailMessage m)throws Exception{
		// For guild mail, m.to is the guild id.
		GuildData gd=ch.proc.getGuildDataStorage().getGuildData(m.to);
		if(gd==null) throw new Exception("Can not get guild data : "+m.to);
		m.presents="";
		ch.proc.getUserDatabaseConnector().command("sendguildmail",new Object[]{m,gd.toGuildInfo()});
		for(int i=0;i<gd.members.length;i++){
			if(gd.members[i].uid==m.from)
				continue;
			int toeid=ch.proc.getUserEntryID(gd.members[i].uid);
			if((toeid&0xffffff)!=0){
				// Each online member except the sender gets its own clone with to set to that
				// member, so m itself stays unchanged.
				MailMessage mm=(MailMessage)m.clone();
				mm.to=gd.members[i].uid;
				ch.proc.sendToPlayer(toeid,mm.from,mm);
			}
		}
	}
	void newmessage(MailMessage m){
		try{
			synchronized(this){
				// Messages from blacklisted senders are dropped. Only the check holds the lock,
				// not the send.
				if(userdata.relations.isBlackList(m.from))
					return;
			}
			term.onewayCommand(null, "new_message",m);
		}catch(IOException ioe){ioe.printStackTrace();}
	}
	void deleteMail(int seq)throws Exception{
		ch.proc.getUserDatabaseConnector().command("deletemail",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq)});
	}
	//return {Present,Item[] alreadyOwnedItems,UserData @updated}
	Object openPresent(int seq,boolean some)throws Exception{
		Object ret=ch.proc.getUserDatabaseConnector().command("get_present",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq)});
		int from=RaldelinUtil.argi(ret,0);
		String s=(String)RaldelinUtil.argv(ret,1);
		long t=((Number)RaldelinUtil.argv(ret,2)).longValue();
		Present p=MailMessage.getPresents(s,System.currentTimeMillis(),t);
		// A null from getPresents, given the stored time and now, means nothing is applied and
		// nothing is marked opened.
		if(p==null)return null;
		//set present
		int oldfrm=0;
		int[] getpresentid=null;
		Object o;
		UserData ud;
		UserItems.Item[] getItems;
		UserItems.Item[] alreadyOwnItems;
		synchronized(this){
			// openSomePresent also returns, at index 5, the ids of the presents it opened. These
			// are passed to "somepresent_opened".
			if(some)
				o=openSomePresent(p);
			else
				o=openPresent(p);
			ud=(UserData)RaldelinUtil.argv(o, 0);
			oldfrm=ud.items.getFreeRealMoney();
			getItems=(UserItems.Item[])RaldelinUtil.argv(o, 1);
			int applyrm=RaldelinUtil.argi(o, 2);
			alreadyOwnItems=(UserItems.Item[])RaldelinUtil.argv(o, 3);
			Present.ItemPrice[] alreadyOwnItemPrice=(Present.ItemPrice[])RaldelinUtil.argv(o, 4);
			if(some)
				getpresentid=(int[])RaldelinUtil.argv(o, 5);
			// Payback and apply mails go back only to a real sender. System mail, where from is 0,
			// and presents sent to oneself skip them.
			if(from!=0&&from!=ud.info.useridhash){
				//aleady owned => send mail
				for(int l=0;l<alreadyOwnItems.length;l++){
					sendPaybackMail(from,alreadyOwnItems[l],alreadyOwnItemPrice[l]);
				}
				sendPresentApllyMail(from, applyrm);
			}
		}
		//mail rm cashmoneyで払退
		if(p.rm>0){
			// If the opened mail carries real money, that amount is taken off the user in the
			// database with a negative delta. This happens after the payback mails and before the
			// mail is marked opened.
			o=ch.proc.getUserDatabaseConnector().command("userm",new int[]{userdata.info.useridhash,-p.rm},10000000);
		}
		//mail data remove
		if(some)
			ch.proc.getUserDatabaseConnector().command("somepresent_opened",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq),getpresentid});
		else
			ch.proc.getUserDatabaseConnector().command("present_opened",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq)});
		//save user data
		synchronized(this){
			// The live userdata is replaced only after the database calls succeed. The caller gets
			// the result of clone() instead of the live object.
			userdata=ud;
			ud=(UserData)ud.clone();
		}
		ch.writeUserData(getUserData(), true);
		//write log
		String act;
		// The log action is "payback" for payback presents and "mailbox" otherwise.
		if(p.payback)
			act="payback";
		else
			act="mailbox";
		UserLog ulog=new UserLog(ch.chid,userdata.userid,act,Integer.toString(seq)).setRecord(userdata, p.score, p.gm, p.rm, oldfrm);
		if(p.item!=null)
			ulog.setItems(getItems, 0, 5, false, userdata);
		ch.proc.getLogStorage().writeUserLog(ulog);
		writeDividedItemsLog(getItems, 5,act,Integer.toString(seq),false);
		return new Object[]{p,alreadyOwnItems,ud};
	}
	Object sellMailPresent(int seq, ArrayList presentid)throws Exception{
		Object ret=ch.proc.getUserDatabaseConnector().command("get_present",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq)});
		String s=(String)RaldelinUtil.argv(ret,1);
		long t=((Number)RaldelinUtil.argv(ret,2)).longValue();
		Present p=MailMessage.getPresents(s,System.currentTimeMillis(),t);
		if(p==null)return null;
		//set present
		Object o;
		UserData ud;
		int oldfrm=0;
		int getgm=0;
		synchronized(this){
			o=sellMailPresent(p, presentid);
			ud=(UserData)RaldelinUtil.argv(o, 0);
			oldfrm=ud.items.getFreeRealMoney();
			getgm=((Integer)RaldelinUtil.argv(o, 1)).intValue();
		}
		//mail data remove
		ch.proc.getUserDatabaseConnector().command("somepresent_sell",new Object[]{new Integer(getUserInfo().useridhash),new Integer(seq),presentid});
		//save user data
		synchronized(this){
			userdata=ud;
			ud=(UserData)ud.clone();
		}
		ch.writeUserData(getUserData(), true);
		//write log
		p=new Present();
		// The sale is logged as a new Present holding one terminable item with the game money
		// gained. The returned owned-items slot is null.
		p.item=new UserItems.TerminableItem[]{new UserItems.TerminableItem((byte)22,getgm)};
		String act="mailbox";
		UserLog ulog=new UserLog(ch.chid,userdata.userid,act,Integer.toString(seq)).setRecord(userdata, p.score, p.gm, p.rm, oldfrm);
		ch.proc.getLogStorage().writeUserLog(ulog);
		return new Object[]{p,null,ud};
	}
}
