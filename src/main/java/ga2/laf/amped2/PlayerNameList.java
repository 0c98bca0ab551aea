/*
 * Shows a list of players as a grid of name rows, filled column by column, with icons for rank,
 * client type, relation and condition, plus hover selection and click actions. Each added UserInfo
 * becomes a Player that works out its text style, icons and icon positions once, from the local
 * user's id, guild, admin flag and relations held by the list. Call setMyUserInfo and
 * setUserRelations before adding players, or the styling will miss them. Painting, hit testing and
 * control-point collection all use the same layout: column i/rows, row i%rows, a column width of
 * bnd.w/cols and a row pitch of ITEM_HEIGHT plus margin.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.data.UserInfo;
import ga2.data.UserRelations;

import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Vector2DPool;

/**
 * プレイヤーの名前一覧リスト
 * 
 */
public class PlayerNameList extends Component {
	public final static int TOP_MARGIN = 3;
	public final static int ITEM_HEIGHT = 16;

	public final static int USER_MYPLAYER = 0;
	public final static int USER_FRIEND = 1;
	public final static int USER_IGNORE = 2;
	public final static int USER_GUILD = 3;
	
	//--------------------------------------------------
	public class Player {
		/**
		 * The Player keeps its own UserInfo instance, filled by set in the constructor and updated
		 * by setDiff, so later edits go through setUserInfo.
		 */
		UserInfo ui;
		int uidhash;

		Texture rank;
		Texture relation; // 関係
		/**
		 * relc is the tint for the relation icon, and relx is its x offset inside the row. Both
		 * are set in setupName.
		 */
		int relc;
		int relx;
		Texture client;   // クライアント種別
		int clientx;
		boolean clientMarkVisible;
		Texture cond;
		/**
		 * -1 is the tint used for conditions that have no colour of their own.
		 */
		int condcolor = -1;
		TextFigure name;

		Player(UserInfo ui, boolean clientMarkVisible) {
			this.clientMarkVisible = clientMarkVisible;
			this.ui = new UserInfo();
			this.ui.set(ui);
			// setCondition must run before setupName, because the name width subtracts 20 pixels
			// when cond is non-null.
			setCondition(ui.condition);
			setupName(ui);
		}

		public void setUserInfo(UserInfo ui) {
			this.ui.setDiff(ui);
			setCondition(ui.condition);
			setupName(ui);
		}
		
		/**
		 * Any condition code not listed clears cond, so no condition icon is drawn and no width is
		 * set aside for it.
		 */
		public void setCondition(int condition) {
			condcolor = -1;
			switch(condition) {
				case 1:
				case 3:
					cond = KWTManager.getLibrary().getImage("icon_inroom");
					break;
				case 2:
					cond = KWTManager.getLibrary().getImage("icon_ingame");
					break;
				case 5:
					cond = KWTManager.getLibrary().getImage("c08");
					condcolor = 0x666666ff;
					break;
				case 6:
					cond = KWTManager.getLibrary().getImage("c12");
					condcolor = 0x99cc00ff;
					break;
				case 7:
					cond = KWTManager.getLibrary().getImage("c16");
					condcolor = 0xffcc00ff;
					break;
				default:
					cond = null;
					break;
			}
		}
		
