/*
 * Shows a paged index of one bulletin board loaded through ga2.command, and lets the user open a
 * thread in a popup, post a new thread through a dialog, reply, and delete threads or comments
 * from the player menu. BBSPanel keeps the current page in data, pageidx and pagenum, which
 * setPage refills. IndexList builds one IndexItem row per index entry from a shared layout panel,
 * and user info for all rows is fetched in one batch only after the rows exist. NewThreadPanel
 * fills only its t field, which newThread reads once the dialog ends and then sends. ThreadPopup
 * treats the first comment as the thread body and the rest as a chat log. Changes to on-screen
 * components are mostly wrapped in KWTManager.PAINT_LOCK.
 */
package ga2.client.ui;

import ga2.client.BBSCache;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.BBSData;
import ga2.data.ChatFilter;
import ga2.data.GuildData;
import ga2.data.GuildSetting;
import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ChatLog;
import ga2.laf.amped2.PlayerProfile;
import ga2.setting.GameSetting;

import java.util.ArrayList;
import java.util.Calendar;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;
import raldelin.util.ServerTime;

public class BBSPanel extends Container implements StageMenuHandler.Menu {

    /**
     * Board selector sent as the first argument of every server command here; 0 and 1 choose the
     * title text, and 1 also enables the guild admin check.
     */
    int bbstype;
    BBSCache cache;
    GetAmped2 ga2 = GetAmped2.getAmped2();

    /**
     * Last fetched page, or null when the server returned nothing; pageidx is the zero-based
     * offset of its first entry and pagenum the total entry count used to enable the paging
     * buttons.
     */
    BBSData data;
    int pageidx;
    int pagenum;

    /**
     * Layout struct whose library also supplies the row layout, so it must be set before IndexList
     * is constructed.
     */
    KWTStruct srt;

    Container toppage;
    Container prevpage;
    Container nextpage;
    Container newthread;
    ScrollPane scroll;
    IndexList indexlist;
    TextFigure bbstitle;

    /**
     * True only on board 1 when the guild member's auth is 2 or more; it selects the admin modes
     * of the row and comment player menus.
     */
    boolean admin;

    public BBSPanel(int t) {
        bbstype = t;
	srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_bbs2.kwt");
        setStruct(srt);
	bnd.set(srt.bnd);
        bbstitle = (TextFigure)findNamedFigure("title", this);

        // Any other board type keeps the title text from the layout.
        switch (t) {
        case 0 :
            bbstitle.setText(GameSetting.getSetting().getLocalText("$menu.bbs.title.spinsquare"));
            break;

        case 1 :
            bbstitle.setText(GameSetting.getSetting().getLocalText("$menu.bbs.title.guild"));
            break;
        }

	toppage = (Container)findNamedComponent("toppage", this);
	toppage.addActionListener(this);
	prevpage = (Container)findNamedComponent("prevpage", this);
	prevpage.addActionListener(this);
	nextpage = (Container)findNamedComponent("nextpage", this);
	nextpage.addActionListener(this);
	newthread = (Container)findNamedComponent("newthread", this);
	newthread.addActionListener(this);

	scroll = (ScrollPane)findNamedComponent("scroll", this);
	indexlist = new IndexList();
	scroll.setContent(indexlist);
	// One scroll unit equals one row height, the same pitch addIndex uses to place rows.
	scroll.setUnitInc((int)indexlist.mcd.bnd.h);

        if (ga2 != null) {
            short restrict = ga2.getUserData().restrict;
            // Bit 0x200 of restrict blocks writing; the same bit disables the create button and
            // the reply controls in the nested panels.
            if ((restrict & 0x200) != 0) {
                newthread.setEnabled(false);
            }
        }

        if (t == 1 && ga2 != null) {
            GuildData.Member m = ga2.getGuildMember();
            if (m.auth >= 2) {
                admin = true;
            }
        }
    }

    public void start() {
        if (ga2 == null) {
            return;
        }

        // Loads the first page of 20 entries.
        setPage(0, 20);
    }

    public void showing() {
    }

    public void closing() throws Exception {
    }

