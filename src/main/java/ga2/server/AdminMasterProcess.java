/*
 * Runs an interactive admin console that reads one command per line from standard input and either
 * runs it against the admin databases or forwards it to the configured channel servers. Each line
 * is tokenised by split() and then dispatched by the long chain in command(). A channel server is
 * reached in two ways. Start, stop, dump and log go as one-line text requests on port 7500. Named
 * commands go through a Terminal opened on the admin-slave port. Several pieces of state carry
 * over between commands: commandch is the connection used for server-wide commands, userlist is
 * the working set that many user commands act on, hwid holds the last hardware-id lookup, and the
 * merge lists are handed from one merge step to the next.
 */
package ga2.server;

import ga2.client.ui.ImageCanvas;
import ga2.data.AmpedExternalizer;
import ga2.data.GachaLineupData;
import ga2.data.GuildData;
import ga2.data.MailMessage;
import ga2.data.Present;
import ga2.data.ShopLineupData;
import ga2.data.UserData;
import ga2.data.UserDuelData;
import ga2.data.UserGuardianData;
import ga2.data.UserNavigation;
import ga2.data.UserQuest;
import ga2.data.UserRecords;
import ga2.data.UserRelations;
import ga2.data.UserShortcuts;
import ga2.data.VoteRecords;
import ga2.data.net.AmpedException;
import ga2.data.net.BonusInfo;
import ga2.data.net.RadioInfo;
import ga2.data.net.UserLog;
import ga2.server.data.ChannelServerInfo;
import ga2.server.data.ServerSetting;
import ga2.server.db.AdminDatabase;
import ga2.server.db.DatabaseServer;
import ga2.server.db.MergeDatabase;
import ga2.server.db.UserDatabaseShanda;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.event.AmpedEventLog;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import javax.imageio.ImageIO;

import raldelin.geom.KMath;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Externalizer;
import raldelin.net.ConnectionEngine;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * A single instance serves the whole console session. Its fields are read and written by the
 * command handlers on the main thread, and commandch is also written by LaunchChannel threads.
 */
public class AdminMasterProcess{
	///////////////////////////////// instance

    ServerSetting sset;
    /**
     * The console output stream. When -lang is given, it is wrapped so that text is encoded in
     * that charset; some handlers still print straight to System.out instead.
     */
    PrintStream out;
    BufferedReader in;
	
	/**
	 * Holds one ChannelConnection for each non-null entry of sset.ch, in setting order. The
	 * indexes the operator types for start, stop, gc, chlog, chdump and -chs are positions in this
	 * list, and they shift when the setting has null entries.
	 */
	ArrayList channels;
	/**
	 * Volatile because LaunchChannel threads assign it while the main thread reads it. A null
	 * value makes many commands refuse with "server not running", while others, such as
	 * buildweeklyranking and the merge steps, require it to be null.
	 */
	volatile ChannelConnection commandch;
	
	ConnectionEngine conengine;

	AdminDatabase admindb;
	
	/**
	 * Opened by connectmergeserver and addskinfile, and replaced by the array each merge step
	 * returns.
	 */
	public MergeDatabase mergedb[];
	/**
	 * These four lists are filled by getmergeuserid and then consumed and replaced by
	 * mergeuserdata, mergemail, mergeskinfile and mergeguild. They stay null until getmergeuserid
	 * succeeds.
	 */
	ArrayList mergeuserdatauidhash;
	ArrayList mergemailuidhash;
	ArrayList mergeskinuidhash;
	ArrayList mergeguildid;	
	
	/**
	 * The working set of users. It starts empty, is replaced by searchusers and searchuserid, and
	 * is emptied by clearusers. sendmail, setadminflag, restrict, lift, adduseritem and the other
	 * bulk commands act on every entry.
	 */
	UserDataPlus[] userlist = new UserDataPlus[0];
	/**
	 * Filled by userhwid with the hardware ids it found, and then used by lockhw. It stays null
	 * until userhwid has run once.
	 */
	String[] hwid;
	
	/**
	 * A search result row, that is the UserData fields plus the address the user last logged in
	 * from.
	 */
	public static class UserDataPlus extends UserData{
		
		public String last_login_ip;
		
		public static UserDataPlus create(){
			return new UserDataPlus();
		}

		/**
		 * Copies the scalar fields directly and replaces each part object with its clone(). A null
		 * part in ud stays null here. last_login_ip is not touched, so it keeps whatever value it
		 * already had.
		 */
		public void set(UserData ud){
            version = ud.version;
            userid = ud.userid;
            password = ud.password;
            info = ud.info == null ? null : ud.info.clone();
            items = ud.items == null ? null : ud.items.clone();
            quest = ud.quest == null ? null : (UserQuest)ud.quest.clone();
            shortcuts = ud.shortcuts == null ? null : (UserShortcuts) ud.shortcuts.clone();
            relations = ud.relations == null ? null : (UserRelations) ud.relations.clone();
            talkflags = ud.talkflags == null ? null : ud.talkflags.clone();
            navi = ud.navi == null ? null : (UserNavigation) ud.navi.clone();
            guardian = ud.guardian == null ? null : (UserGuardianData) ud.guardian.clone();
            challenge = ud.challenge == null ? null : ud.challenge.clone();
            rec = ud.rec == null ? null : (UserRecords) ud.rec.clone();
            voteskin = ud.voteskin == null ? null : (VoteRecords) ud.voteskin.clone();
            duel = ud.duel == null ? null : (UserDuelData) ud.duel.clone();
            firstlogin = ud.firstlogin;
            restrict = ud.restrict;
            logintimes = ud.logintimes;
		}

	}

	///////////////////////////////// startup
	
    public static void main(String[] args) {
    	// Any exception from setup or from the console loop ends the process with exit code 1. The
    	// exception is also written to the log, provided the object had been built and -log was
    	// given.
    	AdminMasterProcess p = null;
    	try{
    		p = new AdminMasterProcess();
    		p.init(args);
    		p.start();
    	}catch(Exception e){
    		e.printStackTrace();
    		if(p != null){
    			p.writeLog(e);
    			p.closeLogWriter();
    		}
			System.exit(1);
    	}
    }
	
    void init(String[] args)throws Exception{
    	
    	String lang = null;
    	
    	for(int l = 0;l < args.length;l++){
    		if(args[l].equals("-lang")){
    			lang = args[l + 1];
    		}else if(args[l].equals("-set")){
				ServerSetting.setOption(args[l + 1]);
			}else if(args[l].equals("-log")){
				// The log file is opened in append mode. loghead is a random four-digit tag such
				// as "[0042]", which lets the lines of this run be told apart from other processes
				// writing to the same file.
				logwriter = new PrintWriter(new BufferedWriter(new FileWriter(new File(args[l + 1]), true)));
				Random rand = new Random();
				loghead = String.format("[%04d]", rand.nextInt(10000));
			}
    	}
    	
		// This one engine is shared by every TCPConnection to the channel servers and by the
		// database connectors registered below.
		conengine = new ConnectionEngine("AdminMaster");
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());

		// The game and fluid settings load from fixed relative paths, so the process must be
		// started from the directory that contains bin/. ServerSetting is initialised after the
		// -set options have been applied, and sset is read only after that.
		GameSetting.initSetting(new File("bin/gs.kxr"));
		FluidSetting.initSetting(new File("bin/fs.kxr"));
		ServerSetting.initSetting();
		
		sset = ServerSetting.getSetting();

		channels = new ArrayList(sset.ch.length);
		for(int l = 0;l < sset.ch.length;l++){
			// Null setting entries get no connection, so indexes into channels can differ from
			// indexes into sset.ch.
			if(sset.ch[l] == null)continue;
			ChannelConnection cc = new ChannelConnection();
			cc.csc = sset.ch[l];
			channels.add(cc);
		}

		// Both defaults are set before AdminDatabase is created, ahead of any database access.
		DatabaseServer.setDefaultConnectionEngine(conengine);
		DatabaseConnector.setDefaultConnectionEngine(conengine);

    	admindb = new AdminDatabase();