		/**
		 * The category is chosen in priority order: self, then blacklist, then friend, then same
		 * guild, where a guild id of 0 never matches. Users in none of these get the default style
		 * and no relation icon. Only the self and ignore cases also call setColor on the name.
		 */
		private void setupName(UserInfo ui) {
			name = new TextFigure();
			relation = null;
			client = null;
			int type = -1;
			if(myuid != -1 && myuid == ui.useridhash) {
				type = USER_MYPLAYER;
			} else {
				// ブラックリスト
				if(relations != null && relations.isBlackList(ui.useridhash)) {
					type = USER_IGNORE;
				} else if(relations != null && relations.isFriend(ui.useridhash)) {
					type = USER_FRIEND;
				} else if(mygid != 0 && mygid == ui.guild) {
					type = USER_GUILD;
				}
			}
			switch(type) {
				case USER_MYPLAYER:
					name.setTextStyle(new TextStyle(
							"gothic", 
							new GLFontLayout(1f, 1f, 0f, 0f, 0f),
							new KWTColor(0x6699ccff)), null);
					relation = KWTManager.getLibrary().getImage("icon_p");
					relc = -1;
					name.setColor(new KWTColor(-1));
					break;
				case USER_FRIEND:
					name.setTextStyle(new TextStyle(
							"gothic", 
							new GLFontLayout(1f, 1f, 0f, 0f, 0f),
							new KWTColor(0x669900ff)), null);
					relation = KWTManager.getLibrary().getImage("icon_friend");
					relc = 0x99cc00ff;
					break;
				case USER_IGNORE:
					name.setTextStyle(new TextStyle(
							"gothic", 
							new GLFontLayout(1f, 1f, 0f, 0f, 0f),
							new KWTColor(0x999999ff)), null);
					name.setColor(new KWTColor(0x000000ff));
					break;
				case USER_GUILD:
					name.setTextStyle(new TextStyle(
							"gothic", 
							new GLFontLayout(1f, 1f, 0f, 0f, 0f),
							new KWTColor(0x669900ff)), null);
					relation = KWTManager.getLibrary().getImage("icon_guild");
					relc = 0x3399ccff;
					break;
				default:
					name.setTextStyle(new TextStyle(
							"gothic", 
							new GLFontLayout(1f, 1f, 0f, 0f, 0f),
							new KWTColor(0xcc3300ff)), null);
					break;
			}
			if(ui.mac && clientMarkVisible) {
				client = KWTManager.getLibrary().getImage("icon_mac");
			}
			// The name width is the column width minus 28 pixels, minus 20 for each icon present.
			// For example, with bnd.w 200, one column, and both client and relation icons present,
			// the width is 200 - 68 = 132.
			int margin = 28;
			if(client != null) margin += 20;
			if(relation != null) margin += 20;
			if(cond != null) margin += 20;
			name.setRect(25, 2, bnd.w/cols - margin, ITEM_HEIGHT);
			String str;
			// Admin flags 1 and 7 append the user id hash to the name. Flag 5 shows the hash with
			// the connection address when one is known, and otherwise falls back to name plus
			// hash.
			if(myadminflag == 1 || myadminflag == 7) {
				str = ui.name + "(" + ui.useridhash + ")";
			} else if(myadminflag == 5) {
				GetAmped2 amp2 = GetAmped2.getAmped2();
				// コネクションアドレス表示
				if(amp2 != null) {
					String addr = amp2.getConnectAddr(ui.useridhash);
					if(addr != null && !addr.equals("")) {
						str = ui.useridhash + "(" + addr + ")";
					} else {
						str = ui.name + "(" + ui.useridhash + ")";
					}
				} else {
					str = ui.name + "(" + ui.useridhash + ")";
				}
			} else {
				str = ui.name;
			}
			name.setText(str);
			// The text is shortened to fit the rect first, so the width measured below is the
			// width actually drawn.
			name.reduceStrWidth();

			// Icons go right after the text. With a text width of 60, clientx is 89 and relx is
			// 109. Without a client icon, relx is 89.
			int x = 25;
			x+= (int)name.getTextWidth();
			x += 4;
			if(client != null) {
				clientx = x;;
				x+=(5+15);
			}
			relx = x;
			
			// The rank icon is picked from the copied UserInfo, not the argument. GM or assistant
			// comes first, then developer, then adminflag -1. Every other user gets the small rank
			// icon.
			if(this.ui.isGM() || this.ui.isGMAssistant()) {
				rank = KWTManager.getLibrary().getImage("icon_gm");
			} else if(this.ui.isDevelopper()) {
				rank = this.ui.getRank().getSmallIconTex();
			} else if(this.ui.adminflag == -1) {
				rank = KWTManager.getLibrary().getImage("icon_guildranking");
			} else {
				rank = this.ui.getRank().getSmallIconTex();
			}
		}

