/*
 * Shows a room's comments one page at a time, with lists of visitors and of the owner's friends,
 * and lets permitted players post new comments. setStageConnector must be called first: it reads
 * the room data, sets the page count, decides whether writing is allowed, and starts a
 * CommentLoadingThread with page 0 already requested. Page selection and comment add or remove
 * notices go through setPage, which stores the wanted page and wakes the thread. The thread asks
 * the server for any missing comments, fills the Comment slots under PAINT_LOCK, then looks up
 * each author's user info. closing and removed interrupt and join that thread.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ChatFilter;
import ga2.data.MyRoomData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.PageSelect2;
import ga2.laf.amped2.PlayerNameList;
import ga2.laf.amped2.PlayerProfile;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.MatchingEvent;

import java.util.ArrayList;
import java.util.Calendar;

import raldelin.geom.KMath;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;
import raldelin.util.ServerTime;

public class MyRoomCommentsPanel extends Container implements StageMenuHandler.Menu{
	StageConnector	con;
	MyRoomData		data;
	UserData		ud;
	int				plv;
	
	public MyRoomCommentsPanel(){
		KWTStruct	struct=LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_myroomcomments2.kwt");
		setStruct(struct);
		bnd.set(struct.bnd);
		
		visitors=(PlayerNameList)Container.findNamedComponent("visitors", this);
		visitors.addActionListener(this);
		friends=(PlayerNameList)Container.findNamedComponent("friends", this);
		friends.addActionListener(this);
		
		ArrayList<Comment>	list=new ArrayList<Comment>();
		// Slots named c0 to c9 are looked up and any missing name is skipped, so the page size is
		// comments.length, not always 10.
		for(int l=0;l<10;l++){
			Container cnt=(Container)findNamedComponent("c"+l, this);
			if(cnt!=null){
				Comment	cm=new Comment();
				cm.setContainer(cnt);
				list.add(cm);
			}
		}
		comments=list.toArray(new Comment[list.size()]);

		page=(PageSelect2)Container.findNamedComponent("page", this);
		page.addActionListener(this);
		
		commentinput=(TextInput)findNamedComponent("commentinput", this);
		commentinput.setMaxLen(100);
		writecomment=(Container)findNamedComponent("writecomment", this);
		writecomment.addActionListener(this);
	}
	
	int currentpage=0;

	PlayerNameList	visitors;
	PlayerNameList	friends;

	PageSelect2		page;
	
	Comment[]		comments;		// コメントを表示するコンテインァ.
	
	TextInput	commentinput;
	Container	writecomment;

	public void setStageConnector(StageConnector c){
		con=c;
		data=(MyRoomData)c.getStage().getStageDataSource();
		// Ceiling division: 23 comments over 10 slots gives (23+9)/10 = 3 pages, and zero comments
		// still gives one page.
		page.setPageNum(Math.max(1, (data.commentnum+comments.length-1)/comments.length));
		plv=data.getPlayerLevel(c.getUserData().info.useridhash);
		// Writing needs the player's level in this room to reach the room's commentlv, and the
		// 0x200 bit of the user's restrict flags to be clear.
		boolean	cr=plv>=data.setting.commentlv;
		if((c.getUserData().restrict&0x200)!=0)cr=false;
		if(!cr){
			commentinput.setEnabled(false);
			writecomment.setEnabled(false);
		}
		else{
			findNamedFigure("commentclosed", this).setVisible(false);
		}
		
		// Set before the thread starts, so it loads the first page without waiting for a setPage
		// call.
		loadingpage=0;
		thread=new CommentLoadingThread();
		thread.start();
	}
	
	public void showing(){
	}
	
	volatile CommentLoadingThread	thread;

	/**
	 * Unlike removed, this passes an InterruptedException from join on to the caller.
	 */
	public void closing() throws Exception{
		if(thread!=null){
			thread.interrupt();
			thread.join();
			thread=null;
		}
	}
	
	protected void removed(){
		if(thread!=null){
			thread.interrupt();
			try{thread.join();}catch(InterruptedException exc){}
			thread=null;
		}
		super.removed();
	}

	/**
	 * A negative value means no page is requested; the loading thread waits while it stays below
	 * zero.
	 */
	int	loadingpage=-1;
	
	/**
	 * Synchronizes on the panel, the same monitor the loader waits on, so notifyAll wakes it;
	 * several quick calls leave only the last page requested.
	 */
	synchronized void setPage(int p){
		loadingpage=p;
		notifyAll();
	}

	public void commentAdded(MyRoomData.Comment c){
		// The comment count has changed, so the page count is worked out again and the current
		// page is reloaded.
		page.setPageNum(Math.max(1, (data.commentnum+comments.length-1)/comments.length));
		page.setCurrentPage(currentpage);
		setPage(currentpage);
	}
	
	public void commentRemoved(int i){
		setPage(currentpage);
	}

	public void actionPerformed(ActionEvent e){
		Object	src=e.getSource();
		if(src==writecomment){
			// For Korean, pending input-method text is committed first so getText includes it.
			if(GameSetting.getSetting().isLanguage("kr"))commentinput.decideImText();
			if(commentinput.getText().length()>0){
				playSound(1029);
				writecomment.performMethod("blink");
				String answer=AmpedPopupWindow.confiemPopup("$myroom.confirm.comment", getKWTManager());
				// Only a "yes" answer sends the text, passed through ChatFilter.throughFilter, and
				// clears the input.
				if("yes".equals(answer)){
					con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),60,ChatFilter.throughFilter(commentinput.getText())));
					commentinput.setText("");
				}
			}
		}
		else if(src==visitors || src==friends){
			UserInfo	ui=((PlayerNameList)src).getSelectedUserInfo();
			// Modifier bit 0x40 opens the player menu at the mouse position; bit 0x80 opens the
			// player profile instead.
			if((e.getModifiers()&0x40)!=0){
				Vector2D	v=getKWTManager().getMousePosition(null,new Vector2D());
				int	mode=6;
				con.getTopPanel().showPlayerMenu((int)v.x, (int)v.y, ui, mode);
			}				
			else if((e.getModifiers()&0x80)!=0){
				PlayerProfile.showPlayerProfile(ui, getKWTManager());
			}
		}
		else if(src==page){
			int	p=page.getCurrentPage();
			setPage(p);
		}

	}
	
	class Comment extends MouseAdaptor{
		Container	cnt;
		KGLCanvas	kglcanvas;
		TextFigure	name;
		TextFigure	time;
		TextFigure	comment;
		
		MyRoomData.Comment	cmt;
		UserInfo			ui;
		
		void setContainer(Container c){
			cnt=c;
			kglcanvas=(KGLCanvas)findNamedComponent("face", cnt);
			name=(TextFigure)findNamedFigure("name", cnt);
			time=(TextFigure)findNamedFigure("time", cnt);
			comment=(TextFigure)findNamedFigure("comment", cnt);
			cnt.addMouseListener(this);
		}
		
		void setComment(MyRoomData.Comment c){
			ui=null;
			// A null or the MyRoomData.EOF marker shows frame 2 and clears the cursor and texts;
			// with cmt null the hover and press handlers do nothing.
			if(c==null || c==MyRoomData.EOF){
				cmt=null;
				cnt.skipFrameTo(2);
				cnt.setCursor(null);
				comment.setText("");
				time.setText("");				
			}
			else{
				cmt=c;
				cnt.skipFrameTo(0);
				cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
				comment.setText(c.comment);
				Calendar	cal=ServerTime.getCalendarInstance();
				cal.setTimeInMillis(c.time);
				GameSetting	set=GameSetting.getSetting();
				// When no localized format exists, the time falls back to two-digit year/month/day
				// followed by an unpadded 24-hour hour and a two-digit minute.
				String	fm=set.getLocalTextOrNull("$myroom.forum.format");
				String s;
				if(fm==null){
					s=String.format("%ty/%<tm/%<td %<tk:%<tM", cal);
				}
				else{
					s=String.format(fm, cal);
				}
				time.setText(s);
			}
		}
		
		void setUserInfo(UserInfo _ui){
			ui=_ui;
			if(ui!=null){
				name.setText(ui.name);
				FacePreview	fp=new FacePreview(ui);
				kglcanvas.setKGL(fp);
			}
		}
		
		public void mouseEntered(MouseEvent e){
			// Frame 1 is shown while hovered and frame 0 otherwise; frame changes hold PAINT_LOCK,
			// as other display updates here do.
			synchronized(KWTManager.PAINT_LOCK){
				if(cmt!=null){
					cnt.skipFrameTo(1);
				}
			}
		}
		
		public void mouseExited(MouseEvent e){
			synchronized(KWTManager.PAINT_LOCK){
				if(cmt!=null){
					cnt.skipFrameTo(0);
				}
			}
		}
	
		public void mousePressed(MouseEvent e){
			if(cmt!=null){
				Vector2D	v=cnt.getKWTManager().getMousePosition(null, new Vector2D());
				// Menu mode 7 is offered when plv is at least 2, otherwise mode 6; if entry 17 is
				// chosen, event 73 is sent with the comment's index in data.comments.
				int pid=con.getTopPanel().showPlayerMenu((int)v.x, (int)v.y, ui, (plv>=2)?7:6);
				switch(pid){
					case 17:
						con.sendToServer(MatchingEvent.create_3(con.getPlayer().getID(),73,data.comments.indexOf(cmt)));
						break;
					}
			}
		}	
	}
	
	/**
	 * Only slots that currently show a comment count as controller targets.
	 */
	public boolean isControllerTarget(Component child){
		for(int i=0;i<comments.length;i++){
			if(comments[i].cnt==child && comments[i].cmt!=null)return true;
		}
		return false;
	}
	
	class CommentLoadingThread extends Thread{
		CommentLoadingThread(){
			lock=MyRoomCommentsPanel.this;
		}
		
		void updateVisitors(GetAmped2 amped){
			// Friends are shown only when the viewer's level reaches friendlv; the uid array then
			// holds visitor uids followed by friend uids, so a single table lookup serves both
			// lists.
			boolean	fr=data.getPlayerLevel(amped.getUserInfo().useridhash)>=data.setting.friendlv;
			int[]	fuid;
			if(fr){
				fuid=new int[data.visitors.size()+data.ownerfriends.getFriendsSize()];
				for(int l=0;l<data.visitors.size();l++)fuid[l]=((MyRoomData.Visitor)data.visitors.get(l)).uid;
				for(int l=0;l<data.ownerfriends.getFriendsSize();l++)fuid[data.visitors.size()+l]=data.ownerfriends.friendUIDAt(l);
				findNamedFigure("friendclosed", MyRoomCommentsPanel.this).setVisible(false);
			}
			else{
				fuid=new int[data.visitors.size()];
				for(int l=0;l<fuid.length;l++)fuid[l]=((MyRoomData.Visitor)data.visitors.get(l)).uid;
			}
			Inttable	table=amped.getUserInfoTable(fuid);
			synchronized(KWTManager.PAINT_LOCK){
				for(int l=0;l<data.visitors.size();l++){
					UserInfo	ui=(UserInfo)table.get(((MyRoomData.Visitor)data.visitors.get(l)).uid);
					if(ui!=null)visitors.addPlayer(ui);			
				}
				if(fr){
					// At most five friends are listed, taken as consecutive entries from an offset
					// chosen by KMath.rndi when the owner has more than five.
					int	size=data.ownerfriends.getFriendsSize()>5?5:data.ownerfriends.getFriendsSize();
					int	ofs=data.ownerfriends.getFriendsSize()<=5?0:KMath.rndi(data.ownerfriends.getFriendsSize()-4);
					for(int l=0;l<size;l++){
						UserInfo	ui=(UserInfo)table.get(data.ownerfriends.friendUIDAt(l+ofs));
						if(ui!=null)friends.addPlayer(ui);			
					}
				}
			}
		}
		
		public void run(){
			GetAmped2	amped=GetAmped2.getAmped2();
			try{
				if(amped!=null)updateVisitors(amped);
				for(;;){
					// 読み込むページの決定.
					int	p;
					synchronized(lock){
						// The request is taken and reset to -1 under the lock, so a setPage that
						// arrives during loading causes one more pass.
						while(loadingpage<0){
							lock.wait();
						}
						p=currentpage=loadingpage;
						loadingpage=-1;
					}
					
					// This local hides the field and holds the index of the page's first comment,
					// e.g. page 2 with 10 slots gives 20.
					int	loadingpage=p*comments.length;

					// コメントの読み込み依頼
					int[]	lack=data.getLackComments(loadingpage,comments.length);
					// When comments are missing, the slots are blanked, the missing ones are
					// requested, and the data is polled every 500 ms for up to five checks,
					// stopping early once hasLackComments returns true.
					if(lack!=null){
						synchronized(KWTManager.PAINT_LOCK){
							for(int l=0;l<comments.length;l++)comments[l].setComment(null);
						}
						con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(),65,lack));
						
						for(int time=2000;time>=0;time-=500){
							Thread.sleep(500);
							if(data.hasLackComments(loadingpage,comments.length))break;
						}
						// タイムアウトしたとしてもコンティニュー
					}
					
					// 本当に読み込み...
					MyRoomData.Comment[]	cmts=data.getComments(loadingpage,comments.length);
					int[]	cuid=new int[comments.length];
					// Empty slots get uid 0, so the user-info lookup gets one entry per slot.
					for(int l=0;l<cmts.length;l++)cuid[l]=cmts[l]==null?0:cmts[l].uid;
					// 情報を表示.
					synchronized(KWTManager.PAINT_LOCK){
						for(int l=0;l<comments.length;l++){
							comments[l].setComment(cmts[l]);
						}
					}
					
					// Interruption is checked between steps and ends run, which lets closing and
					// removed stop the thread while a page is loading.
					if(Thread.interrupted())throw new InterruptedException();
					if(amped!=null){
						// Names and faces are filled in after the comment text is already shown,
						// one slot at a time.
						Inttable	table=amped.getUserInfoTable(cuid);
						for(int l=0;l<comments.length;l++){
							if(Thread.interrupted())throw new InterruptedException();
							synchronized(KWTManager.PAINT_LOCK){
								comments[l].setUserInfo((UserInfo)table.get(cuid[l]));
							}
						}
					}
				}
			}
			catch(InterruptedException e){
				return;
			}
		}
		
		Object	lock;
	}
	
	public Component getCurrentControlComponent(int check){
		switch(check){
			// These two check codes are handled by the page selector; any other code falls through
			// to the container's default.
			case 4100:
			case 4101:
				return page;
			}
		return super.getCurrentControlComponent(check);
	}	
}