		// The same charset name is used for both console streams, and it is printed at startup as
		// the text encoding.
		if(lang != null){
			out = new PrintStream(System.out, true, lang);
			in = new BufferedReader(new InputStreamReader(System.in, lang));
			encoding = lang;
		}else{
			out = System.out;
			in = new BufferedReader(new InputStreamReader(System.in));
			encoding = System.getProperty("file.encoding");
		}
		
	}
    
    PrintWriter logwriter;
	String loghead;
	String encoding;
    
    /**
     * Does nothing when no -log file was given.
     */
    void closeLogWriter(){
    	if(logwriter == null){
    		return;
    	}
    	logwriter.close();
    }
    
    /**
     * Writes one line made of loghead, the global server time as yy/mm/dd_HH:MM:SS, then " > " and
     * the text. The writer is flushed after every line, so the log is complete even when
     * System.exit follows right after.
     */
    void writeLog(String str){
        if(logwriter == null){
            return;
        }
        Calendar c = ServerTime.getCalendarInstance_global();
        logwriter.println(String.format("%s%ty/%tm/%td_%tH:%tM:%tS > %s",loghead, c,c,c,c,c,c, str));
        logwriter.flush();
    }
	    
    /**
     * Writes a marker line and then the full stack trace to the same file, flushing once at the
     * end.
     */
    void writeLog(Exception e){
        if(logwriter == null){
            return;
        }
    	writeLog("ERROR!!! printStackTrace:");
    	e.printStackTrace(logwriter);
        logwriter.flush();
    }
    
	///////////////////////////////// start	
	
	void start(){
		
		// The first sync connects to every reachable channel server and picks commandch before the
		// first prompt is shown.
		sync();
		
        out.println("");
        out.println("GetAmped2 Admin Client ver 0.1  May 20, 2008");
		out.println("text encoding : " + encoding);		
        out.println("");
        
        String s;
        long time;
        try{
	        // The loop ends only on end of input (exit 0), on the exit command, or when an
	        // exception escapes command(). In that last case the session ends instead of just the
	        // one command, the log is closed, and start returns.
	        while(true){
	        	out.print("> ");
	            s = in.readLine();
	            // readLine returns null at end of input, for example on Ctrl-D or when the piped
	            // input runs out.
	            if(s == null){
	            	out.println();
					out.println("# terminated.");
					System.exit(0);
	            }
				// A blank line is not logged or dispatched, but it still prints an empty line
				// before the next prompt.
				if(!s.equals("")){
		            writeLog("command: " + s);               
		            time = System.currentTimeMillis();
		            String[] cmd = split(s);  
		            command(cmd);
		            // Every dispatched command is logged twice, at the start with its text and at
		            // the end with the elapsed milliseconds.
		            writeLog("end: time=" + (System.currentTimeMillis() - time) + "ms (" + s + ")");
				}
	            out.println();
	        }
        }catch(Exception e){
        	out.println();
         	out.println("# error " + e);
         	e.printStackTrace();
         	writeLog(e);
        	closeLogWriter();
        }
	}
	
	/**
	 * Splits on single spaces and drops the empty tokens that repeated spaces produce. A token
	 * that starts with a double quote opens a group: that token and the ones after it are joined
	 * with one space until a token ending in a quote brings the nesting back to 0. For example,
	 * `sendmail "hello world" x` becomes [sendmail, hello world, x]. If the closing quote never
	 * comes, everything to the end of the line is joined, with a trailing space.
	 */
	String[] split(String str){
		String[] cmd = str.split(" ");
		ArrayList a = new ArrayList();
		StringBuffer sb;
		String s;
		int l, length;
		
		for(l = 0;l < cmd.length;l++){
			if(cmd[l].length() == 0) continue;
			// Quoted groups are recognised only at the start of a token, so a quote in the middle
			// of an unquoted token is kept as text.
			if(cmd[l].charAt(0) == '"'){
				sb = new StringBuffer();
				int nest = 0;
				boolean on = false;
				
				// The inner loop moves l forward through the group. After the break, the outer l++
				// continues with the token that follows the closing one.
				for(;l < cmd.length;l++){
					s = cmd[l];
					length = s.length();
					// Empty tokens inside a group are skipped along with their separating space,
					// so `"a  b"` gives "a b".
					if(length == 0)continue;
					
					int idx = 0;
					boolean end = false;

					while((idx = s.indexOf('"', idx)) >= 0){
						// An opening quote is removed only at nesting level 0, so a quote that
						// opens a nested group stays in the text.
						if(idx == 0){
							// first "
							if(nest == 0){
								s = s.substring(1);
								// After the first character is removed, idx is stepped back so
								// that the idx++ below resumes the search at the new first
								// character. For `"x"`, the next search finds the closing quote at
								// index 1.
								idx--;
							}
							nest++;
						}else if(idx == s.length() - 1){
							// last "
							nest--;
							if(nest == 0){
								s = s.substring(0, s.length() - 1);
								end = true;
							}
						}else{
							// another case "
							on = !on;
							if(on) nest++;
							else nest--;
						}
						idx++;
					}
					sb.append(s);
					if(end) break;
					sb.append(' ');
				}
				a.add(sb.toString());
			}else{
				a.add(cmd[l]);
			}
		}
		// The tokens are echoed through the game setting's print methods as cmd['a' 'b' ], and a
		// fresh array is returned.
		String[] _cmd =(String[])a.toArray(new String[a.size()]);
			GameSetting.getSetting().print("cmd[");
			for(int i = 0;i < _cmd.length;i++){
				s = _cmd[i];
				GameSetting.getSetting().print("'" + s + "' ");
			}
		GameSetting.getSetting().println("]");
		return (String[])a.toArray(new String[a.size()]);
	}
	
	/**
	 * Only the command name is lower-cased, and its arguments keep their case. A handful of
	 * commands are handled first, then the server_setting family, then one long else-if chain. A
	 * name that matches nothing prints "unknown command".
	 */
	void command(String[] cmd){
		if(cmd.length == 0) return;
		String c = cmd[0].toLowerCase();
		
		// Closes the log and exits with status 0 directly, without stopping any channel servers.
		if(c.equals("exit")){
			out.println("# bye.");
	        closeLogWriter();
			System.exit(0);
			return;

		}else if(c.equals("echo")){
		}

		// Used further down by payskinroyalty, deleteskinbbsskins and loginplayers.
		GameSetting set = GameSetting.getSetting();

		if(c.equals("sync")){
			sync();
			return;
		}else if(c.equals("start-all")){
			startAll();
			return;
		}else if(c.equals("stop-all")){
			stopAll();
			return;
		}else if(c.equals("start")){
			try{
				// The argument is a position in channels, not a channel id. A missing, non-numeric
				// or out-of-range argument is caught and reported as a fault.
				int sid = Integer.parseInt(cmd[1]);
				startServer(sid);
		        out.println("# start ok");
			}catch(Exception e){
				out.println("# start fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
			return;
		}else if(c.equals("stop")){
			try{
				int sid = Integer.parseInt(cmd[1]);
				stopServer(sid);
		        out.println("# stop ok");
			}catch(Exception e){
				out.println("# stop fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
			return;
		}else if("loadfs".equals(c)){
			try{
				// The file name is optional. Without one, null is passed to loadFS.
				loadFS(cmd.length > 1 ? cmd[1] : null);
			}catch(Exception e){
				e.printStackTrace();
				writeLog(e);
			}
			return;
		}else if("collection_clientlog".equals(c) || "collection_kpilog".equals(c) || "collection_ping".equals(c) || "automatch".equals(c) || "guildbattle".equals(c)){
		}

		{
			// The server_setting family: type 0 is collection_clientlog, 1 is collection_kpilog, 2
			// is collection_ping, 3 is automatch, 4 is guildbattle and 5 is process. o is the
			// payload sent to the channel servers. chid limits the send to the server hosting that
			// channel id, or -1 for all servers. send also broadcasts the raw tokens through
			// noticeall afterwards.
			boolean send = false;
			int chid = -1;
			int type = -1;
			boolean ok_cmd_length = false;
			Object[] o = (Object[])null;
			Object ok_print = null;

			if("collection_clientlog".equals(c)){
				type = 0;
			}
			if("collection_kpilog".equals(c)){
				type = 1;
			}
			if("collection_ping".equals(c)){
				type = 2;
			}
			
			try{
			// The collection commands need at least one argument. With only the command name,
			// ok_cmd_length stays false and a length error is printed below.
			if(type >= 0 && cmd.length >= 2){
				ok_cmd_length = true;
				if(type == 0 || type == 1){
					// Only an argument of 1 switches collection on, and any other number switches
					// it off. cmd.length > 1 always holds at this point.
					boolean on = (cmd.length > 1 ? (Integer.parseInt(cmd[1]) == 1):false);
					o = new Object[]{new Integer(type), new Boolean(on)};
				}else if(type == 2){
					// collection_ping takes a float rate instead of an on/off value.
					float rate = Float.parseFloat(cmd[1]);
					o = new Object[]{new Integer(type), new Float(rate)};
				}
			}

			if("automatch".equals(c) || "guildbattle".equals(c)){
				
				type =  "automatch".equals(c) ? 3 : 4;
				
				// automatch and guildbattle need exactly a channel id and a switch. Only the word
				// "on" enables, and any other word disables.
				if(cmd.length == 3){
					ok_cmd_length = true;
					send = true;
					chid = Integer.parseInt(cmd[1]);
					boolean on = "on".equals(cmd[2]);
					o = new Object[]{new Integer(type), new Integer(chid), new Boolean(on)};
					ok_print = o[2];
				}
			}
			
			if("process".equals(c)){
				type = 5;
				
				// process reads the numbers after the command from left to right and stops at -1.
				// For example, "process 2 5 -1 7" builds the flag from 2 and 5 only. chid stays
				// -1, so every server receives it.
				if(cmd.length >= 2){
					ok_cmd_length = true;
					send = true;
          
					int flag = 0;
					
					for(int i = 1 ; i < cmd.length ; ++i){
            int no = Integer.parseInt(cmd[i]);
            if(no == -1){
              break;
            }
						
						flag |= RaldelinUtil.f(true, no);
					}
		
					o = new Object[]{new Integer(type), new Integer(flag)};
					ok_print = o[1];
				}
			}
			}catch(NumberFormatException e){
				out.println("# " + c + " fault : " + e);
				return;
			}
      
			// type is non-negative only for the commands above, so every other command falls
			// through to the chain below.
			if(type >= 0){
	            if(!ok_cmd_length){
	                out.println("# command param error length:" + cmd.length);
	                return;
	            }
				
				boolean issue = false;
				
				// Each server that hosts channels and has an open terminal gets the payload once,
				// because the inner loop breaks after the first channel that matches. With a chid,
				// only the server hosting that chid receives it, and the outer loop then stops.
				for(int l = 0;l < channels.size();l++){
	                ChannelConnection cc = (ChannelConnection)channels.get(l);
	                // Servers without channels are skipped silently, while servers without a
	                // terminal are reported.
	                if(cc.csc.ch == null)continue;                          
	                if(cc.term == null){
	                	out.println("# ChannelServer" + cc.csc.localaddr + " connection err");
	                	continue;
	                }
	                
	                out.print("  CH[" + cc.csc.localaddr + "] ... ");
					
					for(int j = 0 ; j < cc.csc.ch.length ; ++j){
						if(chid >= 0 && cc.csc.ch[j].chid != chid) continue;
		                try{
		                    cc.term.command("server_setting", o);
		                    out.println("# " + c + " ok chid:" + chid + ", " + ok_print);
						    out.println("# done");
		                }catch(Exception e){
		                    out.println("# " + c + " fault : " + e);
		                    e.printStackTrace();
		                    writeLog(e);
		                }
						
						// issue is set once a send was attempted, even if that send threw.
						issue = true;
            
						break;
					}
					
					if(chid >= 0 && issue){
						break;
					}
                }
				
				// For automatch, guildbattle and process, the tokenised command line is then
				// broadcast through the command server as a noticeall.
				if(issue && send){
	                try{
	                    if(commandch != null){
	                        commandch.command("noticeall", cmd);
	                        out.println("# noticeall ok");
						    out.println("# done");
	                    }else{
	                        out.println("# noticeall fault : server not running");
	                    }
	                }catch(Exception e){
	                    out.println("# noticeall fault : " + e);
	                    e.printStackTrace();
	                    writeLog(e);
	                }
				}
				
				return;
			}
		}
		
		// Both chenable and chdisable send the channel id to the command server only.
		if(c.equals("chenable")){
			if(commandch == null){
                out.println("# chenable fault : server not running...");
                return;
			}
			try{
				int chid = Integer.parseInt(cmd[1]);
                commandch.term.command("chenable", new Integer(chid));
                out.println("# chenable ok");
			}catch(Exception e){
                out.println("# chenable fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("chdisable")){
			if(commandch == null){
                out.println("# chdisable fault : server not running...");
                return;
			}
			try{
				int chid = Integer.parseInt(cmd[1]);
                commandch.term.command("chdisable", new Integer(chid));
                out.println("# chdisable ok");
			}catch(Exception e){
                out.println("# chdisable fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("gc")){
			try{
				if(cmd.length < 2){
					out.println("# gc fault : specify channel idx...");
					return;
				}
				// idx is a position in channels. The returned text is printed to System.out, so it
				// does not pass through the -lang encoding.
				int idx = Integer.parseInt(cmd[1]);
								
				String s = (String)((ChannelConnection)channels.get(idx)).term.command("gc", null);
				System.out.print(s);
			}catch(Exception e){
                out.println("# gc fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("writeback_userdata")){
			if(commandch == null){
                out.println("# writeback_userdata fault : server not running...");
                return;
			}
			try{
				// The index is optional and defaults to -1.
				int idx = cmd.length > 1 ? Integer.parseInt(cmd[1]) : -1;
                commandch.term.command("writeback_userdata", new Integer(idx));
                out.println("# writeback_userdata ok");
			}catch(Exception e){
                out.println("# writeback_userdata fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("elog")){
			outAmpedEventLog(cmd);
		}else if(c.equals("elog-d")){
			outAmpedEventLogDetail(cmd);
		}else if(c.equals("elog-reset")){
			resetAmpedEventLog(cmd);
		}else if(c.equals("newuser")){
			try{
				// The whole token array, command name included, is passed on for AdminDatabase to
				// read.
				admindb.newUser(cmd);
				out.println("# newuser ok");
			}catch(Exception e){
                out.println("# newuser fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("newusertest")){
			// Creates num test users named header followed by an index, so "newusertest t 3"
			// creates t0, t1 and t2. Each gets a score of 10000 plus a random number taken modulo
			// 100000. A user that fails to be created is printed and skipped.
			try{
				admindb.checkUserDatabase();
				String header = cmd[1];
				int num = Integer.parseInt(cmd[2]);
				UserData ud;
				Random r = new Random();
				for(int l = 0;l < num;l++){
					ud = UserData.getTest(header + l);
					ud.info.score = 10000 + Math.abs(r.nextInt()) % 100000;
					try{
						admindb.userdb.newUserData(ud, -1);
					}catch(Exception ex){
						System.out.println(ex + " " + ud.userid);
					}
				}
				out.println("# newusertest ok");
			}catch(Exception e){
                out.println("# newusertest fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("passwd")){
			try{
				// The stored value is the MD5 of the given password. A fourth token, if present,
				// is stored as given instead, which allows an existing hash to be set directly.
				String _pw = RaldelinUtil.getMD5(cmd[2]);
				if(cmd.length > 3) _pw = cmd[3];
				admindb.changePassword(cmd[1], _pw);
				out.println("# passwd ok");
			}catch(Exception e){
                out.println("# newuser fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("change_email")){
			try{
				admindb.changeEmail(cmd[1], cmd[2]);
				out.println("# change_email ok");
			}catch(Exception e){
                out.println("# change_email fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("logout")){
			try{
				if(commandch != null){
					// The user id is sent to the command server, which is expected to disconnect
					// that user.
					commandch.term.command("logout", cmd[1]);
					out.println("# logout ok");
				}else{
                    out.println("# logout fault : server not running");
				}
			}catch(Exception e){
                out.println("# logout fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("getuserid")){
			try{
				String email,userid;
				// Each argument is taken as an e-mail address and looked up in the setting
				// database. The printed name hash is 0 when no user id was found.
				admindb.checkSettingDatabase();
				for(int l = 1;l < cmd.length;l++){
					email = cmd[l];
					Object o = admindb.settingdb.getUserID(email);
					userid = (String)RaldelinUtil.argv(o, 0);
					System.out.println("EMAIL/ID/IDhash:" + email + " " + userid + " " + (userid == null ? 0 : RaldelinUtil.getNameHash(userid)));
				}
			}catch(Exception e){
                out.println("# getuserid fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("searchusers")){
			try{
				admindb.checkUserDatabase();
				// cmd[1] is a search condition passed unchanged to searchUser, and the optional
				// second argument is the row limit, which defaults to 1000. The result replaces
				// the whole working set.
				userlist = admindb.userdb.searchUser(cmd[1], cmd.length > 2 ? Integer.parseInt(cmd[2].trim()) : 1000);
				out.println("# hit : " + userlist.length);
			}catch(Exception e){
                out.println("# searchusers fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}

		}else if(c.equals("searchuserid")){
			
			// Whether ids are portal ids is decided only by the first configured user database.
			boolean uid4portal = sset.userdb[0].isUserID4Portal();
			
			try{
				
				if(uid4portal){
					
					String uid;
				
					admindb.checkSettingDatabase();
					// When ids are portal ids, each argument is replaced by the game user id the
					// setting database maps it to, or kept as it is when no mapping is found.
					for(int l = 1;l < cmd.length;l++){
						uid = cmd[l];
						Object o = admindb.settingdb.getUserID(uid);
						cmd[l] = (String)RaldelinUtil.argv(o, 0);
						if(cmd[l] == null) cmd[l] = uid;
					}
				}

				// Builds the condition useridhash=H1||useridhash=H2..., with one term for each
				// argument, hashed by name, and searches with a limit of 10000.
				StringBuffer sb = new StringBuffer();
				for(int l = 1;l < cmd.length;l++){
					if(cmd[l] != null){
						if(l > 1) sb.append("||");
						sb.append("useridhash=").append(RaldelinUtil.getNameHash(cmd[l]));
				    }
				}
				
				admindb.checkUserDatabase();
				userlist = admindb.userdb.searchUser(sb.toString(), 10000);
				out.println("# hit : " + userlist.length);
			}catch(Exception e){
                out.println("# searchuserid fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("clearusers")){
			userlist = new UserDataPlus[0];
			out.println("# clearusers ok");
		}else if(c.equals("listusers")){
			try{
				// Takes a start index and a count. The count is clipped at the end of the list, so
				// with 25 users "listusers 20 10" shows rows 20 to 24. A start at or past the end
				// is refused.
				int i = Integer.parseInt(cmd[1]);
				int len = Integer.parseInt(cmd[2]);
				UserDataPlus ud;
				
				if(i >= userlist.length){
					out.println("# index out of bounds : " + i + " >= " + userlist.length);
					return;
				}
				if(i + len > userlist.length){
					len = userlist.length - i;
				}

				boolean uid4portal = sset.userdb[0].isUserID4Portal();

				String[] emails = (String[])null;                
				// With portal ids, the e-mail address of each row shown is fetched first, one
				// lookup per user.
				if(uid4portal){
                
					emails = new String[len];
                
					String userid;
                
					admindb.checkSettingDatabase();
					for(int j = 0;j < emails.length;j++){
	                    userid = userlist[j + i].userid;
	                    emails[j] = admindb.settingdb.getEmail(userid);
					}
				}
				
				out.println("# userlist : " + i + " - " + (i + len));
				
				for(int l = 0;l < len;l++){
					ud = userlist[l + i];
					
					int gamecount = 0;
					int winpt = 0;
					UserRecords.Record r;
					
					// The match count sums the game counts of record keys 1 and 2, and the win
					// figure sums half of each record's winpt. For winpt values of 10 and 7, that
					// is 5 + 3 = 8 after integer division.
					r = (UserRecords.Record)ud.rec.gamerec.get(1);
					if(r != null){
						gamecount += r.gamecount;
						winpt += r.winpt / 2;
					}
					r = (UserRecords.Record)ud.rec.gamerec.get(2);
					if(r != null){
						gamecount += r.gamecount;
						winpt += r.winpt / 2;
					}
					
					if(uid4portal){
						out.printf("%4d uid:%s email:%s name:%s admin:%d last_login_ip:%s score:%d match:%d win:%d ", l + i, ud.userid, emails[l], ud.info.name, ud.info.adminflag, ud.last_login_ip, ud.info.score, gamecount, winpt);
					}else{
						out.printf("%4d uid:%s name:%s admin:%d last_login_ip:%s score:%d match:%d win:%d ", l + i, ud.userid, ud.info.name, ud.info.adminflag, ud.last_login_ip, ud.info.score, gamecount, winpt);
					}
					out.println();
				}
				out.println("# hit : " + userlist.length);					
			}catch(Exception e){
                out.println("# listusers fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
			return;
		}else if(c.equals("penalty_item_gm")){
			try{
				// penaltyItemGm handles only userlist[0], so more than one target is refused. An
				// empty list makes penaltyItemGm fail, and that failure is reported here as a
				// fault.
				if(userlist.length > 1){
                    out.println("can't penalty at the sam time. target count:" + userlist.length);
                    return;					
				}
				penaltyItemGm();
			}catch(Exception e){
                out.println("# penalty_item_gm fault : " + e);
			}
		}else if(c.equals("userhwid")){
				try{
					admindb.checkUserDatabase();
					// The lookup returns three arrays: hardware ids, their locked values, and user
					// ids. The hardware ids are kept in hwid for a later lockhw.
					Object o[] = admindb.userdb.getHWID(cmd[1]);
					hwid = (String[])o[0];
					Integer[] locked = (Integer[])o[1];
					String[] uid = (String[])o[2];
	
					if(hwid.length != 0){
						out.println("# hit : " + hwid.length);
						for(int l = 0;l < hwid.length;l++){
							out.println((l + 1) + ": locked=" + locked[l]);
							out.println(hwid[l]);
						}
	
						out.println("#hwid user list : " + uid.length);
						for(int l = 0;l < uid.length;l++){
							out.println((l + 1) + ": locked=" + uid[l]);
						}		
					}else{
						out.println("# empty");					
					}
				}catch(Exception e){
					out.println("# userhwid fault : " + e);
					e.printStackTrace();
					writeLog(e);
				}
			}else if(c.equals("lockhw")){
			try{
				// Applies the lock value to whichever hardware ids the last userhwid found.
				int locked = Integer.parseInt(cmd[1]);
				admindb.checkUserDatabase();
				admindb.userdb.lockHW(hwid, locked);
			}catch(Exception e){
				out.println("# userhwid fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("getuserdata")){
			if(cmd.length < 3){
				out.println("# getuserdata fault : argument error.");
				return;
			}
                    // The user is looked up by the name hash of the id. If reading from disk
                    // throws, the user's initial data is used instead.
                    int uidhash = RaldelinUtil.getNameHash(cmd[1]);
			String table = cmd[2];
			UserData ud = null;

			try{
				try{
					ud = getUserData(uidhash);
				}catch(Exception e){
					out.println("# getuserdata fault : " + e);	
					out.println("# get init userdata : userid = " + cmd[1]);
					ud = admindb.getInitUserdata(cmd[1]);
				}
				if(ud == null){
					out.println("# getuserdata fault : userdata is null.");
					return;
				}
				// The table name picks which part is loaded into ud, as listed in
				// getEditUserDataTable.
				if(getEditUserDataTable(ud, table) == true){
					out.println("# table[" + table + "] get success.");
				}else{
					out.println("# getuserdata fault : table[" + table + "] not found.");
				}
			}catch(Exception e){
				out.println("# getuserdata fault : " + e);
				e.printStackTrace();
				writeLog(e);
				return;
			}
		}else if(c.equals("writeuserdata")){
			if(cmd.length < 3){
				out.println("# writeuserdata fault : argument error.");
				return;
			}
                    int uidhash = RaldelinUtil.getNameHash(cmd[1]);
			String table = cmd[2];
			UserData ud = null;

			try{
				try{
					ud = getUserData(uidhash);
				}catch(Exception e){
					out.println("# writeuserdata fault : " + e);	
					out.println("# write init userdata : userid = " + cmd[1]);
					// On a read failure, the initial data is not only built but also written to
					// the database before the edit continues.
					ud = admindb.getInitUserdata(cmd[1]);
					admindb.writeInitUserdata(ud);
				}
				if(ud == null){
					out.println("# writeuserdata fault : userdata is null.");
					return;
				}

				// The edit is written only when getLoginFlag reports the user as existing (not -1)
				// and not logged in (not 1).
				int loginflag = getLoginFlag(uidhash);

				if(loginflag == -1){
					out.println("# writeuserdata fault : user not found");
					return;
				}else if(loginflag == 1){
					out.println("# writeuserdata fault : this user login");
					return;
				}

				if(writeEditUserDataTable(ud, table) == true){
					out.println("# table[" + table + "] write success.");
				}else{
					out.println("# table[" + table + "] write fault.");
				}
			}catch(Exception e){
				out.println("# writeuserdata fault : " + e);
				e.printStackTrace();
				writeLog(e);
				return;
			}
		}else if(c.equals("")){
		}else if(c.equals("showuserequip")){
			if(cmd.length != 2){
				out.println("# showuserequip fault : argument error.");
				return;
			}
			try{
				int uidhash = RaldelinUtil.getNameHash(cmd[1]);
				// Reads from disk, so it shows the stored equipment rather than what a logged-in
				// user's server currently holds.
				UserData ud = getUserData(uidhash);
				if(ud != null){
					String s = "# ID[" + cmd[1] + "],NAME[" + ud.info.name + "] equip : \n";
					s += "style=" + ud.info.style + ",";
					s += "accs=" + ud.info.accs + "(" + ud.info.skill1 + "," + ud.info.skill2 + "," + ud.info.skill3 + "),";
					s += "head=" + ud.info.head + ",";
					s += "face=" + ud.info.face + ",";
					s += "body=" + ud.info.body + ",";
					s += "deco=" + ud.info.deco + ",";
					s += "weapon=" + ud.info.weapon + ",";
					s += "skin=" + ud.info.skin + ",";
					s += "voice=" + ud.info.voice;
					out.println(s);
					out.println("# showuserequip ok");
				}else{
					out.println("# showuserequip fault : not exist user.");
				}
			}catch(Exception e){
				out.println("# showuserequip fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("resetuserequip")){
			if(cmd.length != 2){
				out.println("# resetuserequip fault : argument error.");
				return;
			}
                    int uidhash = RaldelinUtil.getNameHash(cmd[1]);

			try{
				admindb.checkUserDatabase();
				// A false result means no user with that hash exists.
				if(admindb.userdb.resetUserDataFromDisk(uidhash) == false){
					out.println("# resetuserequip fault : not exist user.");
				}else{
					out.println("# resetuserequip ok");
				}
			}catch(Exception e){
				out.println("# resetuserequip fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("sendmail")){
			// Needs a non-empty working set. cmd[1] is the message and the optional cmd[2] is the
			// present string, which defaults to no presents.
			if(userlist.length <= 0){
				out.println("# sendmail fault : empty userlist");
				return;
			}
			try{
				sendMails(cmd[1], cmd.length > 2 ? cmd[2] : "");
				out.println("# sendmail ok");
			}catch(Exception e){
				out.println("# sendmail fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("sendmail1")){
			if(cmd.length < 2){
				out.println("# sendmail fault : argument error.");
				return;
			}
			try{
				// Sends to one user. cmd[1] is the user id hash written as a decimal number,
				// cmd[2] is the message and the optional cmd[3] is the presents.
				sendMail(cmd[1], cmd[2] , cmd.length > 3 ? cmd[3] : "");
				out.println("# sendmail ok");
			}catch(Exception e){
				out.println("# sendmail fault : " + cmd[1] + ", " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("setadminflag")){
			if(userlist.length <= 0){
				out.println("# setuserflag fault : empty userlist");
				return;
			}
			try{
				setAdminFlag(cmd[1]);
				out.println("# setuserflag ok");
			}catch(Exception e){
				out.println("# setuserflag fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("restrict")){
			if(userlist.length <= 0){
				out.println("# restrict fault : empty userlist");
				return;
			}
			if(cmd.length < 2){
				out.println("# restrict fault : argument error.");
				return;
			}
			try{
				// The label is turned into a flag by UserData.getRestrictFlag. See addRestrict for
				// the extra logout that flag 1 triggers.
				addRestrict(cmd[1]);
				out.println("# restrict " + cmd[1] + " ok");
			}catch(Exception e){
				out.println("# restrict " + cmd[1] + " fault" + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("lift")){
			if(userlist.length <= 0){
				out.println("# lift fault : empty userlist");
				return;
			}
			if(cmd.length < 2){
				out.println("# lift fault : argument error.");
				return;
			}
			try{
				liftRestrict(cmd[1]);
				out.println("# lift " + cmd[1] + " ok");
			}catch(Exception e){
				out.println("# lift " + cmd[1] + " fault" + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("showfriends")){
			if(userlist.length <= 0){
				out.println("# showfriends fault : empty userlist");
				return;
			}
			try{
				// Prints every friend entry of each user in the working set to System.out.
				for(int l = 0;l < userlist.length;l++){
					UserData ud = userlist[l];
					System.out.println(ud.userid + "(" + ud.info.useridhash + ")" + "  friend num:" + ud.relations.getFriendsSize());
					for(int j = 0;j < ud.relations.getFriendsSize();j++){
						System.out.print(ud.relations.friendAt(j) + " ");
					}
					System.out.println();
				}
				out.println("# showfriends ok");
			}catch(Exception e){
				out.println("# showfriends fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("showblacklist")){
			if(userlist.length <= 0){
				out.println("# showblacklist fault : empty userlist");
				return;
			}
			try{
				for(int l = 0;l < userlist.length;l++){
					UserData ud = userlist[l];
					System.out.println(ud.userid + "(" + ud.info.useridhash + ")" + "  blacklist num:" + ud.relations.getBlackListSize());
					for(int j = 0;j < ud.relations.getBlackListSize();j++){
						System.out.print(ud.relations.blacklistAt(j) + " ");
					}
					System.out.println();
				}
				out.println("# showblacklist ok");
			}catch(Exception e){
				out.println("# showblacklist fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("deleteuseritem")){
			if(userlist.length <= 0){
				out.println("# deleteuseritem fault : empty userlist");
				return;
			}
			try{
				deleteUserItem(cmd[1]);
				out.println("# deleteuseritem ok");
			}catch(Exception e){
				out.println("# deleteuseritem fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("deletealluseritem")){
			if(cmd.length != 3){
				out.println("# deletealluseritem fault : argument error.");
				return;
			}
			try{
				// The argument order is swapped on the way in: cmd[1] is the start time and cmd[2]
				// is the item.
				deleteAllUserItem(cmd[2],cmd[1],out);
				out.println("# deletealluseritem ok");
			}catch(Exception e){
				out.println("# deletealluseritem fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}		
		}else if(c.equals("adduseritem")){
			if(userlist.length <= 0){
				out.println("# adduseritem fault : empty userlist");
				return;
			}
			try{
				addUserItem(cmd[1]);
				out.println("# adduseritem ok");
			}catch(Exception e){
				out.println("# adduseritem fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("loginmail")){
			try{
				admindb.checkUserDatabase();
				// cmd[1] and cmd[2] are required and cmd[3] is optional. deleteloginmail clears
				// the same entry by passing null for both values.
				admindb.userdb.setLoginMail(cmd[1], cmd[2], cmd.length > 3 ? cmd[3] : null);
				out.println("# loginmail set");
			}catch(Exception e){
				out.println("# loginmail fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("deleteloginmail")){
			try{
				admindb.checkUserDatabase();
				admindb.userdb.setLoginMail(cmd[1], null, null);
				out.println("# deleteloginmail");
			}catch(Exception e){
				out.println("# deleteloginmail fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("loginmaillist")){
			try{
				admindb.checkUserDatabase();
				// Shows 30 entries unless a count is given, and stops at the first null slot.
				String[] list = admindb.userdb.getLoginMailList(cmd.length < 2 ? 30 : Integer.parseInt(cmd[1]));
				if(list != null){
					for(int l = 0;l < list.length;l++){
						if(list[l] == null) break;
						out.println(list[l]);
					}
				}
			}catch(Exception e){
				out.println("# loginmaillist fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("serialgen")){
			try{
				admindb.checkUserDatabase();
				admindb.userdb.generateSerialCode(
					Integer.parseInt(cmd[1]), 
					Integer.parseInt(cmd[2]), 
					cmd[3], 
					cmd[4]
				);
				out.println("# serialgen ok");
			}catch(Exception e){
				out.println("# serialgen fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("checkserial")){
			try{
				// Always reports a fault.
				throw new Exception("not supported...");
			}catch(Exception e){
				out.println("# checkserial fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("chargerm")){
			try{
				// Arguments are user id, info text, pay, rm and vip points, plus an optional vip
				// level that defaults to -1.
				String uid = cmd[1];
				String info = cmd[2];
				int pay = Integer.parseInt(cmd[3]);
				int rm = Integer.parseInt(cmd[4]);
				int vippt = Integer.parseInt(cmd[5]);
				int viplv = cmd.length > 6 ? Integer.parseInt(cmd[6]) : -1;
				admindb.checkUserDatabase();
				admindb.userdb.chargeRM(uid, info, pay, rm, vippt, viplv);
				out.println("# chargerm ok");
			}catch(Exception e){
				out.println("# chargerm fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("checkmoney")){
			try{
				String uid = cmd[1];
				admindb.checkUserDatabase();
				admindb.userdb.checkMoney(uid);
				out.println("# checkmoney ok");
			}catch(Exception e){
				out.println("# checkmoney fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("payskinroyalty")){
			try{
                // The present string comes from the game setting, is checked once, and is then
                // scaled for each user. If the setting holds 100 gm and a user has a count of 3,
                // that user is sent 300 gm.
                if(MailMessage.checkPresentItems(set.skinbbs_soldpayback) == false){
    			    throw new Exception("incorrect presents");
                }
			    Present p = MailMessage.getPresents(set.skinbbs_soldpayback, System.currentTimeMillis());
				admindb.checkUserDatabase();

				//[] useridhash, count
				int[][] pul = new int[0][2];
				// Each row is {useridhash, count}. The empty array built above is always replaced.
				pul = admindb.userdb.searchSkinRoyaltyUser();
				MailMessage mm;
				for(int l = 0; l < pul.length; l++){
                    mm = new MailMessage();
					mm.message = set.getLocalText("$menu.skinbbs.sold.palback");
                    mm.setMoneyPresent(p.gm * pul[l][1], p.rm * pul[l][1], false);
                    mm.to = pul[l][0];
                    mm.from = 0;
                    // A user is marked as paid only after that user's message has been sent, so an
                    // exception partway through leaves the remaining users unpaid and unmarked.
                    admindb.userdb.sendMessage(mm);
				//ロイヤリティ返還をセットするuseridhashを指定
				admindb.userdb.setSkinRoyaltyPaid(pul[l][0]);
				}

			}catch(Exception e){
				out.println("# getroyaltyuser fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("deleteskinbbsskins")){
			// A setting of 0 minutes turns this command into a silent no-op.
			if(set.skinbbs_deleteminute == 0){
				return;
			}

			try{
				admindb.checkUserDatabase();
				admindb.userdb.deleteSkinBBSSkins(set.skinbbs_deleteminute);
				out.println("# checkmoney ok");
			}catch(Exception e){
				out.println("# checkmoney fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("noticeall")){
			try{
				if(commandch != null){
                    // The arguments after the command are joined with single spaces into one
                    // string. A quoted argument already arrives as one token from split().
                    Object o = cmd[1];
                    if(cmd.length > 2){
                        for(int i = 2; i < cmd.length; i++){
                            o += (" " + cmd[i]);
                        }
                    }
                    commandch.term.command("noticeall", o);
                    out.println("# noticeall ok");
				}else{
                    out.println("# noticeall fault : server not running");
				}
			}catch(Exception e){
                out.println("# noticeall fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("radiostart")){
			try{
				if(commandch != null){
                    RadioInfo ri = new RadioInfo();
                    // The channel is parsed as a byte. The name and at least one address must
                    // follow, and every token after the name is taken as an address.
                    ri.ch = Byte.parseByte(cmd[1]);
                    ri.name = cmd[2];
                    if(cmd.length < 4){
                        throw new ArrayIndexOutOfBoundsException("no addr");
                    }
                    ri.addr = new String[cmd.length - 3];
                    for(int l = 0;l < ri.addr.length;l++){
                        ri.addr[l] = cmd[l + 3];
                    }
                    commandch.term.command("noticeall", (Object)ri);
                    out.println("# radiostart ok");
				}else{
                    out.println("# radiostart fault : server not running");
				}
			}catch(Exception e){
                out.println("# radiostart fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("radiostop")){
			try{
				if(commandch != null){
                    // A RadioInfo with only ch set is what tells the servers to stop that channel.
                    RadioInfo ri = new RadioInfo();
                    ri.ch = Byte.parseByte(cmd[1]);
                    commandch.term.command("noticeall", (Object)ri);
                    out.println("# radiostop ok");
				}else{
                    out.println("# radiostop fault : server not running");
				}
			}catch(Exception e){
                out.println("# radiostop fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("bonus")){
			if(commandch == null){
                out.println("# bonus fault : server not running...");
                return;
			}
			try{
                BonusInfo bi = new BonusInfo();
                // Takes four integers in the order star, score, win and skill.
                bi.bonusStar = Integer.valueOf(cmd[1]);
                bi.bonusScore = Integer.valueOf(cmd[2]);
                bi.bonusWin  = Integer.valueOf(cmd[3]);
                bi.bonusSkill = Integer.valueOf(cmd[4]);
                commandch.term.command("noticeall", (Object)bi);
                out.println("# bonus ok star : " + bi.bonusStar + ", score : " + bi.bonusScore + ", win : " + bi.bonusWin + ", skill : " + bi.bonusSkill);
			}catch(Exception e){
                out.println("# bonus fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("bonusstop")){
			try{
				if(commandch != null){
					// A BonusInfo left at its default field values is sent as the stop signal.
					BonusInfo bi = new BonusInfo();
					commandch.term.command("noticeall", (Object)bi);
					out.println("# bonusstop ok");
				}else{
					out.println("# bonusstop fault : server not running");
				}
			}catch(Exception e){
				out.println("# bonusstop fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("calendarmessage")){
			try{
				if(commandch != null){
					// Without an argument, an empty string is sent.
					commandch.term.command("set_calendar_adminmessage", (Object)(cmd.length <= 1 ? "" : cmd[1]));
					out.println("# calendar message ok");
				}else{
					out.println("# calendar message fault : server not running...");
				}
			}catch(Exception e){
				out.println("# calendar message fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if("guildbattle_restperiod".equals(c)){
			try{
				int rest = Integer.valueOf(cmd[1]);
				admindb.checkRankingDatabase();
				admindb.rankingdb.updateGuildBattlePeriod(rest);
				out.println("# guildbattle_restperiod ok");
			}catch(Exception e){
				out.println("# guildbattle_restperiod fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("buildtotalranking")){
			try{
				// The ranking is built in the database first, and the running servers are told
				// only afterwards. The time is printed as minutes and seconds, so 125500 ms gives
				// 2 min and 125.5 % 60 = 5.5 sec.
				long t = System.currentTimeMillis();
				admindb.checkRankingDatabase();
				admindb.rankingdb.buildTotalRanking();
				if(commandch != null){
					commandch.term.command("build_totalranking", (Object)new Integer(0));
				}
				
				int dt = (int)(System.currentTimeMillis() - t);
				int min = dt / 1000 / 60;
				float sec = KMath.quantize((dt / 1000f % 60), 1000f);
				out.println("# buildtotalranking ok   " + min + " min, " + sec + " sec.");
			}catch(Exception e){
				out.println("# buildtotalranking fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("buildguildranking")){
			try{
				admindb.checkRankingDatabase();
				admindb.rankingdb.buildGuildRanking();
				if(commandch != null){
					commandch.term.command("build_guildranking", (Object)new Integer(1));
				}
				out.println("# buildguildranking ok");
			}catch(Exception e){
				out.println("# buildguildranking fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("buildweeklyranking")){
			// Refused while a command server is known, so it runs only when no server is
			// reachable.
			if(commandch != null){
				out.println("# can't process buildweeklyranking while servers are running...");
				return;
			}
			try{
				admindb.checkRankingDatabase();
				admindb.rankingdb.buildWeeklyRanking();
				out.println("# buildweeklyranking ok");
			}catch(Exception e){
				out.println("# buildweeklyranking fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("buildspecialranking")){
			try{
				admindb.checkRankingDatabase();
				admindb.rankingdb.buildSpecialRanking();
				out.println("# buildspecialranking ok");
			}catch(Exception e){
				out.println("# buildspecialranking  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("deleteweeklyplaylog")){
			try{
				if(commandch != null){
					// When servers are running, the deletion is refused if anyone is logged in.
					// With no command server, it goes ahead without any check.
					ConcurrentUserList userlist = (ConcurrentUserList)commandch.command("getplayers", null);
					if(userlist.users.size() >= 1){
						
						out.println("# deleteweeklyplaylog fault : login players = " + userlist.users.size());
						return;
					}	
				}

				admindb.checkRankingDatabase();
				int n = admindb.rankingdb.deleteWeeklyProgress();
                out.println("# deleteweeklyplaylog ok : delete num = " + n);
			}catch(Exception e){
                out.println("# deleteweeklyplaylog fault : " + e);
                e.printStackTrace();
                writeLog(e);
			}
		}else if(c.equals("chlog")){
			try{
				// The line count defaults to 200. The lines come over the port-7500 text request,
				// not over the terminal.
				int idx = Integer.parseInt(cmd[1]);
				int num = cmd.length > 2 ? Integer.parseInt(cmd[2]) : 200;
				
				((ChannelConnection)channels.get(idx)).log(num);
				
				out.println("# chlog ok");
			}catch(Exception e){
				out.println("# chlog fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("chdump")){
			try{
				int idx = Integer.parseInt(cmd[1]);
				((ChannelConnection)channels.get(idx)).dump();
				out.println("# chdump ok");
			}catch(Exception e){
				out.println("# chdump fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("loginplayers")){
			if(commandch == null){
				out.println("# loginplayers fault : server not running");
				return;
			}

			boolean eachchannel = false;
			if(cmd.length == 2 && cmd[1].equals("-ch")){
				eachchannel = true;
			}

			try{
				// A per-channel count is shown with -ch, and always when the game language is cn
				// or kr. Otherwise only the total is printed.
				if(eachchannel || set.isLanguage("cn") || set.isLanguage("kr")){
					channelloginplayers();
				}else{
					loginplayers();
				}
			}catch(Exception e){
				out.println("# loginplayers fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("invasion")){
			if(commandch == null){
				out.println("# invasion fault : server not running");
				return;
			}
			
			try{
			invasion(cmd);
			out.println("# invasion ok");
			}catch(Exception e){
				out.println("# invasion fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("cleargachaprizecount")){
			try{
				admindb.checkUserDatabase();
				// Prints nothing on success, only on failure.
				admindb.userdb.clearGachaPrizeCount();
			}catch(Exception e){
				out.println("# clearGachaPrizeCount fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}			
		}else if(c.equals("applyshoplineup")){
			try{
				applyShopLineup();
				out.println("# applyshoplineup ok");
			}catch(Exception e){
				out.println("# applyshoplineup  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("enableshoplineup")){
			try{
				enableShopLineup();
				out.println("# enableshoplineup ok");
			}catch(Exception e){
				out.println("# enableshoplineup  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("disableshoplineup")){
			try{
				disableShopLineup();
				out.println("# disableshoplineup ok");
			}catch(Exception e){
				out.println("# disableshoplineup  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("delshoplineup")){		
			try{
				// delshoplineup takes four integers and setshoplineup takes seven, all passed in
				// order to the setting database.
				deleteShopLineup(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]), Integer.parseInt(cmd[4]));
				out.println("# delshoplineup ok");
			}catch(Exception e){
				out.println("# delshoplineup  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("setshoplineup")){
			try{
				setShopLineup(Integer.parseInt(cmd[1]),Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]), Integer.parseInt(cmd[4]), Integer.parseInt(cmd[5]), Integer.parseInt(cmd[6]), Integer.parseInt(cmd[7]));
				out.println("# setshoplineupprice ok");
			}catch(Exception e){
				out.println("# setshoplineupprice  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("applygachalineup")){
			try{
				applyGachaLineup();
				out.println("# applygachalineup ok");
			}catch(Exception e){
				out.println("# applygachalineup  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("enablegachalineup")){
			try{
				enableGachaLineup();
				out.println("# enablegachalineup ok");
			}catch(Exception e){
				out.println("# enablegachalineup  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("disablegachalineup")){
			try{
				disableGachaLineup();
				out.println("# disablegachalineup ok");
			}catch(Exception e){
				out.println("# disablegachalineup  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("setgachalineup")){		
			try{
				boolean place;
				// The second argument must be exactly "true" or "false". Anything else is refused.
				if(cmd[2].equals("true")){
					place = true;
				}else if(cmd[2].equals("false")){
					place = false;
				}else{
					out.println("# setgacha  fault : " + cmd[1] + ", " + cmd[2]);
					return;
				}	
				setGacha(Integer.parseInt(cmd[1]), place);
				out.println("# setgacha ok");
			}catch(Exception e){
				out.println("# setgacha  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("delgachalineup")){
			try{
				deleteGacha(Integer.parseInt(cmd[1]));
				out.println("# delgachalineup ok");
			}catch(Exception e){
				out.println("# delgachalineup  fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("tsf_enter")){
			if(commandch == null){
				out.println("# invasion fault : server not running");
				return;
			}
			try{

			// Sends two integers to the command server's connection through the wrapper, which
			// returns null without sending when there is no terminal.
			commandch.command("tsf_enter", 
				new Integer[]{
					Integer.parseInt(cmd[1]), 
					Integer.parseInt(cmd[2])
				}
			);
			out.println("# invasion ok");
			}catch(Exception e){
				out.println("# invasion fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("tsf_create")){
			if(commandch == null){
				out.println("# invasion fault : server not running");
				return;
			}
			try{

			commandch.command("tsf_create", new Integer[]{Integer.parseInt(cmd[1])});
			out.println("# invasion ok");
			}catch(Exception e){
				out.println("# invasion fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("writeallguildicon")){
			// Runs only while no server is reachable, and checks both the guild and skin databases
			// before adding the icons.
			if(commandch != null){
				out.println("# writeallguildicon fault : server is running");
				return;
			}
			try{
				admindb.checkGuildDatabase();
				admindb.checkSkinDatabase();
				admindb.addAllGuildIcon(out);				
			}catch(Exception e){
				out.println("# writeallguildicon fault : " + e);
				e.printStackTrace();
				writeLog(e);
				return;
			}
			out.println("# writeallguildicon ok");
		}else if(c.equals("exportguildicon")){
			try{
				admindb.checkGuildDatabase();
				admindb.checkSkinDatabase();

				// The first argument is an optional guild id, with -1 or none meaning all guilds,
				// and the second is an optional output directory that defaults to ./guildicon.
				// Each row of list is {guildid, iconid}.
				int guildid = (cmd.length >= 2 ? Integer.parseInt(cmd[1]) : -1);
				int[][] list = (int[][])null;
				
				if(guildid == -1){
					list = admindb.guildb.getGuildIconID();
				}else{
					list = admindb.guildb.getGuildIconID(guildid);
				}
				
				if(list == null){
					return;
				}				
				
				String dir  = (cmd.length >= 3 ? cmd[2] : "./guildicon");               
				String extension = "gif";

				File current = new File(dir);
				if(current.isDirectory() == false){
					// File.mkdir creates only the last directory level, so a missing parent
					// directory makes each later write fail inside exportImage.
					current.mkdir();
				}
				for(int i = 0;i < list.length;i++){					
					GLImage gi = null;
					int iconid = list[i][1];
					// A negative icon id means a preset icon with no stored image, so it is
					// reported and skipped.
					if(iconid < 0){
						out.println("# exportguildicon fault : use preset icon gid:" + list[i][0] + " iconid:" + iconid);
						continue;
					}
					byte[]b = (byte[])null;
					try{
						// The skin databases are tried in order until one returns data. An
						// exception during the lookup skips that guild without any message.
						for(int n = 0; n < admindb.skindb.length;n++){
							b = admindb.skindb[n].getSkinData(list[i][1]);
							if(b != null) break;
						}
					}catch(Exception e){
						continue;
					}		
					if(b == null){
						out.println("# exportguildicon fault : NO ICON guildid=" + list[i][0] + ",iconid=" + iconid);
						continue;
					}
					Object o = RaldelinUtil.uncompress(b);
					// The stored bytes must uncompress to a GLImage, and anything else is reported
					// as an icon error.
					if(o instanceof GLImage == false){
						out.println("# exportguildicon fault : ICON ERROR guildid=" + list[i][0]);
						continue;
					}
					gi =(GLImage)o;
					// The image is registered with GLRegistry as a texture before ImageCanvas
					// converts it to a BufferedImage.
					Texture tex = new GLImageTexture(gi);
					GLRegistry.register(tex);
					
					BufferedImage img = ImageCanvas.toBufferedImage(gi);
					exportImage(img, dir, list[i][0], extension);					
				}
			}catch(Exception e){
				out.println("# exportguildicon fault : " + e);
				e.printStackTrace();
				writeLog(e);
				return;
			}
			out.println("# exportguildicon ok");
		}else if(c.equals("changemaster")){
			if(commandch != null){
				out.println("# changemaster fault : server running");
				return;
			}
			if(cmd.length < 2 || cmd[1] == null){
				out.println("# changemaster fault : command error");
				return;
			}
			try{
				// The argument is a numeric user id hash, not a user id. That user's guild is
				// looked up, and then the user is made its master. This runs only while no server
				// is reachable.
				int useridhash = Integer.parseInt(cmd[1]);
				admindb.checkGuildDatabase();
				admindb.checkUserDatabase();
				int gid = admindb.userdb.getGuildID(useridhash);
				admindb.changeMaster(useridhash, gid);
			}catch(Exception e){
				out.println("# changemaster fault : " + e);
				e.printStackTrace();
				writeLog(e);
				return;
			}
			out.println("# changemaster ok");
		}else if(c.equals("showguildmembers")){
			if(commandch == null){
				out.println("# showguildmembers fault : server not running");
				return;
			}
			if(cmd.length < 2 || cmd[1] == null){
				out.println("# showguildmembers fault : command error");
				return;
			}
			try{
				int guildid = Integer.parseInt(cmd[1]);
				admindb.checkGuildDatabase();
				// Prefers the running server's cached guild data and reads the database only when
				// the cache has none.
				GuildData gdata = (GuildData)commandch.term.command("get_dbcache_guilddata", new Integer(guildid));
				if(gdata == null){
					System.out.println("gameserver guild cache not found.");
					gdata = admindb.guildb.getGuildData(guildid);
					if(gdata == null){
						out.println("# showguildmembers fault : guilddata not found.");
						return;
					}
				}

				GuildData.Member[] members = gdata.members;
				System.out.println("guildname:" + gdata.name + "\n\nuserid\tauth");
				for(int i = 0;i < members.length;i++){
					System.out.println(members[i].uid + "\t" + members[i].auth);
				}
			}catch(Exception e){
				out.println("# showguildmembers fault : " + e);
				e.printStackTrace();
				writeLog(e);
				return;
			}
		}else if(c.equals("deleteskinfile")){
			try{
				admindb.checkSkinDatabase();
			}catch(Exception e){
				out.println("# deleteskinfile fault : " + e);
				e.printStackTrace();
				writeLog(e);
				return;
			}
			// Each argument is one skin id. Bad ids and failed deletes are reported and the loop
			// moves on, and "ok" is printed at the end in every case.
			for(int l = 1; l < cmd.length;l++){
				int skinid;
				try{
					skinid = Integer.parseInt(cmd[l]);
				}catch(NumberFormatException e){
					out.println("# deleteskinfile fault skinid=" + cmd[l] + " : " + e);
					continue;
				}
				try{
					boolean isdelete = false;
					for(int n = 0; n < admindb.skindb.length;n++){
						// Stops at the first skin database that reports a deletion.
						if(admindb.skindb[n].deleteSkinData(skinid) == true){
							isdelete = true;
							break;
						}
					}
					if(isdelete == false){
						out.println("# deleteskinfile fault Not exist skinid=" + skinid);
					}
				}catch(Exception e){
					out.println("# deleteskinfile fault skinid=" + skinid + " : " + e);
					e.printStackTrace();
					writeLog(e);
				}
			}
			out.println("# deleteskinfile ok");			
		}else if(c.equals("connectmergeserver")){
			if(commandch != null){
				out.println("# can't process connectmergeserver while servers are running...");
				return;
			}
			// The merge steps run in order: connectmergeserver, then getmergeuserid, then
			// mergeuserdata, mergemail, mergeskinfile and mergeguild, each refused while servers
			// run. A null result from a step leaves the state from the previous step in place.
			mergedb = admindb.connectMergeDatabase(out, mergedb);
		}else if(c.equals("getmergeuserid")){
			if(commandch != null){
				out.println("# can't process getmergeuserid while servers are running...");
				return;
			}
			Object[]o = admindb.getMergeUserID(out, mergedb, mergeuserdatauidhash, mergemailuidhash, mergeskinuidhash, mergeguildid);
			if(o == null){
				return;
			}
			mergeuserdatauidhash = (ArrayList)o[0];
			mergemailuidhash = (ArrayList)o[1];
			mergeskinuidhash = (ArrayList)o[2];
			mergeguildid = (ArrayList)o[3];
			out.println("# getmergeuserid ok");						
		}else if(c.equals("mergeuserdata")){
			if(commandch != null){
				out.println("# can't process mergeuserdata while servers are running...");
				return;
			}
			Object[]o = admindb.mergeUserDataDatabase(out, mergedb, mergeuserdatauidhash);
			if(o == null){
				return;
			}
			mergedb = (MergeDatabase[])o[0];
			mergeuserdatauidhash = (ArrayList)o[1];
			out.println("# mergeuserdata ok");
		}else if(c.equals("mergemail")){
			if(commandch != null){
				out.println("# can't process mergemail while servers are running...");
				return;
			}
			Object[]o = admindb.mergeMailDatabase(out, mergedb, mergemailuidhash);
			if(o == null){
				return;
			}
			mergedb = (MergeDatabase[])o[0];
			mergemailuidhash = (ArrayList)o[1];
			out.println("# mergemail ok");
		}else if(c.equals("mergeskinfile")){
			if(commandch != null){
				out.println("# can't process mergeskinfile while servers are running...");
				return;
			}
			Object[]o = admindb.mergeSkinFileDatabase(out, mergedb, mergeskinuidhash);
			if(o == null){
				return;
			}
			mergedb = (MergeDatabase[])o[0];
			mergeskinuidhash = (ArrayList)o[1];
			out.println("# mergeskinfile ok");
		}else if(c.equals("addskinfile")){
			if(cmd.length != 3){
				out.println("# addskinfile fault : argument error.");
				return;
			}
			if(commandch != null){
				out.println("# can't process addskinfile while servers are running...");
				return;
			}
			int skinid;
			try{
				skinid = Integer.parseInt(cmd[1]);
			}catch(NumberFormatException e){
				out.println("# addskinfile fault : " + e);
				return;
			}
			// Reconnects the merge databases before copying the one skin. cmd[2] is the owner's
			// user id, passed on as its name hash.
			mergedb = admindb.connectMergeDatabase(out, mergedb);
			admindb.addSkinFileDatabase(out, mergedb, skinid, RaldelinUtil.getNameHash(cmd[2]));
		}else if(c.equals("mergeguild")){
			if(commandch != null){
				out.println("# can't process mergeguild while servers are running...");
				return;
			}
			Object[]o = admindb.mergeGuildUserDataDatabase(out, mergedb, mergeguildid);
			if(o == null){
				return;
			}
			mergedb = (MergeDatabase[])o[0];
			mergeguildid = (ArrayList)o[1];
			out.println("# mergeguild ok");
		}else if(c.equals("setipnetmask")){
			if(cmd.length < 2){
				out.println("# setipnetmask fault : argument error.");
				return;
			}
			String[] s = cmd[1].split("\\/");
			
			String ip = s[0];
			int mask = 0;
			int flag = 0;
			try{
				checkIPAddressIntegrity(ip);
				if(s.length == 2){
					mask = Integer.parseInt(s[1]);
				}
				flag = Integer.parseInt(cmd[2]);
				System.out.println("ip:" + s[0] + (mask == 0 ? "" : " mask:" + s[1]) + " flag:" + cmd[2]);
				admindb.checkUserDatabase();
				// The database is written before the servers are asked to reload. If a reload call
				// fails, the new entry stays stored, but a fault is still printed.
				admindb.userdb.setIPNetmask(ip, mask, flag);
				
				if(commandch != null){
					for(int i = 0;i < channels.size();i++){
		                ChannelConnection cc = (ChannelConnection)channels.get(i);
		                cc.term.command("reload_ipnetmask", null);
					    System.out.println("ipnetmask reload");
					}
				}
				
			}catch(Exception e){
				out.println("# setipnetmask fault cmd[1]=" + cmd[1]);
				e.printStackTrace();
				writeLog(e);
				return;
			}
			out.println("# setipnetmask ok");
		}else if(c.equals("setfirstlogin")){
			if(userlist.length <= 0){
				out.println("# setfirstlogin fault : empty userlist");
				return;
			}
			if(cmd.length < 2){
				out.println("# setfirstlogin fault : argument error.");
				return;
			}
			try{
				// Only the exact word "true" sets the flag, and anything else clears it.
				setFirstlogin(cmd[1].equals("true"));
				out.println("# setfirstlogin " + cmd[1] + " ok");
			}catch(Exception e){
				out.println("# setfirstlogin " + cmd[1] + " fault" + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("showfirstlogin")){
			if(userlist.length <= 0){
				out.println("# showfirstlogin fault : empty userlist");
				return;
			}
			try{
				for(int l = 0;l < userlist.length;l++){
					System.out.println(userlist[l].userid + "(" + userlist[l].info.useridhash + ") firstlogin=" + userlist[l].firstlogin);
				}
				out.println("# showfirstlogin ok");
			}catch(Exception e){
				out.println("# showfirstlogin fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("gachaflag")){
			// With only a user id, the flag is shown. With one more argument, it is set to true
			// only when that argument is "true".
			if((cmd.length == 1) || (cmd.length >= 4)){
				out.println("# gachaflag fault : argument error.");
				return;
			}
			String uid = cmd[1];
			boolean show = (cmd.length == 2);
			boolean flag = false;
			if(show == false){
				if(cmd[2].equals("true") == true){
					flag = true;
				}
			}
			try{
				if(show == true){
					out.println("# gachaflag " + uid + "=" + getGachaFlag(uid));
				}else{
					setGachaFlag(uid, flag);
				}
			}catch(Exception e){
				out.println("# gachaflag " + uid + " fault" + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("queryranking")){
			if(cmd.length != 4){
				out.println("# queryranking fault : argument error.");
				return;
			}
			try{
				// cmd[1] is the vote and cmd[2] and cmd[3] are the two rank bounds passed to
				// getQueryRanking.
				int vote = Integer.parseInt(cmd[1]);
				int[]rank = {Integer.parseInt(cmd[2]),Integer.parseInt(cmd[3])};
				showQueryRanking(vote, rank);
				out.println("# queryranking ok.");
			}catch(Exception e){
				out.println("# queryranking fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else if(c.equals("deletequery")){
			if(cmd.length != 2){
				out.println("# deletequery fault : argument error.");
				return;
			}
			try{
				deleteQueryRanking(Integer.parseInt(cmd[1]));
				out.println("# deletequery ok.");
			}catch(Exception e){
				out.println("# deletequery fault : " + e);
				e.printStackTrace();
				writeLog(e);
			}
		}else{
			out.println("unknown command ... " + c);
		}
	}
	
	/**
	 * Writes the image to dir/<guildid>.<extension>, drawn flipped vertically into a new image of
	 * the same size and type. IO errors are only printed, and the method returns normally.
	 */
	void exportImage(BufferedImage i, String dir, int guildid, String extension){
		try{
			String path = dir + "/" + guildid + "." + extension;
			File f = new File(path);
			BufferedImage bi = new BufferedImage(i.getWidth(), i.getHeight(),
					i.getType());
			Graphics2D g = (Graphics2D) bi.getGraphics();
			// copy flipped vertically
			g.drawImage(i, 0, 0, i.getWidth(), i.getHeight(), 0, i.getHeight(),
				i.getWidth(), 0, null);
			g.dispose();
			ImageIO.write(bi, extension, f);
		}catch(IOException e){
			e.printStackTrace();
			if(e instanceof FileNotFoundException){
			}
		}
	}
	
	///////////////////////////////////////////////// commands
	
	void sync(){
		// Clears commandch and then lets each connection's sync pick the target again.
		// ChannelConnection.sync tests the global sset.ch, not the connection's own channel list,
		// so the first reachable connection in list order becomes commandch.
		out.println("# checking server connections...");
		commandch = null;
		for(int l = 0;l < channels.size();l++){
            ChannelConnection cc = (ChannelConnection)channels.get(l);
            out.print("  CH[" + cc.csc.localaddr + "] ... ");
            if(cc.sync()){
                out.println("ok.");
            }else{
                out.println("failed(" + cc.conerr + ")");
            }
		}
		out.println("# done");
	}
	
	//----------------------------------------------------------- start
	
    //////////////////////////// start server
	
	void startAll(){
		// Starts one LaunchChannel thread per connection, so the launches run in parallel, and
		// then joins them all before continuing.
		out.println("# start all servers...");
		ArrayList a = new ArrayList();
		for(int l = 0;l < channels.size();l++){
			LaunchChannel lc = new LaunchChannel((ChannelConnection)channels.get(l));
			lc.start();
			a.add(lc);
		}
		for(int l = 0;l < a.size();l++){
			LaunchChannel lc = (LaunchChannel)a.get(l);
			try{
				lc.join();
			}catch(InterruptedException e){
				out.println("# LaunchChannel[" + lc.cc.csc.localaddr + "] interrupted..");
			}
		}
		// The launch itself opens no terminals. A sync runs afterwards only when disable_broadcast
		// is set, and otherwise the console just prints done.
		if(ServerSetting.getSetting().disable_broadcast == false){
			out.println("# done");
		}else{
			sync();
		}
	}
	
	/**
	 * Waits for the single launch. A failed launch is printed by the thread and not thrown, so the
	 * caller still prints start ok. No sync is done here.
	 */
	void startServer(int sid)throws Exception{
		LaunchChannel lc = new LaunchChannel((ChannelConnection)channels.get(sid));
		lc.start();
		lc.join();
	}
	
	/**
	 * Runs one ChannelConnection.launch on its own thread so that startAll does not wait on each
	 * server in turn.
	 */
	class LaunchChannel extends Thread{
		ChannelConnection cc;
		
		LaunchChannel(ChannelConnection c){
			this.cc = c;
		}
		
		/**
		 * The success line is printed while holding the outer instance's lock, so lines from
		 * parallel launches do not interleave. The failure line is printed without that lock.
		 */
		@Override
		public void run(){
			try{
				String s = cc.launch();
				synchronized(AdminMasterProcess.this){
	            	out.println("  CH[" + cc.csc.localaddr + "] ... " + s);
				}
				// only a server that hosts channels becomes the command target
				if(commandch == null && (cc.csc.ch != null && cc.csc.ch.length > 0)){
					commandch = cc;
				}
			}catch(Exception e){
				out.println("FAILED CH[" + cc.csc.localaddr + "]" + e);
			}
		}
	}
	
	/////////////////////////// stop server
	
	void stopAll(){

		// With the sdoa setting, a UserDatabaseShanda user database is flagged as stopping before
		// any server is shut down. An error while connecting that database is ignored.
		if(GameSetting.getSetting().sdoa){			
			try{
				admindb.checkUserDatabase();
			}catch(Exception e){
			}
			if(admindb.userdb instanceof UserDatabaseShanda){
				UserDatabaseShanda userdb = (UserDatabaseShanda)admindb.userdb;
				userdb.isstopserver = true;
			}
		}

		

		out.println("# shutdown all servers...");
		
		for(int l = 0;l < channels.size();l++){
			ChannelConnection cc = (ChannelConnection)channels.get(l);
			out.print("  CH[" + cc.csc.localaddr + "] ... ");
			try{
				// ChannelConnection.stop also re-syncs that one connection, so its terminal
				// reflects whether the server still answers.
				String s = cc.stop();
				out.println(s);
			}catch(Exception e){
				out.println("FAILED : " + e);
			}
		}
		// Cleared only after every server has been asked to stop, whatever the results.
		commandch = null;
		out.println("# done");		
	}
	
	/**
	 * Stops one server by its position in channels and leaves commandch as it is until the next
	 * sync.
	 */
	void stopServer(int sid)throws Exception{
		ChannelConnection cc = (ChannelConnection)channels.get(sid);
		String s = cc.stop();
		out.println(s);
	}

	
	////////////////////////////// restart
	
	void restart(){
		
	}

	////////////////////////////// load fluid setting
	
	void loadFS(String file)throws Exception{
		// Returns silently when fluid settings are disabled in the game setting.
		if(GameSetting.getSetting().fluidsetting_enabled == false) return;

		out.println("# load " + file);
		// r starts at -1 and takes each server's code for as long as r is not positive. Codes
		// 0,0,2,0 give r = 2, which then sticks. Codes 0,0 give r = 0. If no server answers, r
		// stays -1. Only r == 0 leads to the reload below.
		int r = -1;
		for(int i = 0;i < channels.size();i++){
			ChannelConnection cc = (ChannelConnection)channels.get(i);
			out.print("  CH[" + cc.csc.localaddr + "] ... ");
			
			// Unconnected servers are reported and skipped and do not affect r.
			if(cc.term == null){
				out.println("# ChannelServer" + i + " connection err");
				continue;
			}
			
			try{
				Object ret = cc.term.command("load_fluid_setting", file);
				if(ret != null){
					int rt = RaldelinUtil.argi(ret, 0);
					if(r <= 0) r = rt;
					switch(rt){
					case 0:
						out.println("# ChannelServer"+i + " ok");
						break;
					default:
						out.println("# ChannelServer"+i + " err");
						break;
					case 1:
						out.println("# ChannelServer"+i + " io err");
						break;
					case 2:
						out.println("# ChannelServer"+i + " compile");
						break;
					}
				}else{
					out.println("# ChannelServer"+i + " unknown err");
				}
			}catch(Exception ex){
				out.println("# ChannelServer"+i + " err");
				// Any exception stops the remaining servers and skips the database update.
				throw ex;
			}
		}
		// The file is stored in the setting database even when r shows a failure.
		admindb.checkSettingDatabase();
		admindb.settingdb.loadFluidSetting(file);
		if(r == 0){
			// On success, the setting is reloaded locally and only the basic differences are
			// broadcast to clients through the command server.
			FluidSetting.reloadSetting(file);
			FluidSetting diff = FluidSetting.getSetting().getDiff(FluidSetting.MASK_GET_DIFF_BASIC);
			if(diff != null){
                try{
                    if(commandch != null){
                       commandch.term.command("noticeall", diff);
                        out.println("# noticeall ok");
                        out.println("# done");
                    }else{
                        out.println("# noticeall fault : server not running");
                    }
                }catch(Exception e){
                    out.println("# noticeall fault : " + e);
                    e.printStackTrace();
                }                
			}
		}else{
			out.println("# failed");
		}
    }
	
	///////////////////////////// amped event log
	
	void resetAmpedEventLog(String[]cmd){
		// The argument parser prints its own message, so an invalid argument just returns here.
		int[] arg;
		try{
			arg = getEventLogCmdArg(cmd);
		}catch(Exception e){
			return;
		}
		
		out.println("CHS  CH LOUNGE");
		// A -chs value of -1 covers every position in channels, and any other value covers only
		// that one.
		for(int i = (arg[0] == -1 ? 0 : arg[0]);i < (arg[0] == -1 ? channels.size() : arg[0] + 1);i++){
			ChannelConnection cc = (ChannelConnection)channels.get(i);
			if(cc.term == null){
				out.printf("%3d   -      -   failed%n", i);
				continue;
			}
			
			// When this server has channels, arg[1] of -1 always passes this check. A given
			// channel index must be below this server's channel count.
			if(cc.csc.ch != null && arg[1] < cc.csc.ch.length){
				for(int j = (arg[1] == -1 ? 0 : arg[1]);j < (arg[1] == -1 ? cc.csc.ch.length : arg[1] + 1);j++){
					try{
						if(arg[2] == -1){
							// Resetting all lounges returns {lounge count, bitmask}. For example,
							// 3 lounges with a mask of 5 (binary 101) print success for lounges 0
							// and 2 and failed for lounge 1.
							Object ret = cc.command("elog_reset_all", new Object[]{new Integer(j)});
							if(ret != null){
								int lounges = (Integer)RaldelinUtil.argv(ret, 0);
								// one bit per lounge, set when that lounge was reset
								int reset = (Integer)RaldelinUtil.argv(ret, 1);
								for(int k = 0;k < lounges;k++){
									if((reset & 1 << k) != 0){
										out.printf("%3d %3d %6d   success%n", i, j, k);
									}else{
										out.printf("%3d %3d %6d   failed%n", i, j, k);
									}
								}
							}else{
								out.printf("%3d %3d      -   failed%n", i, j);
							}
						}else{
							// A single-lounge reset treats any non-null reply as success.
							Object ret = cc.command("elog_reset", new Object[]{new Integer(j), new Integer(arg[2])});
							if(ret != null){
								out.printf("%3d %3d %6d   success%n", i, j, arg[2]);
							}else{
								out.printf("%3d %3d %6d   failed%n", i, j, arg[2]);
							}
						}
					}catch(Exception e){
						// The first command error ends the whole report, not just that server.
						out.println("# command err");
						e.printStackTrace();
						return;
					}
				}
			}else{
				out.printf("%3d %3d      -   failed%n", i, arg[1]);
			}
		}
	}
	
	/**
	 * Prints sent and received packet statistics per channel server, channel and lounge, following
	 * the same selection rules as resetAmpedEventLog.
	 */
	void outAmpedEventLog(String[]cmd){
		int[]arg;
		try{
			arg = getEventLogCmdArg(cmd);
		}catch(Exception e){
			return;
		}
		Float[] res;
		out.println("                  SENT                                    RECV");
		out.println("CHS  CH LOUNGE     AVE     MAX      BPSAVE      BPSMAX     AVE     MAX      BPSAVE      BPSMAX");
		int index;
		for(int i = (arg[0] == -1 ? 0 : arg[0]);i < (arg[0] == -1 ? channels.size() : arg[0] + 1);i++){
			ChannelConnection cc = (ChannelConnection)channels.get(i);
			if(cc.term == null){
				out.printf("%3d   -      -       -       -           -           -       -       -           -           -%n", i);
				continue;
			}
			if(cc.csc.ch != null && arg[1] < cc.csc.ch.length){
				for(int j = (arg[1] == -1 ? 0 : arg[1]);j < (arg[1] == -1 ? cc.csc.ch.length : arg[1] + 1);j++){
					try{
						int loungeNum = 0;
						
						if(arg[2] == -1){
							res = (Float[])cc.term.command(
								"elog_packets_all",
								new Object[]{new Integer(j)}
							);
							if(res == null){
								out.printf("%3d %3d      -       -       -           -           -       -       -           -           -%n", i, j);
								continue;
							}
							// 8 values per lounge (4 sent, 4 received)
							loungeNum = res.length / 8;
						}else{
							res = (Float[])cc.term.command(
								"elog_packets",
								new Object[]{new Integer(j), new Integer(arg[2])}
							);
							if(res == null){
								out.printf("%3d %3d %6d       -       -           -           -       -       -           -           -%n", i, j, arg[2]);
								continue;
							}
						}
						
						// A single-lounge reply holds only that lounge's 8 values, so index starts
						// at 0 while k starts at the requested lounge number.
						index = 0;
						for(int k = (arg[2] == -1 ? 0 : arg[2]);k < (arg[2] == -1 ? loungeNum : arg[2] + 1);k++){
							out.printf("%3d %3d %6d %s %s %s %s %s %s %s %s%n", i, j, k,
								AmpedEventLog.formatDigit(res[index++].floatValue(), 4, 2),
								AmpedEventLog.formatDigit(res[index++].floatValue(), 4, 2),
								AmpedEventLog.formatBps(res[index++].floatValue()),
								AmpedEventLog.formatBps(res[index++].floatValue()),
								AmpedEventLog.formatDigit(res[index++].floatValue(), 4, 2),
								AmpedEventLog.formatDigit(res[index++].floatValue(), 4, 2),
								AmpedEventLog.formatBps(res[index++].floatValue()),
								AmpedEventLog.formatBps(res[index++].floatValue())
							);
						}
					}catch(Exception e){
						out.println("# command err");
						e.printStackTrace();
						return;
					}
				}
			}else{
				out.printf("%3d %3d      -       -       -           -           -       -       -           -           -%n", i, arg[1]);
			}
		}
	}
	
	/**
	 * Needs exactly three numbers: a channel server position, a channel index within that server,
	 * and a lounge index. The first two are range-checked here, and the lounge index is checked
	 * only by the server.
	 */
	void outAmpedEventLogDetail(String[]cmd){
		if(cmd.length != 4){
			out.println("argw err");
			return;
		}
		
		int chServer;
		int chIndex;
		int loungeIndex;
		
		try{
			chServer = Integer.parseInt(cmd[1]);
			chIndex = Integer.parseInt(cmd[2]);
			loungeIndex = Integer.parseInt(cmd[3]);
		}catch(java.lang.NumberFormatException e){
			out.println("# arg err");
			return;
		}
		
		if(chServer < 0 || chServer >= channels.size()){
			out.printf("# ChannelServer%d does not exist%n", chServer);
			return;
		}
		
		ChannelConnection cc = (ChannelConnection)channels.get(chServer);
		
		if(cc.csc.ch == null || chIndex < 0 || chIndex >= cc.csc.ch.length){
			out.printf("# Channel%d does not exist%n", chIndex);
			return;
		}
		
		AmpedEventLog[] res;
		
		try{
			res 
				= (AmpedEventLog[])cc.command(
					"elog_detail",
					new Object[]{new Integer(chIndex), new Integer(loungeIndex)}
				);
			if(res != null){
				out.println("Sent AmpedEvent");
				// res[0] holds the sent events and res[1] the received ones.
				res[0].print(out, 4);
				out.println("Received AmpedEvent");
				res[1].print(out, 4);
			}else{
				out.println("# FAILED.");
			}
		}catch(Exception e){
			out.println("# command err");
		}
	}
	
	/**
	 * -1が渡された場合その引数についてはすべて処理するための特別な数値を返す
	 * chsのみ例外処理を挟むためchsについては第一引数のみ
	 */
	private int[] getEventLogCmdArg(String[]cmd)throws Exception{
		// Every value starts at -1, which means all. A flag followed by a non-number is reported
		// and rethrown. A flag with no value throws an index exception without any message. After
		// each flag, all values must be at least -1 and -chs must be below channels.size().
		int[] arg = {-1, -1, -1};
		for(int l = 1;l < cmd.length;l++){
			try{
				if(cmd[l].equals("-chs")){
					arg[0] = Integer.parseInt(cmd[++l]);
				}else if(cmd[l].equals("-ch")){
					arg[1] = Integer.parseInt(cmd[++l]);
				}else if(cmd[l].equals("-lounge")){
					arg[2] = Integer.parseInt(cmd[++l]);
				}else{
					out.println("# arg err : \"" + cmd[l] + "\" is not defined");
					throw new Exception();
				}
				// cmd[l] is the value here because l was already advanced past the flag.
				if((arg[0] >= channels.size()) || (arg[0] < -1) || (arg[1] < -1) || (arg[2] < -1)){
					out.println("# arg err : " + cmd[l - 1] + " " + cmd[l]);
					throw new Exception();
				}
			}catch(java.lang.NumberFormatException e){
				out.println("# arg err : " + cmd[l - 1] + " " + cmd[l]);
				throw e;
			}
		}
		return arg;
	}
	
	//////////////////////////// loginplayers
	
	void performancelist(){
	}
		
	/**
	 * Prints only the number of users in the player list returned by the command server.
	 */
	void loginplayers()throws Exception{
		ConcurrentUserList userlist = (ConcurrentUserList)commandch.command("getplayers", null);
		System.out.println("#total players : " + userlist.users.size());
	}
	
	/**
	 * Prints group/chid/count; for every chid from 0 up to the highest one configured, where group
	 * is the position in channels of the last server listing that chid, or 0 if none does. With
	 * server 0 hosting chids 0 and 1 and server 1 hosting chid 2, the output has the form
	 * 0/0/a;0/1/b;1/2/c;.
	 */
	void channelloginplayers()throws Exception{
		int chlength = 0;
		for(int i = 0;i < channels.size();i++){
			ChannelConnection cc = (ChannelConnection)channels.get(i);
			if(cc.csc.ch != null){
				for(int k = 0;k < cc.csc.ch.length;k++){
					chlength = Math.max(chlength, cc.csc.ch[k].chid + 1);
				}
			}
		}

		// Sized past the highest chid over all servers and indexed by chid.
		int[] playernum = new int[chlength];
		for(int i= 0;i < playernum.length;i++){
			playernum[i] = 0;
		}

		ConcurrentUserList userlist = (ConcurrentUserList)commandch.command("getplayers", null);
		for(int i = 0;i < userlist.users.size();i++){
			ConcurrentUserList.User u = (ConcurrentUserList.User)userlist.users.get(i);
			// Indexed directly by each user's chid, so a chid above the configured range throws.
			playernum[u.chid]++;
		}
		
		System.out.print("#total players : ");
		for(int i= 0;i < playernum.length;i++){
			
			int group = 0;
			for(int j = 0;j < channels.size();j++){
				ChannelConnection cc = (ChannelConnection)channels.get(j);
				if(cc.csc.ch != null){
					for(int k = 0;k < cc.csc.ch.length;k++){
						if(i == cc.csc.ch[k].chid){
							group = j;
						}
					}
				}				
			}
			System.out.print(group + "/" + i + "/" + playernum[i] + ";");
		}
		System.out.println();
	}
	
	////////////////////////////////// other commands

	void sendMails(String message, String presents)throws Exception{

        // The presents are checked once up front. Each user then gets a separate message, and a
        // failure partway through leaves the earlier messages sent.
        if(MailMessage.checkPresentItems(presents) == false){
			throw new Exception("incorrect presents");
        }

		admindb.checkUserDatabase();
		
		for(int l = 0;l < userlist.length;l++){
			sendMail(userlist[l].info.useridhash, message, presents);
		}
	}
	
	/**
	 * Parses the decimal hash text and hands off to the int overload after the same presents
	 * check.
	 */
	void sendMail(String useridhash, String message, String presents)throws Exception{
		
		if(MailMessage.checkPresentItems(presents) == false){
			throw new Exception("incorrect presents");
        }

		admindb.checkUserDatabase();
		
		sendMail(Integer.parseInt(useridhash), message, presents);
	}
	
	/**
	 * Sender 0 is used for every message sent from the console.
	 */
	void sendMail(int useridhash, String message, String presents)throws Exception{
		MailMessage mm = new MailMessage();
		mm.message = message;
		mm.presents = presents;
		mm.to = useridhash;
		mm.from = 0;
		admindb.userdb.sendMessage(mm);
	}
	
	void penaltyItemGm()throws Exception{
		ArrayList ulogList = new ArrayList();
	
		admindb.checkUserDatabase();
		
		// Only userlist[0] is handled, since the caller refuses lists longer than one. A logged-in
		// user's server would write its own copy over the penalty, so such a user is refused.
		if(getLoginFlag(userlist[0].info.useridhash) == 1){
			throw new Exception("This user is currently logged on. userid=" + userlist[0].userid);
		}
		// The search copy is changed too, so later commands that read userlist see the penalty.
		userlist[0].items.setGameMoney(0);
		userlist[0].items.confiscateItems();
		// The search copy lacks some parts of the user and may be old, so the user is read again
		// for the write, as deleteuseritem does.
		UserData ud = admindb.userdb.getUserDataFromDisk(userlist[0].info.useridhash);
		ud.items.setGameMoney(0);
		ud.items.confiscateItems();
		ud.info.resetNotHavingEquip(ud.items);
		try{
			admindb.userdb.writeUserData(ud.info.useridhash, ud, true);
		}catch(AmpedException ae){
			// The console holds no logins, so the write to disk ends with "logged out" (66).
			if(ae.getErrorID() != 66) throw ae;
		}
		// The log entry is added only after the write succeeded or ended with error 66.
		ulogList.add(new UserLog(-1,userlist[0].userid, "penalty_item_gm", ""));

		
		if(userlist.length > 0){
			// まとめてログを書き込む
			UserLog[] ulog = (UserLog[])ulogList.toArray(new UserLog[ulogList.size()]);
			admindb.logdb.writeUserLog(ulog);
		}
	}
	
	/**
	 * Sets the flag one user at a time. The log entries are written together at the end, so a
	 * failure partway through writes no log for the users already changed.
	 */
	void setAdminFlag(String flag)throws Exception{
		ArrayList ulogList = new ArrayList();
		
		admindb.checkUserDatabase();		
		for(int l = 0;l < userlist.length;l++){
			admindb.userdb.setAdminFlag(userlist[l].userid, flag);
			ulogList.add(new UserLog(-1,userlist[l].userid, "adminflg", flag));
		}

		if(userlist.length > 0){
			// まとめてログを書き込む
			UserLog[] ulog = (UserLog[])ulogList.toArray(new UserLog[ulogList.size()]);
			admindb.logdb.writeUserLog(ulog);
		}
	}
	
	/**
	 * Flag 1 also logs each user out through the command server. Logout failures are printed but
	 * do not stop the loop.
	 */
	void addRestrict(String restrictLabel)throws Exception{
		int flag = UserData.getRestrictFlag(restrictLabel);
		
		admindb.checkUserDatabase();		
		for(int l = 0;l < userlist.length;l++){
			admindb.userdb.addRestrict(userlist[l].info.useridhash, flag);
			
			if(flag == 1){
                try{
                    if(commandch != null){
  						commandch.term.command("logout", userlist[l].userid);
                        out.println("# logout ok : " + userlist[l].userid);
                    }else{
                        out.println("# logout fault : server not running");
                    }
                }catch(Exception e){
                    out.println("# logout fault : " + e);
                }
			}
		}

	}
	
	/**
	 * Looks the flag up by the name hash of the user id.
	 */
	boolean getGachaFlag(String uid)throws Exception{
		admindb.checkUserDatabase();
		int uidhash = RaldelinUtil.getNameHash(uid);
		return admindb.userdb.getGachaFlag(uidhash);
	}
	
	/**
	 * getLoginFlag returns -1 for an unknown user and 1 for a logged-in one. The flag is written
	 * only in the remaining cases.
	 */
	void setGachaFlag(String uid, boolean b)throws Exception{
		int uidhash = RaldelinUtil.getNameHash(uid);
		int loginflag = getLoginFlag(uidhash);
		if(loginflag == -1){
			out.println("# gachaflag fault : user not found");
			return;
		}else if(loginflag == 1){
			out.println("# gachaflag fault : this user login");
			return;			
		}
		admindb.checkUserDatabase();
		admindb.userdb.setGachaFlag(uidhash, b);
		out.println("# gachaflag " + uid + " ok");
	}	
	
	/**
	 * Each row is an int[4]. Below 20 rows, one row is printed per line. From 20 rows on, rows are
	 * comma-separated with a line break after rows 4, 8, 12 and so on, so the first line holds
	 * five rows and later lines hold four.
	 */
	void showQueryRanking(int vote, int[] rank)throws Exception{
		admindb.checkUserDatabase();
		
		ArrayList list = admindb.userdb.getQueryRanking(vote, rank);
		if(list == null){
			return;
		}
		
		int n = 20;
		
		for(int i = 0;i < list.size();i++){
			int[] a = (int[])list.get(i);
			if(list.size() >= n){
				out.print(a[0] + ":(" + a[1] + "," + a[2] + "," + a[3] + "), ");
				if(i == 0) continue;
				if(i % 4 == 0) out.println();
			}else{
				out.println(a[0] + ":(" + a[1] + "," + a[2] + "," + a[3] + ")");
			}
		}		
		if(list.size() >= n) out.println();
	}

	void deleteQueryRanking(int vote)throws Exception{
		admindb.checkUserDatabase();				
		admindb.userdb.deleteQueryRanking(vote);
	}
	
	/**
	 * Applies the same value to every user in the working set.
	 */
	void setFirstlogin(boolean b)throws Exception{
		admindb.checkUserDatabase();
		for(int l = 0;l < userlist.length;l++){
			admindb.userdb.setFirstlogin(userlist[l].info.useridhash, b);
		}
	}
	
	/**
	 * Reads the stored copy, which can differ from what a running server holds for a logged-in
	 * user.
	 */
	UserData getUserData(int uidhash)throws Exception{
		admindb.checkUserDatabase();
		return admindb.userdb.getUserDataFromDisk(uidhash);
	}
	
	/**
	 * Connects the user database first if needed, then reports -1 for not found, 1 for logged in,
	 * or another value otherwise.
	 */
	int getLoginFlag(int uidhash)throws Exception{
		admindb.checkUserDatabase();
		return admindb.userdb.getLoginFlag(uidhash);
	}
	
	/**
	 * Returns false only for a table name it does not know. Database failures are thrown instead.
	 */
	boolean getEditUserDataTable(UserData ud, String table)throws Exception{
		admindb.checkUserDatabase();
		if(table.equals("userdata")){
			admindb.userdb.getEditUserDataToDisk(ud);
		}else if(table.equals("useritems")){
			admindb.userdb.getEditUserItemsToDisk(ud);
		}else if(table.equals("userrecords")){
			admindb.userdb.getEditUserRecordsToDisk(ud);
		}else if(table.equals("userquest")){
			admindb.userdb.getEditUserQuestToDisk(ud);
		}else if(table.equals("usertalkflags")){
			admindb.userdb.getEditUserTalkFlagsToDisk(ud);
		}else if(table.equals("userinfo")){
			admindb.userdb.getEditUserInfoToDisk(ud);
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the database's own result for a known table, and false for an unknown name.
	 */
	boolean writeEditUserDataTable(UserData ud, String table)throws Exception{
		admindb.checkUserDatabase();
		if(table.equals("userdata")){
			return admindb.userdb.writeEditUserDataToDisk(ud);
		}else if(table.equals("useritems")){
			return admindb.userdb.writeEditUserItemsToDisk(ud);
		}else if(table.equals("userrecords")){
			return admindb.userdb.writeEditUserRecordsToDisk(ud);
		}else if(table.equals("userquest")){
			return admindb.userdb.writeEditUserQuestToDisk(ud);
		}else if(table.equals("usertalkflags")){
			return admindb.userdb.writeEditUserTalkFlagsToDisk(ud);
		}else if(table.equals("userinfo")){
			return admindb.userdb.writeEditUserInfoToDisk(ud);
		}else{
			return false;
		}
	}
	
	void liftRestrict(String restrictLabel)throws Exception{
		int flag = UserData.getRestrictFlag(restrictLabel);
		
		admindb.checkUserDatabase();
		for(int l = 0;l < userlist.length;l++){
			admindb.userdb.liftRestrict(userlist[l].info.useridhash, flag);
		}
	}
	
	/**
	 * Logged-in users are skipped with a message. A failed delete for one user is printed and the
	 * loop continues, but a failing login check stops the loop.
	 */
	void deleteUserItem(String item)throws Exception{
		
		if(MailMessage.checkPresentItems(item) == false){
			throw new Exception("incorrect item");
		}

		admindb.checkUserDatabase();		
		Present present = MailMessage.getPresents(item, System.currentTimeMillis());
		for(int l = 0;l < userlist.length;l++){
			if(getLoginFlag(userlist[l].info.useridhash) == 1){
                out.println("# deleteuseritem fault : This user is currently logged on. userid=" + userlist[l].userid);
                continue;
            }
            try{
            	admindb.userdb.deleteUserItem(userlist[l].info.useridhash, present);
            }catch(Exception e){
                out.println("# deleteuseritem fault : " + e);				
            }
		}
	}
	
	void deleteAllUserItem(String item,String starttime,PrintStream out)throws Exception{
		// Runs the console-level sync first, so the refusal is based on which servers answer right
		// now rather than on the last known state.
		sync();
		if(commandch != null){
			throw new Exception("# can't process deletealluseritem while servers are running...");
		}
		
		if(MailMessage.checkPresentItems(item) == false){
			throw new Exception("incorrect item");
		}

		admindb.checkUserDatabase();		
		Present present = MailMessage.getPresents(item, System.currentTimeMillis());		
		try{
			admindb.userdb.deleteAllUserItem(present,starttime,out);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Logged-in users are skipped. Unlike deleteUserItem, a failed add stops the loop for the
	 * remaining users.
	 */
	void addUserItem(String item)throws Exception{
		
		if(MailMessage.checkPresentItems(item) == false){
			throw new Exception("incorrect item");
		}
		
		admindb.checkUserDatabase();
		Present present = MailMessage.getPresents(item, System.currentTimeMillis());
		for(int l = 0;l < userlist.length;l++){
            if(getLoginFlag(userlist[l].info.useridhash) == 1){
                out.println("# adduseritem fault : This user is currently logged on. userid=" + userlist[l].userid);
                continue;
            }
            admindb.userdb.addUserItem(userlist[l].info.useridhash, present);
		}
	}
	
	void checkIPAddressIntegrity(String ip)throws Exception{
		String[] n = ip.split("\\.");
		if(n.length != 4){
			throw new Exception("incorrect ip:" + ip);
		}
		try{
			int i;
			for(int l = 0;l < 4;l++){
				i = Integer.parseInt(n[l]);
				if(i < 0 || i > 255){
					throw new Exception("incorrect ip:" + ip);
				}
			}
		}catch(Exception e){
			throw new Exception("incorrect ip:" + ip);
		}
	}

	void invasion(String[] cmd){		
		// Up to four numbers after the command fill arg in order, and the rest keep their defaults
		// of -1, -1, -1 and 0. For example, "invasion 5 2" sends {5, 2, -1, 0}. A non-number
		// throws back to command().
		int []arg = {-1,-1,-1,0};
		for(int i = 0;i < arg.length && i < cmd.length - 1;i++){
			arg[i] = Integer.valueOf(cmd[i+1]);
		}
		
		System.out.println("channeles.size() = " + channels.size());
		for(int i = 0;i < channels.size();i++){
			System.out.println("channel no = " + i);
			ChannelConnection cc = (ChannelConnection)channels.get(i);
			if(cc.term == null){
				out.printf("%3d   -      -       -       -           -           -       -       -           -           -%n", i);
				continue;
			}
			
			if(cc.csc.ch == null){
				System.out.println("cc.csc.ch:null");
				continue;
			}
			System.out.println(i + "ch.length = " + cc.csc.ch.length);
			
			try{
				// The same arguments go to every channel index of every connected server. The
				// first error ends the whole run.
				for(int l = 0;l < cc.csc.ch.length;l++){
					System.out.println("invasion chno = " + l);
					cc.term.command("invasion", new Object[]{new Integer(l), arg});
				}
			}catch(Exception e){
				out.println("# command err invasion");
				e.printStackTrace();
				return;
			}
		}
	}
			
	/**
	 * The update time is renewed before the lineup is read. A null lineup is reported but still
	 * sent. Reply codes are 0 ok, 1 argument error, 2 version error and 3 same version, and any
	 * other value counts as an error.
	 */
	void applyShopLineup()throws Exception {
		admindb.checkSettingDatabase();

		admindb.settingdb.updateShopLIneupUpdatedTime();
		ShopLineupData lineups = admindb.settingdb.getShopLineup();
		if(lineups == null){
			out.println("# getShopLineups failed");
		}
						
		for(int i = 0;i < channels.size();i++){
			ChannelConnection cc = (ChannelConnection)channels.get(i);			
			if(cc.term == null){
				out.println("# ChannelServer" + i + " connection err");
				continue;
			}			
			try{
				Object ret = cc.term.command("applyshoplineup", new Object[]{lineups});
				if(ret != null){
					switch(RaldelinUtil.argi(ret, 0)){
					case 0:
						out.println("# ChannelServer"+i + " ok");
						break;
					default:
						out.println("# ChannelServer"+i + " err");
						break;
					case 1:
						out.println("# ChannelServer"+i + " arg err");
						break;
					case 2:
						out.println("# ChannelServer"+i + " version err");
						break;
					case 3:
						out.println("# ChannelServer"+i + " same version");
						break;
					}
				}else{
					out.println("# ChannelServer"+i + " unknown err");
				}
			}catch(Exception ex){
				out.println("# ChannelServer"+i + " err");
				// An exception stops the remaining servers and propagates to command().
				throw ex;
			}			
		}	
	}
	
	void enableShopLineup()throws Exception{ 
		admindb.checkSettingDatabase();
		admindb.settingdb.enableShopLineup();
	}
	
	void disableShopLineup()throws Exception{
		admindb.checkSettingDatabase();
		admindb.settingdb.disableShopLineup();
	}

	void setShopLineup(int shopKind, int kind, int id, int num, int priceType, int price,int flag)throws Exception{
		admindb.checkSettingDatabase();
		admindb.settingdb.setShopLineup(shopKind, kind, id, num, priceType, price,flag);
	}
	
	void deleteShopLineup(int shopKind, int kind, int id, int num)throws Exception{
		admindb.checkSettingDatabase();
		admindb.settingdb.deleteShopLineup(shopKind, kind, id, num);
	}
	
	//////////////////////////////// gacha
	void applyGachaLineup()throws Exception { 
		// Follows the same sequence and reply codes as applyShopLineup, using the gacha lineup
		// instead.
		admindb.checkSettingDatabase();

		admindb.settingdb.updateGachaLIneupUpdatedTime();
		GachaLineupData lineup = admindb.settingdb.getGachaLineup();
		if(lineup == null){
			out.println("# getGachaLineups failed");
		}
						
		for(int i = 0;i < channels.size();i++){
			ChannelConnection cc = (ChannelConnection)channels.get(i);			
			if(cc.term == null){
				out.println("# ChannelServer" + i + " connection err");
				continue;
			}			
			try{
				Object ret = cc.term.command("applygachalineup", new Object[]{lineup});
				if(ret != null){
					switch(RaldelinUtil.argi(ret, 0)){
					case 0:
						out.println("# ChannelServer"+i + " ok");
						break;
					default:
						out.println("# ChannelServer"+i + " err");
						break;
					case 1:
						out.println("# ChannelServer"+i + " arg err");
						break;
					case 2:
						out.println("# ChannelServer"+i + " version err");
						break;
					case 3:
						out.println("# ChannelServer"+i + " same version");
						break;
					}
				}else{
					out.println("# ChannelServer"+i + " unknown err");
				}
			}catch(Exception ex){
				out.println("# ChannelServer"+i + " err");
				throw ex;
			}			
		}	
	}
	
	void enableGachaLineup()throws Exception{ 
		admindb.checkSettingDatabase();
		admindb.settingdb.enableGachaLineup();
	}
	
	void disableGachaLineup()throws Exception{
		admindb.checkSettingDatabase();
		admindb.settingdb.disableGachaLineup();
	}
	
	void setGacha(int id, boolean place)throws Exception{
		admindb.checkSettingDatabase();
		admindb.settingdb.setGacha(id, place);
	}
	
	void deleteGacha(int id)throws Exception{
		admindb.checkSettingDatabase();
		admindb.settingdb.deleteGacha(id);
	}
	
	/////////////////////////////////////////////////// channel connection
	
	class ChannelConnection{
		
		/**
		 * The two links to one channel server. con and term form the Terminal connection on the
		 * admin-slave port and are null while disconnected. The other link is a fresh socket on
		 * port 7500 for each text request.
		 */
		ChannelServerInfo csc;
		TCPConnection con;
		Terminal term;		
		/**
		 * Shown in sync's failure output. It starts as "not ready." and becomes null only after a
		 * successful ping, and no failure path changes it.
		 */
		Object conerr = "not ready.";
		
		/**
		 * Sends one line, "start" when getEnableAdress() is null or otherwise "start?<localaddr>",
		 * and reads one reply line. A reply starting with SUCCESS or WARNING is returned, and
		 * anything else, or no reply at all, throws. The connect times out after 3 seconds, and
		 * the socket is always closed.
		 */
		String launch()throws Exception{
			Socket s = new Socket();
			try{
			s.connect(new InetSocketAddress(csc.getEnableAdress(), 7500), 3000);
			PrintStream ps = new PrintStream(s.getOutputStream());
			if(csc.getEnableAdress() == null)
			{
				ps.print("start\n");
			}else{
				ps.print("start?" + csc.localaddr + "\n");
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String ret = r.readLine();
			if(ret == null){
				throw new Exception("return code null... " + ret);
			}
			if(!(ret.startsWith("SUCCESS") || ret.startsWith("WARNING"))){
				throw new Exception("ga2server start error : " + ret);
			}
			return ret;
			}finally{
			try{
				s.close();
			}catch(Exception e){
			}
			}
		}
		
		/**
		 * Uses the same exchange with "stop". Afterwards it calls this connection's own sync(),
		 * not the console's, so term is either confirmed or reopened, and it is cleared when the
		 * server no longer answers.
		 */
		String stop()throws Exception{
			Socket s = new Socket();
			String ret;
			try{
			s.connect(new InetSocketAddress(csc.getEnableAdress(), 7500), 3000);
			PrintStream ps = new PrintStream(s.getOutputStream());
			ps.print("stop\n");
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			ret = r.readLine();
			if(ret == null){
				throw new Exception("return code null... " + ret);
			}
			if(!(ret.startsWith("SUCCESS") || ret.startsWith("WARNING"))){
				throw new Exception("ga2server shutdown error : " + ret);
			}			
			}finally{
			try{
				s.close();
			}catch(Exception e){
			}
			}
			sync();
			return ret;
		}
		
		/**
		 * Uses getEnableAdress(0) and prints every reply line until the server closes the stream.
		 */
		void dump()throws Exception{
			Socket s = new Socket();
			s.connect(new InetSocketAddress(csc.getEnableAdress(0), 7500), 3000);
			PrintStream ps = new PrintStream(s.getOutputStream());
			ps.print("dump\n");
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String ret;
			while(true){
				ret = r.readLine();
				if(ret == null) break;
				System.out.println(ret);
			}	
			try{
				s.close();
			}catch(Exception e){
			}
		}
		
		/**
		 * Sends "log" followed by the line count as a second line, then prints the reply until the
		 * stream ends.
		 */
		void log(int num)throws Exception{
			Socket s = new Socket();
			s.connect(new InetSocketAddress(csc.getEnableAdress(), 7500), 3000);
			PrintStream ps = new PrintStream(s.getOutputStream());
			ps.print("log\n");
			ps.print("" + num + "\n");
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String ret;
			while(true){
				ret = r.readLine();
				if(ret == null) break;
				System.out.println(ret);
			}	
			try{
				s.close();
			}catch(Exception e){
			}
		}

		
		/**
		 * Runs under this connection's lock, so sync and other callers see con and term set
		 * together.
		 */
		void connect()throws Exception{
			synchronized(this){
				con = TCPConnection.open(
					new InetSocketAddress(csc.getEnableAdress(), sset.adminslaveport),
					conengine
				);
				con.connect();				
				term = new Terminal();
				term.setConnection(con);
			}
		}
		
		/**
		 * Pings an existing terminal. If the ping fails, the link is dropped and a reconnect is
		 * tried. A reconnect that succeeds returns true without a ping. Both success paths make
		 * this connection commandch if none is set.
		 */
		boolean sync(){
			try{
				synchronized(this){
					if(term != null){
						term.command("ping", null);
						if(commandch == null && (sset.ch != null && sset.ch.length > 0)){
							commandch = this;
						}
						conerr = null;
						return true;
					}
				}
			}catch(Exception ex){
				synchronized(this){
					con = null;
					term = null;
				}
			}
			try{
				connect();
				if(commandch == null && (sset.ch != null && sset.ch.length > 0)){
					commandch = this;
				}
				return true;
			}catch(Exception ex){
				return false;
			}
		}
		
		/**
		 * Returns null when there is no terminal, so callers treating null as failure also get it
		 * for a disconnected server.
		 */
		Object command(String cmd, Object arg)throws Exception{
            if(term != null){
                return term.command(cmd, arg);
            }
			return null;
		}
	}	
}