		/**
		 * x and y are the top-left corner of the row within the list. The highlight is inset 2
		 * pixels on each side of the column.
		 */
		public void paint(float x, float y, boolean selected, KWTGraphics g) {
			if(selected) {
				g.setFill(-1);
				g.fillRect(x+2, y, bnd.w/cols-4, ITEM_HEIGHT, 0);
			}
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			if(rank != null) {
				g.kglColor1ui(-1);
				rank.draw(x+3, y+0, g);
			}
			if(client != null && clientMarkVisible) {
				client.draw(x+clientx, y+0, g);
			}
			if(relation != null) {
				g.kglColor1ui(relc);
				relation.draw(x+relx, y+0, g);
			}
			if(cond != null) {
				g.kglColor1ui(condcolor);
				// The condition icon sits 20 pixels from the right edge of the column, which
				// matches the space set aside in setupName.
				cond.draw(x+bnd.w/cols-20, y+0, g);
			}
			g.kglSetEnable(3042, false);
			name.paint(x, y, g);
		}
		
		@Override
		public String toString() {
			return "UserInfo " + name.getText();
		}
	}
	
	int size;
	int cols;
	int rows;
	/**
	 * The fixed capacity of 1000 also sets the default row count, so a new list is one column of
	 * up to 1000 rows.
	 */
	Player [] players = new Player[1000];
	/**
	 * This is the gap between rows, giving a row pitch of 17 with ITEM_HEIGHT 16.
	 */
	float margin = 1.0f;
	/**
	 * This is the index of the hovered or selected row, or -1 for none. It drives the highlight,
	 * the cursor and getSelectedUserInfo.
	 */
	protected int selected = -1;
	
	protected KWTCursor fingercurs;
	
	// 自分の情報
	int myuid = -1;
	/**
	 * These values are read only when a Player is built or renamed. Changing them later does not
	 * restyle rows that already exist.
	 */
	int mygid;
	UserRelations relations;
	int myadminflag;
	
	// クライアント種別マークの表示の有無
	boolean clientMarkVisible;

	/**
	 * コンストラクタ
	 */
	public PlayerNameList() {
		fingercurs = KWTManager.getLibrary().getCursor("finger");
		setSize(1, players.length);
	}

	/**
	 * Setting the matrix size.
	 * @param colcount
	 * @param rowcount
	 */
	public void setSize(int colcount, int rowcount) {
		// Both counts are kept at 1 or more, because paint and hit testing divide by cols and take
		// i%rows.
		cols = Math.max(1, colcount);
		rows = Math.max(1, rowcount);
	}
	
	/**
	 * クライアント種別マークの表示の有無を設定します.
	 * @param b
	 */
	public void setClientMarkVisible(boolean b) {
		clientMarkVisible = b;
	}

	@Override
	public Vector2D getPreferredSize(Vector2D r) {
		Component parent = getParent();
		float w = (parent != null ? parent.bnd.w : bnd.w);
		
		synchronized(this) {
			// With three players, the height is 3*17 - 1 + 6 = 56. The last row's gap is dropped,
			// and TOP_MARGIN is added above and below.
			r.set(w, (float)size*(ITEM_HEIGHT + margin)-margin + TOP_MARGIN*2);
		}
		return r;
	}

	/**
	 * 自分のユーザー情報を設定します.
	 * @param ui
	 */
	public void setMyUserInfo(UserInfo ui) {
		myuid = ui.useridhash;
		mygid = ui.guild;
		myadminflag = ui.adminflag;
	}
	
	/**
	 * ユーザーの関係情報を設定します.
	 * @param rels
	 */
	public void setUserRelations(UserRelations rels) {
		this.relations = rels;
	}
	
	/**
	 * ユーザーの関係情報を取得します.
	 * @return
	 */
	public UserRelations getUserRelations() {
		return relations;
	}
	
	/**
	 * 指定のハッシュ値を持つユーザーが友達かどうかを判定します.
	 * @param useridhash
	 * @return
	 */
	public boolean isFriends(int useridhash) {
		if(relations == null) return false;
		int index = relations.friendIndexOf(useridhash);
		if(index == -1) return false;
		return true;
	}

