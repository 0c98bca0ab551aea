/*
 * Runs a screen that trades medals for bingo cards: six clickable tiles, each holding a randomly
 * filled 5×5 card and its medal price, beside the player's own medal count. setData must run
 * before any tile is clicked; it loads the trade list and medal stack and then calls resetCards to
 * fill every card. Clicking a tile opens a ConfirmPopup, and confirming sends the card type, tile
 * index and play count to the client's bingo command, then stores result, selected and event on
 * the panel. The caller polls getEvent, getSelected and getResult, and getEvent and getResult
 * clear their field when read.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.BingoData;
import ga2.data.NPCTradeList;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.AmpedScrollPane;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.NumberCounter;
import ga2.setting.GameSetting;

import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.util.ResourceManager;

public class BingoTradePanel extends Container {

	/**
	 * Codes returned by getEvent; EVENT_SELECT is set by a confirmed popup and EVENT_CANCEL by the
	 * panel's cancel button.
	 */
	public static final int EVENT_NONE = 0;
	public static final int EVENT_CANCEL = 1;
	public static final int EVENT_SELECT = 2;

	/**
	 * Tile grid of three columns by two rows; tiles are placed column by column, so tile l sits at
	 * column l / ROW and row l % ROW.
	 */
	private static final int COL = 3;
	private static final int ROW = 2;

	int event;
	int selected;
	BingoData.BingoCardData result;

	KWTStruct srt;
	ContainerData itemcd;
	ContainerData cardcd;
	ContainerData numcd;
	ContainerData popupcd;
	ContainerData multiplepopupcd;

	Container cancel;
	Container reset;
	Container prize;

	Medal medal;
	Item items[];
	BingoCard cards[];

	UserData ud;

	NPCTradeList.TradeItem list[];

	/**
	 * Shared by the popup and generateResult: the popup sets it from the medal count or the
	 * counter, and generateResult sends it as the third int of the bingo command.
	 */
	int playnum = 1;

	/**
	 * Filled only when playnum is 2 or more; the single-play path leaves it untouched.
	 */
	UserItems.Item[] multipleprize;

	public BingoTradePanel() {
		event = EVENT_NONE;
		playnum = 1;

		LookAndFeel laf = LookAndFeel.getLAF();
		srt = laf.getKWTStruct("kwtdocs/dlg/bingotrade.kwt");

		setStruct(srt);
		bnd.set(srt.bnd);

		cancel = (Container)findNamedComponent("cancel", this);
		cancel.addActionListener(this);
		reset = (Container)findNamedComponent("reset", this);
		reset.addActionListener(this);
		reset.setHelpValue("$medaltradelist.bingo.reset");
		prize = (Container)findNamedComponent("prize", this);
		prize.addActionListener(this);

		TextFigure title = (TextFigure)findNamedFigure("title", this);
		if (title != null) {
			title.reduceStrWidth();
		}
		TextFigure list = (TextFigure)findNamedFigure("list", this);
		if (list != null) {
			list.reduceStrWidth();
		}

		medal = new Medal();
		medal.setContainer((Container)findNamedComponent("medal", this));

		itemcd = srt.getLibrary().getPanel("e:item");
		cardcd = srt.getLibrary().getPanel("e:card");
		numcd = srt.getLibrary().getPanel("e:number");
		popupcd = srt.getLibrary().getPanel("e:popup");
		multiplepopupcd = srt.getLibrary().getPanel("e:multiplepopup");

		// Each tile container gets its own "panel" child, and that is where the tile's bingo card
		// is attached.
		Container parent = (Container)findNamedComponent("c_cards", this);
		items = new Item[COL * ROW];
		cards = new BingoCard[items.length];

		for (int l = 0; l < items.length; l++) {
			items[l] = new Item();
			// For example, l = 3 gives column 1, row 1.
			items[l].setContainer(parent, l / ROW, l % ROW);
			cards[l] = new BingoCard();
			cards[l].setContainer((Container)findNamedComponent("panel", items[l].cnt));
		}
	}

	void setData(UserData _ud, int _listid) {
		ud = _ud;
		// resetCards reads list[0] to list[5] by tile index, so the trade list needs at least six
		// entries.
		list = GameSetting.getSetting().npctrade[_listid].item;

		// Uses the same 42-or-1 choice as Medal.setContainer, so the displayed count matches the
		// medal model shown.
		UserItems.Item item = ud.items.getItem(15, (GameSetting.getSetting().new_medal ? 42 : 1));
		medal.setData(item);

		resetCards();
	}

	void resetCards() {
		// 75 numbers in five blocks of 15: block k holds k*15+1 through k*15+15.
		int n[] = new int[5 * 15];

		for (int l = 0; l < n.length; l++) {
			n[l] = l + 1;
		}
		// n is not restored between cards; each card reshuffles the previous order, which is still
		// a permutation within each block, so every block keeps exactly its own 15 numbers.
		for (int l = 0; l < cards.length; l++) {
			//randomize number
			for (int j = 14; j > 0; j--) {
				// Fisher–Yates pass over the first block: position j swaps with a position drawn
				// by KMath.rndi(j+1).
				int p = KMath.rndi(j+1);
				int t = n[j];
				n[j] = n[p];
				n[p] = t;
			}
			for (int k = 1; k < 5; k++) {
				int ofs = k * 15;
				for (int j = 14; j > 0; j--) {
					int p = KMath.rndi(j+1);
					int t = n[ofs + j];
					n[ofs + j] = n[ofs + p];
					n[ofs + p] = t;
				}
			}
			// BingoCard.setData takes the first five numbers of each block as one card row, so row
			// k holds five distinct numbers from block k.
			cards[l].setData(list[l].flag, n);
			items[l].setData(l, cards[l], list[l].req[0]);
		}
	}

	void close() {
		Component p = getParent();
		if (p instanceof AmpedDialog) {
			((AmpedDialog)p).end();
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == cancel) {
			// Disabling the panel stops further clicks until the caller reads EVENT_CANCEL and
			// closes it.
			setEnabled(false);
			playSound(1005);
			event = EVENT_CANCEL;
			result = null;
		} else if (src == reset) {
			// resetCards rewrites the text of every card cell, so PAINT_LOCK is held to keep a
			// repaint from running partway through.
			synchronized (KWTManager.PAINT_LOCK) {
				resetCards();
			}
		} else if(src == prize){
			PrizeList list = new PrizeList();
			// The prize table always comes from bingo entry 0, whichever trade list was loaded.
			list.setData(GameSetting.getSetting().getBingo(0).prize);
			list.addCloseButton();
			playSound(1010);
			AmpedDialog.showAmpedDialog(list, -8.0f, -8.0f, getKWTManager());
		}
	}

	/**
	 * Read-and-clear: a second call without a new event returns EVENT_NONE.
	 */
	public int getEvent() {
		int e = event;
		event = EVENT_NONE;
		return e;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * Read-and-clear, like getEvent; selected is not cleared.
	 */
	public BingoData.BingoCardData getResult() {
		BingoData.BingoCardData r = result;
		result = null;
		return r;
	}

	/**
	 * Shows a spinning 3D medal and a count; used for the player's own stack and for each tile's
	 * price.
	 */
	class Medal {
		Container cnt;
		KGLCanvas canvas;
		TextFigure number;
		
		UserItems.Item item;

		void setContainer(Container c) {
			cnt = c;
			canvas = (KGLCanvas)findNamedComponent("canvas", c);
			number = (TextFigure)findNamedFigure("num", c);

			GameSetting set = GameSetting.getSetting();
			KGLScriptModel kgl = canvas.getKGL();
			// The model resource path is the arg of the event item chosen with the same 42-or-1
			// rule as the stack lookup in setData.
			ScriptModelData smd = (ScriptModelData)ResourceManager.getContent((String)(set.getEventItem(set.new_medal ? 42 : 1).arg));
			kgl.updateMatrix();
			canvas.setScriptModelData(smd);
			canvas.setVisible(true);
			// Fits the model into a small box positioned at the model's own bounds.y.
			canvas.fit(new Rect3D(0, smd.bounds.y, 0, 0.4f, 0.4f, 0.4f));
			canvas.startScript("start");
			kgl.setEdge(true);
		}

		void setData(UserItems.Item _item) {
			item = _item;
			updateNumber();
		}

		void updateNumber() {
			// A missing item shows 0, and getNumber likewise returns 0, so a player without the
			// item can never afford a tile.
			number.setText(String.valueOf(item != null ? (int)item.num : 0));
		}

		int getNumber() {
			return (item != null ? (int)item.num : 0);
		}

		String getName() {
			return (item != null ? item.getAmpedItem().getName() : "");
		}
	}

	/**
	 * One clickable tile: it listens to mouse events on its own container and owns the card and
	 * price shown in it.
	 */
	class Item extends MouseAdaptor {
		Container cnt;
		Medal req;
		int idx;

		BingoCard card;

		/**
		 * Tiles are spaced by their own size plus a 2-pixel gap; with width 100, column 2 lands at
		 * x 204.
		 */
		void setContainer(Container parent, int col, int row) {
			cnt = new Container();
			cnt.setContainerData(itemcd, srt.getLibrary());
			((Container)cnt).bnd.set(itemcd.bnd);
			((Container)cnt).bnd.x = col * (((Container)cnt).bnd.w + 2);
			((Container)cnt).bnd.y = row * (((Container)cnt).bnd.h + 2);
			cnt.updateMatrix();
			parent.add(cnt);

			req = new Medal();
			req.setContainer((Container)findNamedComponent("medal", cnt));

			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			cnt.addMouseListener(this);
		}

		/**
		 * idx is both the tile index sent to the server and the value later reported by
		 * getSelected.
		 */
		void setData(int _idx, BingoCard _card, UserItems.Item _req) {
			idx = _idx;
			card = _card;
			req.setData(_req);
		}

		/**
		 * Frame 1 of the tile container is the hover look; mouseExited returns to frame 0.
		 */
		public void mouseEntered(MouseEvent e) {
			cnt.skipFrameTo(1);
			playSound(1002);
		}

		public void mouseExited(MouseEvent e) {
			cnt.skipFrameTo(0);
		}

		public void mousePressed(MouseEvent e) {
			//show dialog!!
			playSound(1005);
			// The layout comes from multipleplaybingo; the popup is given the mouse position and
			// the screen centre, which is half of getSizeDimension.
			ConfirmPopup pop = new ConfirmPopup(GameSetting.getSetting().multipleplaybingo ? multiplepopupcd : popupcd);
			KWTManager m = getKWTManager();
			Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
			pop.setMotion(m.getMousePosition(null, new Vector2D()), v);
			pop.show(m);	
		}


		/**
		 * Makes a blocking round trip to the client: the bingo command, then a user-data refresh,
		 * then decoding of the reply into a result.
		 */
		public BingoData.BingoCardData generateResult() {
			int type = card.getCardType();
			Object o = null;
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if (ga2 != null) {
				try {
					// Arguments are card type, tile index and play count, with a five-minute
					// timeout for the reply.
					o = ga2.command("bingo", new int[]{type,idx,playnum}, 5 * 60 * 1000 /* timeout = 5 min */);
					Object result = ga2.command("get_mydata", new int[]{1});
					ga2.updateUserData(result);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (o instanceof int[]) {
				int i[] = (int[])o;
				// A multi-play reply is a flat list of triples; for example {3,7,2, 5,1,4} gives
				// two prizes: getBingoItem(3,7) times 2 and getBingoItem(5,1) times 4.
				if (playnum >= 2) { //played muliple
					int getnum = i.length / 3;
					multipleprize = new UserItems.Item[getnum];
					int k = 0;
					for (int n = 0; n < getnum; n++) {
						multipleprize[n] = new UserItems.Item(GameSetting.getSetting().getBingo(0).getBingoItem(i[k], i[k + 1]));
						// For money items the multiplier is applied to id; for all other items it
						// is applied to num.
						if (multipleprize[n].isMoney())
							multipleprize[n].id *= i[k + 2];
						else
							multipleprize[n].num *= i[k + 2];
						k += 3;
					}
				} else {
					// Copies the card's 25 numbers, so the result does not share the card's live
					// array.
					int r[] = new int[25];
					System.arraycopy(card.getNumbers(), 0, r, 0, r.length);
					return new BingoData.BingoCardData(r, i[0], i[1]);
				}
			} else {
				System.out.println("bingo error :" + o);
			}

			// Both the multi-play path and the error path return null, so result is null on those
			// paths.
			return null;
		}

		/**
		 * Confirmation dialog for one tile; it shows a copy of the card and, when the layout has
		 * one, a play-count counter.
		 */
		class ConfirmPopup extends AmpedPopupWindow {
			Container ok;
			Container cancel;
			NumberCounter numinput;

			ConfirmPopup(ContainerData cd) {
				setContainerData(cd, srt.getLibrary());
				bnd.set(cd.bnd);
				updateMatrix();

				TextFigure cfm = (TextFigure)findNamedFigure("confirm", this);

				ok = (Container)findNamedComponent("ok", this);
				// If the player holds fewer medals than the tile's price, OK stays disabled, gets
				// no listener, and the text names the missing medal.
				if (medal.getNumber() < Item.this.req.getNumber()) {
					ok.setEnabled(false);
					cfm.setText(String.format(GameSetting.getSetting().getLocalText("$medaltradelist.lack.medal"), Item.this.req.getName()));
					cfm.setColor(new KWTColor(0xff0000ff));
				} else {
					ok.setEnabled(true);
					ok.addActionListener(this);
					cfm.setText(GameSetting.getSetting().getLocalText("$medaltradelist.bingo.confirm"));
				}
				cancel = (Container)findNamedComponent("cancel", this);
				cancel.addActionListener(this);

				BingoCard c = new BingoCard();
				c.setContainer((Container)findNamedComponent("card", this));
				// With 25 source numbers the row copy offset is l*25/5 = l*5, so rows copy
				// straight across; freetype -1 falls to the default case, so no new free cells are
				// added and existing zeros still show blank.
				c.setData(-1, Item.this.card.getNumbers());

				Container selectnum = (Container)findNamedComponent("selectnum", this);
				if (selectnum != null) {
					// Starts at the most affordable plays: 7 medals at a price of 2 gives 3, and 0
					// medals gives 0.
					playnum = (medal.getNumber() == 0 ? 0 : medal.getNumber() / Item.this.req.getNumber());
					numinput = new NumberCounter();
					numinput.setContainer(selectnum, playnum);
					numinput.inc.addActionListener(this);
					numinput.dec.addActionListener(this);
					numinput.setValue(playnum);
					TextInput ti = numinput.getTextArea();
					if (ti != null) {
						ti.setDefStr("0");
						// The typed count is limited to three digits.
						ti.setCursorIndex(3);
						ti.setMaxLen(3);
					}
				}
			}

			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == ok) {
					setEnabled(false);
					BingoTradePanel.this.setEnabled(false);
					playSound(1004);
					// Waits for the blink animation to finish before asking or sending anything.
					ok.performMethodAndWait("blink");

					if (GameSetting.getSetting().multipleplaybingo) {
						GameSetting set = GameSetting.getSetting();
						// Any answer other than "yes" re-enables both the popup and the panel and
						// stops the blink, leaving the popup open.
						if (!("yes".equals(smallConfiemPopup(set.getLocalText("$medaltradelist.bingo.confirm.multiple", playnum), ok, 1)))) {
							setEnabled(true);
							BingoTradePanel.this.setEnabled(true);
							ok.cancelMethod();
							e.consume();
							return;
						}
					}
					// result is filled in before event and selected, as the talk's poll of the
					// event reads the result at once.
					BingoTradePanel.this.result = generateResult();
					BingoTradePanel.this.event = EVENT_SELECT;
					BingoTradePanel.this.selected = Item.this.idx;

					// The popup ends only after result, event and selected are set.
					end();
				} else if (src == cancel) {
					setEnabled(false);

					end();
				}

				// Also runs after the ok and cancel branches; the counter buttons share this
				// listener, and only inc and dec change the value.
				if (numinput != null) {
					e.consume();
					if (src == numinput.inc) {
						numinput.incValue();
						updateButton(numinput.val);
					} else if (src == numinput.dec) {
						numinput.decValue();
						updateButton(numinput.val);
					}
				}
			}

			protected boolean processTextEvent(TextEvent e) {
				Object src = e.getSource();
				if (numinput != null && src == numinput.getTextArea()) {
					// Only text events with this ID re-read the field, and the text is then parsed
					// as a decimal integer.
					if (e.getID() == 532736) {
						updateButton(Integer.parseInt(numinput.getTextArea().getText()));
					}
				}

				return super.processTextEvent(e);
			}

			void updateButton(int val) {
				// A count of 0 disables OK.
				playnum = val;
				ok.setEnabled(playnum != 0);
			}

		}
	}

	/**
	 * A 5×5 card whose data holds 25 numbers in row-major order, with 0 marking a free cell.
	 */
	class BingoCard {
		private final int COL = 5;
		private final int ROW = 5;

		Container cnt;
		Number numbers[];

		int freetype;
		int data[];

		void setContainer(Container parent) {
			cnt = new Container();
			cnt.setContainerData(cardcd, srt.getLibrary());
			((Container)cnt).bnd.set(cardcd.bnd);
			cnt.updateMatrix();
			cnt.setMouseAccessible(false);
			parent.add(cnt);

			Container panel = (Container)findNamedComponent("panel", cnt);

			numbers = new Number[ROW * COL];
			for (int l = 0; l < numbers.length; l++) {
				numbers[l] = new Number();
				// Data index l is placed at x column l / COL and y row l % COL, so each data row
				// appears as one on-screen column.
				numbers[l].setContainer(panel, numcd, l / COL, l % COL);
			}
		}

		void setData(int _free, int _data[]) {
			freetype = _free;
			data = new int[ROW * COL];
			for (int l = 0; l < ROW; l++) {
				// The source offset is l * length / ROW: with 75 numbers that is l*15 (the start
				// of block l), and with 25 numbers it is l*5.
				System.arraycopy(_data, l * _data.length / ROW, data, l * COL, COL);
			}
			// Free cells are chosen before display, so the Number cells show them blank.
			setFree();
			for (int l = 0; l < numbers.length; l++) {
				numbers[l].setData(data[l]);
			}
		}

		/**
		 * c has 12 counters: 0–4 for rows, 5–9 for columns, 10 for the diagonal through cells
		 * 0,6,12,18,24, and 11 for the diagonal through 4,8,12,16,20. It counts cell p on each
		 * line it lies on.
		 */
		private boolean freecount(int c[], int p, int max) {
			if (max < 5) {
				// When max is below 5, the cell is refused if its row or column already holds max
				// free cells; nothing is counted in that case.
				if ((c[p / COL] >= max) || (c[(p % COL) + COL] >= max)) {
					return false;
				}
				// The same refusal for the two diagonals; cell 24 meets p % 4 == 0 but is excluded
				// by the p <= 21 bound.
				if ((((p % (COL + 1)) == 0) && (c[(COL * 2)] >= max))
						|| ((p > 0) && (p <= ((COL * 4) + 1)) && ((p % (COL - 1)) == 0) && (c[(COL * 2) + 1] >= max))) {
					return false;
				}
			}
			c[p / COL]++;
			c[(p % COL) + COL]++;
			if ((p % (COL + 1)) == 0) {
				c[(COL * 2)]++;
			}
			if ((p > 0) && (p <= ((COL * 4) + 1)) && ((p % (COL - 1)) == 0)) {
				c[(COL * 2) + 1]++;
			}
			return true;
		}

		private void setFree() {
			// c is the centre index, 12.
			int c = data.length / 2;
			int n;
			int line;
			int p;
			switch (freetype) {
				case 0: //none
					break;
				case 1: //one random cell
					// Redraws until the cell is not the centre.
					do {
						p = KMath.rndi(data.length);
					} while (p == c);
					data[p] = 0;
					break;
				case 2: //center
					data[c] = 0;
					break;
				case 3: //three random cells
				case 4: //center plus two random cells
					n = 3;
					int count[] = new int[(COL * 2) + 2];
					if (freetype == 4) {
						freecount(count, c, 2);
						data[c] = 0;
						n = 2;
					}
					// Keeps drawing until n cells are accepted; centre, already free or refused
					// cells don't count, so no line ends with more than two free cells.
					for (int l = 0; l < n;) {
						p = KMath.rndi(data.length);
						if ((p != c) && (data[p] != 0)) {
							if (freecount(count, p, 2)) {
								data[p] = 0;
								l++;
							}
						}
					}
					break;
				case 5: //center plus one cell on each side along one line
					data[c] = 0; //center 
					line = KMath.rndi(4);
					int ofs1 = 1 + KMath.rndi(2);
					int ofs2 = 1 + KMath.rndi(2);
					switch (line) {
						case 0:
							data[c - ofs1] = data[c + ofs2] = 0;
							break;
						case 1:
							data[c - (ofs1 * COL)] = data[c + (ofs2 * COL)] = 0;
							break;
						case 2:
							data[c - (ofs1 * (COL - 1))] = data[c + (ofs2 * (COL - 1))] = 0;
							break;
						case 3:
							data[c - (ofs1 * (COL + 1))] = data[c + (ofs2 * (COL + 1))] = 0;
							break;
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Returns the fewest numbers still needed to complete any row, column or diagonal.
		 */
		private int getMinHit() {
			int line[] = new int[(COL * 2) + 2];

			for (int l = 0; l < data.length; l++) {
				if (data[l] == 0) {
					// With max equal to COL the refusal check is skipped, so every free cell is
					// counted.
					freecount(line, l, COL);
				}
			}
			int min = COL;
			for (int l = 0; l < line.length; l++) {
				// A row holding two free cells gives 5 - 2 = 3; with at most two free cells per
				// line, the result for types 3 and 4 is 3 when some line has two and 4 otherwise.
				min = Math.min(min, COL - line[l]);
			}
			return min;
		}

		/**
		 * Maps the free-cell layout to the type sent as the first int of the bingo command.
		 */
		int getCardType() {
			int type = -1;
			switch (freetype) {
				case 0:
					type = 3;
					break;
				case 1:
				case 2:
					type = 2;
					break;
				case 3:
				case 4:
					int m = getMinHit();
					if (m == 3) {
						type = 1;
					} else if (m == 4) {
						type = 2;
					} else {
						type = 0;
					}
					break;
				case 5:
					type = 0;
					break;
				default:
					// Any freetype outside 0–5 throws; the popup's preview card uses -1 but never
					// asks for a type.
					throw new IllegalStateException("illegal min hit...");
			}
			return type;
		}

		/**
		 * Returns the live array; generateResult copies it before keeping it.
		 */
		int[] getNumbers() {
			return data;
		}

		class Number {
			Container cnt;
			TextFigure number;

			int data;
			boolean free;

			/**
			 * Offsets are rounded to whole pixels: with width 30, col 2 gives (int)(0.5 + 71) =
			 * 71.
			 */
			void setContainer(Container parent, ContainerData cd, int col, int row) {
				cnt = new Container();
				cnt.setContainerData(cd, srt.getLibrary());
				((Container)cnt).bnd.set(cd.bnd);
				((Container)cnt).bnd.x = (int)(0.5 + (col * (cd.bnd.w + 5.5f)));
				((Container)cnt).bnd.y = (int)(0.5 + (row * (cd.bnd.h + 5.5f)));
				cnt.updateMatrix();
				cnt.setMouseAccessible(false);
				parent.add(cnt);

				number = (TextFigure)findNamedFigure("num", cnt);
			}

			void setData(int _num) {
				data = _num;
				// 0 marks a free cell: blank text and frame 1.
				free = (_num == 0);
				number.setText(free ? "" : String.valueOf(_num));
				cnt.skipFrameTo(free ? 1 : 0);
			}
		}
	}

	/**
	 * A scrollable prize table shown in its own dialog, built from the bingogame.kwt layout rather
	 * than the panel's struct.
	 */
	static class PrizeList extends Container {
		Container panel;
		ListItem list[];

		KWTStruct plsrt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/bingogame.kwt");
		ContainerData licd;
		
		private AmpedButton2 close;

		PrizeList() {
			ContainerData cd = plsrt.getLibrary().getPanel("e:prizelist");
			setContainerData(cd, plsrt.getLibrary());
			bnd.set(cd.bnd);
			updateMatrix();

			licd = plsrt.getLibrary().getPanel("e:listitem");

			AmpedScrollPane scroll = (AmpedScrollPane)findNamedComponent("list", this);
			// The scroll content panel starts with the scroll pane's own bounds.
			panel = new Container();
			((Container)panel).bnd.set(scroll.bnd);
			panel.updateMatrix();

			scroll.setContent(panel);
		}

		void setData(BingoData.PrizeData data[]) {
			panel.clear();
			// Shows at most the first 10 prizes.
			list = new ListItem[Math.min(data.length, 10)];
			for (int l = 0; l < list.length; l++) {
				list[l] = createListItem(l);
				list[l].setPrize(data[l]);
				panel.add(list[l].cnt);
			}
		}

		ListItem createListItem(int _idx) {
			return new ListItem(_idx);
		}
		
		/**
		 * The close button's position and offset differ for the "cn" language setting.
		 */
		private void addCloseButton(){
			close = new AmpedButton2();
			close.setColorType(0);
			if(GameSetting.getSetting().isLanguage("cn"))
				close.setRect(bnd.w - 67, -7, 75, 32);
			else
				close.setRect(bnd.w - 75, 0, 75, 32);
			close.setIcon("$kwtamped2/btn_close.agi");
			close.setShadow(false);
			add(close);
			close.addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Acts only when the button exists and the list sits directly in an AmpedDialog.
			if(close != null && e.getSource() == close && getParent() instanceof AmpedDialog){
				playSound(1005);
				((AmpedDialog)getParent()).setEnabled(false);
				((AmpedDialog)getParent()).end();
			}
		}
		
		class ListItem extends MouseAdaptor {
			Container cnt;
			TextFigure num;
			TextFigure stnum;
			TextFigure ennum;
			ItemIconBoard2 icon;
			TextFigure name;
			Container roulet;
			int idx;
			int start, end;

			ListItem(int _idx) {
				idx = _idx;
				cnt = new Container();
				cnt.setContainerData(licd, plsrt.getLibrary());
				((Container)cnt).bnd.set(licd.bnd);
				((Container)cnt).p.setPosition(2, 2 + (_idx * (licd.bnd.h + 1)));
				cnt.updateMatrix();

				num = (TextFigure)findNamedFigure("num", cnt);
				stnum = (TextFigure)findNamedFigure("start", cnt);
				ennum = (TextFigure)findNamedFigure("end", cnt);
				icon = (ItemIconBoard2)findNamedComponent("prize", cnt);
				icon.setBalloonHelp(true);
				icon.addMouseListener(this);
				name = (TextFigure)findNamedFigure("name", cnt);
				roulet = (Container)findNamedComponent("roulet", cnt);
			}

			void setPrize(BingoData.PrizeData data) {
				UserItems.Item _i[] = data.item;
				start = data.getStart();
				end = data.getEnd();

				// A range prize shows its start and end numbers; a single prize shows only its end
				// value.
				boolean r = data.isRange();

				num.setVisible(!r);
				findNamedComponent("rangenum", cnt).setVisible(r);

				if (r) {
					stnum.setText(String.valueOf(start));
					ennum.setText(String.valueOf(end));
				} else {
					num.setText(String.valueOf(end));
				}

				int n = _i.length;
				// The icon board is widened by 40 pixels per item.
				icon.setCapacity(n, 1);
				((ItemIconBoard2)icon).bnd.w = 40 * n;
				icon.updateMatrix();
				icon.setItems(_i);

				// The name is set from the first item every time but shown only when the prize has
				// exactly one item, so the prize must hold at least one item.
				name.setVisible(n == 1);
				name.setText(_i[0].getName());
				name.reduceStrWidth();
			}

			public void mousePressed(MouseEvent e) {
				Object src = e.getSource();
				// Previews whichever icon is under the mouse when pressed.
				if (src == icon) {
					UserItems.Item item = icon.getMouseOveredItem();
					ShopItemPopup.previewItem(item, getKWTManager());
				}
			}
		}
	}

	/**
	 * Returns true only for the tile containers, not for the cancel, reset or prize buttons.
	 */
	public boolean isControllerTarget(Component child) {
		for (int i = 0; i < items.length; i++)
			if (items[i].cnt == child)
				return true;

		return false;
	}

}