    /**
     * Fetches len entries starting at idx, rebuilds the rows, then looks up all posters in one
     * batch and finally updates the paging buttons.
     */
    void setPage(int idx, int len) {
        if (ga2 == null) {
            return;
        }

	try {
            data = (BBSData)ga2.command("get_bbslist",
                                        new int [] {bbstype, idx, len});
	    if (data != null)
		pagenum = data.indexnum;
	    else
		pagenum = 0;
	    pageidx = idx;

	    indexlist.updateList();

            // Collected after updateList so that cuid[l] belongs to the row at items index l.
            int [] cuid = new int [indexlist.items.size()];

            for (int l=0; l<cuid.length; ++l) {
                cuid[l] = ((IndexItem)(indexlist.items.get(l))).bi.uid;
            }

            Thread.interrupted();   // clear interrupted state

            Inttable t = ga2.getUserInfoTable(cuid);

            // The paint lock is taken once per row, so painting can run between rows; a uid
            // missing from the table gives null and leaves that row's name and face blank.
            for (int l=0; l<indexlist.items.size(); ) {
                synchronized (KWTManager.PAINT_LOCK) {
                    ((IndexItem)(indexlist.items.get(l))).setUserInfo((UserInfo)t.get(cuid[l]));
                    ++l;
                }
            }

	    synchronized (KWTManager.PAINT_LOCK) {
		// With pagenum 45, idx 40 and len 20: next is disabled because 60 < 45 is false, prev is
		// enabled because 40 >= 20, and top is enabled.
		nextpage.setEnabled(pageidx + len < pagenum);
		prevpage.setEnabled(pageidx >= len);
		toppage.setEnabled(pageidx != 0);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Each paging button plays a sound and waits for its blink animation before the page loads.
     */
    public void actionPerformed(ActionEvent e) {
	Object src = e.getSource();

	if (src == toppage) {
            playSound(1029);
	    toppage.performMethodAndWait("blink");
	    setPage(0, 20);
	}
	else if (src == nextpage) {
            playSound(1029);
	    nextpage.performMethodAndWait("blink");
	    // No bound check here; moving past the end is prevented only by nextpage being disabled in
	    // setPage.
	    setPage(pageidx+20, 20);
	}
	else if (src == prevpage) {
            playSound(1029);
	    prevpage.performMethodAndWait("blink");
	    // Clamped so a partial offset returns to the start, for example pageidx 10 gives max(0,
	    // -10) = 0.
	    setPage(Math.max(0, pageidx-20), 20);
	}
        else if (src == newthread) {
	    newThread();
	}
    }

    void newThread() {
        if (ga2 == null) {
            return;
        }

	// ns.t is set only when the user confirms creation, so a cancelled dialog leaves it null and
	// nothing is sent.
	NewThreadPanel ns = new NewThreadPanel();
	playSound(1029);
	AmpedDialog.showAmpedDialog(ns, getKWTManager());
	if (ns.t != null) {
	    try {
                System.out.println("NEW BBS " + bbstype);
                ga2.command("new_bbsthread", new Object [] {new Integer(bbstype), ns.t});
		// Reloads the first page after posting.
		setPage(0, 20);
	    } catch (Exception ex) {
		ex.printStackTrace();
		AmpedDialog.showErrorDialog(null, ex, getKWTManager());
	    }
	}
    }

    /**
     * Loads the whole thread and opens it in a popup; on a server error it shows a localized
     * message and opens nothing, while without ga2 the popup opens empty.
     */
    void showThread(BBSData.Index i) {
        BBSData.Thread t = null;

        if (ga2 != null) {
            try {
                t = (BBSData.Thread)ga2.command("get_bbsthread",
                                                new int [] {bbstype, i.threadid, -1});
            } catch (Exception e) {
                e.printStackTrace();

                AmpedDialog.showErrorDialog(GameSetting.getSetting().getLocalText("$menu.bbs.err.showthread"), 
                                            null, 
                                            getKWTManager());
                return;
            }
        }

        ThreadPopup tp = new ThreadPopup();
        if (t != null) {
            tp.setThread(i.threadid, t);
        }

        KWTManager m = getKWTManager();

        Vector2D v = LookAndFeel.getLAF().getSizeDimension();

        // The popup moves from the mouse position toward half the screen size, for example (400,
        // 300) for an 800 by 600 screen.
        tp.setMotion(m.getMousePosition(null, new Vector2D()),
                     new Vector2D((int)(0.5f * (float)v.x), (int)(0.5f * (float)v.y)));

        tp.show(m);
    }

    /**
     * curs counts rows added since the last clear and drives both each row's y position and the
     * preferred height.
     */
    class IndexList extends Container {
	ContainerData mcd;
	int curs;

	ArrayList items = new ArrayList();

	IndexList() {
	    // Every row is built from this one panel, and its height is the row pitch.
	    mcd = srt.getLibrary().getPanel("e:item");
	    setRect(0, 0, 1000, 100);
	}

	/**
	 * Resetting curs makes the next rows start again at the top.
	 */
	public void clear() {
	    super.clear();
	    curs = 0;
	}

	IndexItem addIndex(BBSData.Index i) {
	    IndexItem ii = new IndexItem(mcd);
	    ii.setIndex(curs, i);
	    // Rows sit 2 units below the top plus one pitch per row: with a height of 40 the third row
	    // (curs 2) is at y 82.
	    ii.p.y = 2.0f + curs * mcd.bnd.h;
	    ii.updateMatrix();
	    add(ii);
	    ++curs;

	    return ii;
	}

	/**
	 * Rebuilds the children and the parallel items list under the paint lock; with no data the
	 * list stays empty.
	 */
	void updateList() {
	    synchronized (KWTManager.PAINT_LOCK) {
		clear();
		items.clear();
		if (data == null) {
		    return;
		}

		for (int l=0; l<data.indices.length; ++l) {
		    items.add(addIndex(data.indices[l]));
		}
		revalidate();
	    }
	}

	public Vector2D getPreferredSize(Vector2D buf) {
	    buf.x = bnd.w;
	    // Height covers all rows plus 4 units: five rows of height 40 give 204.
	    buf.y = curs * mcd.bnd.h + 4.0f;
	    return buf;
	}
    }

    class IndexItem extends Container {

        int i;
	BBSData.Index bi;
        GuildSetting.Goods [] goods;
	TextFigure idx;
	TextFigure name;
	TextFigure date;
	TextFigure res;
	TextFigure view;
	TextFigure subject;
        KGLCanvas preview;
        UserInfo ui;

	/**
	 * Finds the row's text fields and face preview by name in the row layout.
	 */
	IndexItem(ContainerData cd) {
	    setContainerData(cd, srt.getLibrary());
	    this.bnd.set(cd.bnd);

	    idx = (TextFigure)findNamedFigure("idx", this);
	    name = (TextFigure)findNamedFigure("name", this);
	    date = (TextFigure)findNamedFigure("date", this);
	    res = (TextFigure)findNamedFigure("res", this);
	    view = (TextFigure)findNamedFigure("view", this);
	    subject = (TextFigure)findNamedFigure("subject", this);
            preview = (KGLCanvas)findNamedComponent("preview", this);

            setCursor(KWTManager.getLibrary().getCursor("finger"));
            setControlPosOffset(2, 0);
	}

        public boolean isControllerTarget() {
            return true;
        }

	/**
	 * The shown number is the 1-based position on the whole board: i 3 on a page starting at 20
	 * shows 24; the date is shown as two-digit year / month / day from the server-time calendar.
	 */
	void setIndex(int i, BBSData.Index _bi) {
            bi = _bi;
            idx.setText(String.valueOf(i + pageidx + 1));

            Calendar cal = ServerTime.getCalendarInstance();
            cal.setTimeInMillis(_bi.time);
            String s = String.format("%ty / %tm / %td", cal, cal, cal);
            date.setText(s);

            // Reply and view counts go through localized format strings.
            res.setText(String.format(GameSetting.getSetting().getLocalText("$menu.bbs.label.res"), _bi.resnum));
            view.setText(String.format(GameSetting.getSetting().getLocalText("$menu.bbs.label.view"), _bi.viewnum));
            subject.setText(_bi.subject);
	}

        /**
         * A null info keeps the name text and preview unchanged.
         */
        void setUserInfo(UserInfo _ui) {
            ui = _ui;
            if (ui != null) {
                name.setText(ui.name);
                FacePreview fp = new FacePreview(ui);
                preview.setKGL(fp);
            }
        }

        /**
         * ID 501 with modifier bit 0x40 opens the thread and with bit 0x80 opens the player menu,
         * while 506 and 507 switch the row to frame 1 and back to frame 0; the event is always
         * passed on to the superclass afterwards.
         */
        protected boolean processMouseEvent(MouseEvent e) {
            switch (e.getID()) {
            case 501 :
                if ((e.getModifiers() & 0x40) != 0) {
                    BBSPanel.this.showThread(bi);
                } else if ((e.getModifiers() & 0x80) != 0) {
                    Vector2D v = getKWTManager().getMousePosition(null, new Vector2D());
                    // Admins get menu mode 14, others 15; menu result 18 deletes this thread and
                    // reloads the first page.
                    int mode = (admin) ? 14 : 15;
                    int pid = ga2.getStageConnector().getTopPanel().showPlayerMenu(v.x, v.y,
                                                                                   ui,
                                                                                   mode);
                    switch (pid) {
                    case 18 :
                        try {
                            ga2.command("delete_bbsthread", new int [] {bbstype, bi.threadid});
                            setPage(0, 20);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                }
                break;

                
	    case 506 :
                playSound(1002);
		synchronized (KWTManager.PAINT_LOCK) {
		    skipFrameTo(1);
		}
		break;

	    case 507 :
		synchronized (KWTManager.PAINT_LOCK) {
		    skipFrameTo(0);
		}
		break;
	    }

            return super.processMouseEvent(e);
        }
    }

    /**
     * Dialog for a new thread; t stays null unless the user completes creation.
     */
    class NewThreadPanel extends Container {
	TextInput subject;
	TextInput msg;
	Container cancel;
	Container create;

	BBSData.Thread t;

	NewThreadPanel() {
            KWTStruct s= LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/bbsnewthread2.kwt");
	    setStruct(s);
            bnd.set(s.bnd);

	    subject = (TextInput)findNamedComponent("subject", this);
	    msg = (TextInput)findNamedComponent("msg", this);
	    cancel = (Container)findNamedComponent("cancel", this);
	    cancel.addActionListener(this);
	    create = (Container)findNamedComponent("create", this);
	    create.addActionListener(this);

            if (ga2 != null) {
                // check write restriction
                short restrict = ga2.getUserData().restrict;
                if ((restrict & 0x200) != 0) {
                    create.setEnabled(false);
                }
            }
	}

	/**
	 * Ends the enclosing AmpedDialog.
	 */
	void close() {
	    ((AmpedDialog)getParent()).end();
	}

	public void actionPerformed(ActionEvent e) {
	    Object src = e.getSource();

	    if (src == cancel) {
                playSound(1005);
		close();
	    }
	    else if (src == create) {
		// A subject that is blank after trimming, or an empty message, is ignored without
		// feedback; the message is not trimmed, so whitespace alone passes.
		if (subject.getText().trim().length() == 0 ||
		    msg.getText().length() == 0) {
		    // ignore
		    return;
		}
                playSound(1029);
                // Any answer other than "yes" cancels and keeps the dialog open.
                if (!"yes".equals
                    (AmpedPopupWindow.smallConfiemPopup("$menu.bbs.confirm.newthread", 
                                                        create, 
                                                        1))) {
                    playSound(1005);
                    return;
                }

		t = new BBSData.Thread();
		BBSData.Comment c = new BBSData.Comment();

                playSound(1004);

		// The author is the current user's id hash; the new thread carries this one comment as its
		// body.
		c.uid = ga2.getUserInfo().useridhash;
		t.subject = ChatFilter.throughFilter(subject.getText().trim());
		c.msg = ChatFilter.throughFilter(msg.getText());

                // change newline
                c.msg = c.msg.replace("\n", "\\n");

		t.comments = new BBSData.Comment [] {c};

		close();
	    }
	}
    }

    /**
     * Popup for one thread: comment 0 fills the subject, body, name and preview, and later
     * comments go into the chat log.
     */
    class ThreadPopup extends AmpedPopupWindow {

        int tid;
        BBSData.Thread thread;

        TextFigure subject;
        TextFigure msg;
        TextFigure name;
        TextFigure res;
        CharaPreviewPanel preview;
        ScrollPane scroll;
        ChatLog comments;
        TextInput comment;
        Container send;

        ThreadPopup() {
            KWTStruct s = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/bbsthread2.kwt");
            setStruct(s);
            bnd.set(s.bnd);

            subject = (TextFigure)findNamedFigure("subject", this);
            msg = (TextFigure)findNamedFigure("msg", this);
            name = (TextFigure)findNamedFigure("name", this);
            res = (TextFigure)findNamedFigure("res", this);
            preview = (CharaPreviewPanel)findNamedComponent("preview", this);
	
            scroll = (ScrollPane)findNamedComponent("scroll", this);
            comments = new ChatLog();
            comments.setBaseColorType(1);
            scroll.setContent(comments);
            comments.addActionListener(this);
            comment = (TextInput)findNamedComponent("comment", this);
            send = (Container)findNamedComponent("send", this);
            send.addActionListener(this);

            if (ga2 != null) {
                // check write restriction
                short restrict = ga2.getUserData().restrict;
                if ((restrict & 0x200) != 0) {
                    comment.setEnabled(false);
                    send.setEnabled(false);
                }
            }
        }

        /**
         * Needs at least one comment, since comments[0] is read unguarded; authors of all comments
         * come from one batch lookup, while the first author is also fetched on its own.
         */
        void setThread(int i, BBSData.Thread t) {
            this.tid = i;
            thread = t;

            int [] cuid = new int [t.comments.length];
            for (int l=0; l<cuid.length; ++l) {
                cuid[l] = t.comments[l].uid;
            }

            Inttable uit = ga2.getUserInfoTable(cuid);

            UserInfo ui0 = ga2.getUserInfo(t.comments[0].uid);

            subject.setText(t.subject);
            // Escaped "\\n" sequences stored on the server are turned back into real newlines.
            msg.setText(t.comments[0].msg.replace("\\n", "\n"));

            if (ui0 != null) {
                name.setText(ui0.name);
            }
            // The reply count leaves out the body: five comments show 4.
            res.setText(String.format(GameSetting.getSetting().getLocalText("$menu.bbs.label.res"), t.comments.length - 1));
            preview.setUserInfo(ui0);

            comments.setMyUserID(ga2.getUserInfo().useridhash);
            comments.clearMessages();

            for (int l=1; l<t.comments.length; ++l) {
                BBSData.Comment c = t.comments[l];
                UserInfo ui = (UserInfo)uit.get(c.uid);

                ChatMessage msg = new ChatMessage();
                // Name and uid hash are filled only when the author's info is known.
                msg.speaker = -1;
                if (ui != null) {
                    msg.uidhash = ui.useridhash;
                    msg.name = ui.name;
                }
                msg.msg = c.msg.replace("\\n", "\n");

                comments.addMessage(msg);
            }
        }

        /**
         * Events 501 and 33024 keep the popup open; every other event lets checkEnd return true.
         */
        protected boolean checkEnd(Event e) {
            switch (e.getID()) {
            case 501 :
                return false;

            case 33024 :
                return false;
            }
            return true;
        }

        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();

            if (src == send) {
                send();
            }
            else if (src == comments) {
                // The log starts at comment 1, so log index idx maps to server comment idx + 1:
                // log entry 0 is comment 1.
                int uid = comments.getSelectedUserID();
                int idx = comments.getSelectedIndex();

                UserInfo ui = ga2.getUserInfo(uid);
                if ((e.getModifiers() & 0x40) != 0) {
                    Vector2D v = getKWTManager().getMousePosition(null, new Vector2D());
                    // Admins get menu mode 13, others 12; menu result 17 deletes the selected
                    // comment.
                    int mode = (admin) ? 13 : 12;
                    int pid = ga2.getStageConnector().getTopPanel().showPlayerMenu(v.x, v.y,
                                                                                   ui,
                                                                                   mode);
                    switch (pid) {
                    case 17 :
                        try {
                            if (idx >= 0) {
                                ga2.command("delete_bbscomment",
                                            new int []{bbstype, tid, idx + 1});
                                // Removed from the log locally without reloading the thread.
                                comments.removeMessage(idx);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                } else if ((e.getModifiers() & 0x80) != 0) {
                    // show profile
                    PlayerProfile.showPlayerProfile(ui, getKWTManager());
                }
            }            
        }

        /**
         * Filters the reply, strips trailing newlines ("hi\n\n" becomes "hi"), ignores an empty
         * result, escapes the remaining newlines and asks for confirmation before sending.
         */
        void send() {
            String s = ChatFilter.throughFilter(comment.getText());

            while (s.endsWith("\n")) {
                s = s.substring(0, s.length() - 1);
            }

            if (s.length() == 0) {
                return;
            }

            // change newline
            s = s.replace("\n", "\\n");

            if (!"yes".equals
                (AmpedPopupWindow.smallConfiemPopup("$menu.bbs.confirm.writebbs", 
                                                    send, 
                                                    1))) {
                return;
            }

            try {
                // The server returns the updated thread, which rebuilds the popup so new replies
                // by others also appear.
                BBSData.Thread t = (BBSData.Thread)ga2.command("write_bbs",
                                                               new Object [] {new Integer(bbstype),
                                                                              new Integer(tid),
                                                                              s});
                // Rebuilding and clearing the input happen under the paint lock so no frame shows
                // a half-filled log.
                synchronized (KWTManager.PAINT_LOCK) {
                    setThread(tid, t);
                    comment.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