	/**
	 * 指定のハッシュ値を持つユーザーがブラックリストかどうかを判定します.
	 * @param useridhash
	 * @return
	 */
	public boolean isIgnore(int useridhash) {
		if(relations == null) return false;
		int index = relations.blackListIndexOf(useridhash);
		if(index == -1) return false;
		return true;
	}
	
	/**
	 * 自分が選択されているかを判定します.
	 * @return
	 */
	public boolean isSelectedMyName() {
		if(myuid == -1) return false;
		// The comparison reads getSelectedUserInfo, so a row must be selected.
		if(myuid == getSelectedUserInfo().useridhash) return true;
		else return false;
	}
	
	/**
	 * 選択されているユーザーが友達かどうかを判定します.
	 * @return
	 */
	public boolean isSelctedFriend() {
		return isFriends(getSelectedUserInfo().useridhash);
	}
	
	/**
	 * 選択されているユーザーがブラックリストかどうかを判定します.
	 * @return
	 */
	public boolean isSelectedIgnore() {
		return isIgnore(getSelectedUserInfo().useridhash);
	}
	
	/**
	 * クリアします.
	 */
	public void removeAllPlayers() {
		synchronized(this) {
			// Only size is reset. The old Player references and the selected index stay as they
			// are, and getSelectedUserInfo rejects indexes at or beyond size.
			size = 0;
		}
	}
	
	public Player addPlayer(UserInfo ui) {
		Player player = createPlayer(ui);

		synchronized(this) {
			players[size++] = player;
		}
		// The list is revalidated first, so the preferred height includes the new row before the
		// view scrolls to its bottom edge.
		revalidate();
		Vector2D v = getPreferredSize(new Vector2D());
		Rect2D newr = new Rect2D(0, v.y, 0, 0);
		scrollRectToVisible(newr);
		return player;
	}

	public void removePlayer(int entryid) {
		synchronized(this) {
			for(int i=0; i<size; i++) {
				if(players[i].ui.entryid == entryid) {
					// Later entries shift left by one, and the freed last slot is cleared. Only
					// the first entry with a matching entryid is removed.
					System.arraycopy(players, i+1, players, i, size-i-1);
					players[--size] = null;
					break;
				}
			}
		}
	}
	
	public Player getPlayer(int entryid) {
		for(int i=0; i<size; i++) {
			if(players[i].ui.entryid == entryid) {
				return players[i];
			}
		}
		return null;
	}
	
	public int getListSize() {
		return size;
	}
	
	@Override
	public KWTCursor getCursor() {
		if(selected>=0) return fingercurs;
		return super.getCursor();
	}

	@Override
	public void paint(KWTGraphics g) {
		Rect2D r = getVisibleRect();
		float maxy = r.y + r.h;
		float ih = ITEM_HEIGHT + margin;

		synchronized(this) {
			for(int i=0; i<size && i<rows*cols; i++) {
				// In the last column, once a row starts below the visible bottom, no later item
				// can be visible, so the loop stops there.
				if(i/rows >= cols-1 && (i%rows*ih >= maxy)) break;
				float cli = r.y;
				float cle = cli + r.h;
				float itmy = i%rows*ih;
				// Rows wholly above or below the visible rect are skipped, which keeps painting in
				// proportion to the view.
				if(itmy+ih<cli || itmy>=cle) continue;
				players[i].paint(i/rows*(bnd.w/cols), TOP_MARGIN+itmy, i==selected, g);
			}
		}
		super.paint(g);
	}

	public void drawSeparator(float y, KWTGraphics g) {
		g.setFill(0x666666ff);
		g.fillRect(8f, y+1, bnd.w-16, 1, 0);
	}

	protected Player createPlayer(UserInfo ui) {
		return new Player(ui, clientMarkVisible);
	}

	/**
	 * 選択肢に当たるインデックスを返します.
	 * @return 選択されていない場合は-1を返します.
	 */
	public int selectedIndexOf(float x, float y) {
		// Hits in the top or bottom TOP_MARGIN band, or outside the width, return -1.
		if(size==0 || x<0 || x>=bnd.w || y<TOP_MARGIN || y>=bnd.h-TOP_MARGIN) return -1;
		y -= TOP_MARGIN;
		// With bnd.w 200, cols 2, rows 10 and a point at (150, 40): y becomes 37, rowidx is 37/17
		// = 2, colidx is 1, so the index is 12. That is valid only when size is greater than 12.
		int colidx = (int)(x/(bnd.w/cols));
		int rowidx = (int)(y/(ITEM_HEIGHT+margin));
		int index = colidx*rows + rowidx;
		return (index>=size||rowidx>=rows||colidx>=cols) ? -1 : index;
	}

	/**
	 * 選択されているユーザー情報を返します.
	 * @return なにも選択されていなければnullを返します.
	 */
	public UserInfo getSelectedUserInfo() {
		if(selected < 0 || selected >= size) return null;
		return players[selected].ui;
	}
	
	/**
	 * ユーザーハッシュ値から選択する.
	 * @param useridhash
	 */
	public void setSelectedByUID(int useridhash) {
		// If no player has the given hash, the selection ends up cleared.
		selected = -1;
		for(int i=0; i<size; i++) {
			if(players[i].ui.useridhash == useridhash) {
				selected = i;
				break;
			}
		}
		repaint();
	}

	/**
	 * {@link MouseEvent}に応答します.
	 * 
	 * @param e
	 */
	@Override
	protected boolean processMouseEvent(MouseEvent e) {
		switch(e.getID()) {
		// A click on a row posts an action event with that Player as its payload. A miss posts
		// nothing.
		case 501:
			{
				int nsel = selectedIndexOf(e.getX(), e.getY());
				if(nsel != -1) {
					super.postActionEvent("", e.getModifiers(), players[nsel]);
				}
			}
			break;
		case 503:
		case 506:
			{
				int nsel = selectedIndexOf(e.getX(), e.getY());
				// Hover and drag move the selection to the row under the pointer. The sound plays
				// only when the pointer enters a new row, not when it leaves all rows.
				if(nsel != selected) {
					selected = nsel;
					if(selected >= 0) {
						playSound(1003);
					}
					repaint();
				}
			}
			break;
		case 507:
			// This clears the selection, so no highlight stays and the cursor returns to the
			// default.
			selected = -1;
			repaint();
			break;
		}
		// Every event is still passed to the parent class after the list has handled it.
		return super.processMouseEvent(e);
	}
	
	/**
	 * 親クラスの{@link #processMouseEvent(MouseEvent)}を呼び出すだけのメソッドです.
	 * 
	 * @param e
	 */
	protected boolean processMouseEventSuper(MouseEvent e) {
		return super.processMouseEvent(e);		
	}

	@Override
	public void getControlComponents(ArrayList<Vector2D> result,
			Rect2D cclip, KWTMatrix tmpm) {
		if(isMouseAccessible()) {
			Rect2D r = getVisibleRect();
			float maxy = r.y + r.h;
			float ih = ITEM_HEIGHT + margin;

			for(int i=0; i<size && i<rows*cols; i++) {
				if(i/rows >= cols-1 && (i%rows*ih >= maxy)) break;
				float itmy = i%rows*ih;
				// The same visible-row test as in paint is used here, so only rows on screen are
				// reported.
				if(r.y>itmy+ih || itmy>=maxy) continue;
				Vector2D targetpoint = Vector2DPool.get();
				// Each point is a pooled vector set 2 pixels into the row's top-left corner, then
				// turned into global coordinates with the component's matrix.
				targetpoint.set((i/rows*(bnd.w/cols) + 2), TOP_MARGIN+itmy)
				           .transform(getGlobalMatrix(tmpm.init()));
				System.err.println("target!!! : " + targetpoint + ", PlayerNameList");
				result.add(targetpoint);
			}
		}
	}

}
