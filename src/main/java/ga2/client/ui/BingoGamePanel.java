/*
 * Runs a modal bingo draw animation for one card. setData loads the card numbers, the drawn
 * sequence, the draw count and the reward, then builds the 5x5 card, the grid of drawn numbers and
 * the prize list. The first click on the grail area starts the draws. electNext starts one thread
 * per draw; it shows a ball and waits until that ball's thread is interrupted by the ball's
 * "shownum" event, a click or skip mode, then updates card, drawn grid and prize list and chains
 * the next draw. After the hitnum-th draw the prize roulette runs, and its "rouletstop" event
 * shows the reward and closes the window.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.BingoData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;

import raldelin.geom.KMath;
import raldelin.geom.Rect3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

public class BingoGamePanel extends Window
{
	KWTStruct srt;
	/**
	 * Library templates copied for each drawn-number cell, card cell and grail ball.
	 */
	ContainerData enumcd, cnumcd, bnumcd;
	
	PrizeList prize;
	
	BingoCard card;
	HolyGrail grail;
	
	ElectList elect;
	
	/**
	 * Number of draws to play; electdata holds the draws in order, numdata the card cells with 0
	 * meaning a free cell, and elected counts draws already started.
	 */
	int hitnum;
	int[] numdata;
	int[] electdata;
	int elected;
	
	BingoData bd;
	int prizeid, itemid;

	/**
	 * clickskip chooses toggle-style skipping over hold-to-skip; skipping is read by the draw
	 * threads to shorten waits.
	 */
	boolean clickskip, skipping;
	
	class PrizeList extends BingoTradePanel.PrizeList
	{
		int selected;
		
		/**
		 * Disables entries whose end is below minhit and stops at the first one that reaches it,
		 * which becomes selected; e.g. ends 3,4,5 with minhit 4 disable the first and select the
		 * second. If every entry is below minhit, none is selected.
		 */
		void setData(BingoData.PrizeData[] data, int minhit)
		{
			setData(data);
			int l;
			for (l=0; l<list.length; l++)
				if (list[l].end < minhit) ((ListItem)list[l]).disable();
				else break;
			if (l != list.length) ((ListItem)list[l]).select();
		}
		
		ListItem createListItem(int _idx)
		{
			return new ListItem(_idx);
		}
		
		/**
		 * num is the number of draws done so far. Before the last draw, later entries whose range
		 * holds num plus the card's current minimum missing count become selected, e.g. 3 draws
		 * with 2 missing targets 5. On the last draw the selected entry plays its hit.
		 */
		void show(int idx)
		{
			int num = idx + 1;
			if (num != hitnum)
			{
				int min = card.getMinHit();
				for (int l=selected+1; l<list.length; l++)
					if (list[l].start <= num + min && list[l].end >= num + min)
						((ListItem)list[l]).select();
			}
			else
			{
				((ListItem)list[selected]).hit();
			}
		}
		
		/**
		 * n is how many draws remain before the selected entry's end. For n=0 the rate is 3.0 and
		 * for n=2 it is 0.6. It drops to exactly 0.2 at n=7 and is held at the 0.1 floor from
		 * n=15. The grail ball uses this rate to choose its animation speed and shine script.
		 */
		float getTimeRate(int idx)
		{
			int n = list[selected].end - idx;
			return Math.max(0.1f, 1.5f/(n+0.5f));
		}
		
		class ListItem extends BingoTradePanel.PrizeList.ListItem
		{
			ListItem(int index)
			{
				super(index);
			}
			
			/**
			 * Passes itemid, the prize's item count and a random value to the roulette and
			 * registers the panel, so that the roulette's "rouletstop" event reaches
			 * actionPerformed.
			 */
			void hit()
			{
				if (cnt != null)
				{
					cnt.skipFrameTo(3.0f);
					
					roulet.setScriptArgument(0, itemid);
					roulet.setScriptArgument(1, bd.getPrize(prizeid).item.length);
					roulet.setScriptArgument(2, KMath.rndi(10));
					roulet.addActionListener(BingoGamePanel.this);
					roulet.performMethod("start");
				}
			}
			
			/**
			 * Drops the previously selected entry to the disabled frame before recording this one,
			 * so at most one entry shows as selected.
			 */
			void select()
			{
				((ListItem)list[selected]).disable();
				selected = idx;
				if (cnt != null) cnt.skipFrameTo(1.0f);
			}
			
			void disable()
			{
				if (cnt != null) cnt.skipFrameTo(2.0f);
			}
		}
	}
	
	public BingoGamePanel()
	{
		// Chinese-language clients load their own layout file.
		if (GameSetting.getSetting().isLanguage("cn"))
			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/bingogame_cn.kwt");
		else
			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/bingogame.kwt");
		setStruct(srt);
		
		bnd.set(srt.bnd);
		
		enumcd = (ContainerData)srt.getLibrary().getPanel("e:electnum");
		cnumcd = (ContainerData)srt.getLibrary().getPanel("e:cardnum");
		bnumcd = (ContainerData)srt.getLibrary().getPanel("e:ballnum");
		
		prize = new PrizeList();
		((Container)findNamedComponent("listcnt", this)).add(prize);
		
		card = new BingoCard();
		card.setContainer((Container)findNamedComponent("card", this));
		
		grail = new HolyGrail();
		grail.setContainer((Container)findNamedComponent("grail", this));
		
		elect = new ElectList();
		elect.setContainer((Container)findNamedComponent("elect", this));
	
		setModal(true);
		startmethod = "show";
		endmethod = "hide";
		
		ClientSetting cs = ClientSetting.getSetting();
		// Read once here, so a change to the setting affects only panels created afterwards.
		clickskip = cs.disp.clickskipmode;
	}
	
	void setData(int bid, BingoData.BingoCardData cd)
	{
		hitnum = cd.hitnum;
		numdata = cd.numbers;
		elected = 0;
		electdata = cd.getElectData();
		bd = GameSetting.getSetting().getBingo(bid);
		prize.setData(bd.prize, cd.getMinHit());
		prizeid = cd.prizeid;
		itemid = cd.itemid;
		// The reward is parked globally and handed out once by actionPerformed after the roulette
		// stops.
		GetAmped2.getAmped2().bingoreward = bd.getPrize(prizeid).getItem(itemid);
		
		card.setData();
		elect.setData();
	}
	
	private synchronized void electNext()
	{
		if (elected < hitnum)
		{
			// The thread takes its draw index from elected, then sleeps until interrupted. While
			// skipping, it interrupts its own ball each second. The catch block does the real
			// work: it marks the card, the drawn grid and the prize list, pauses 50 ms when
			// skipping or 500 ms otherwise, and starts the next draw. The chain ends once elected
			// reaches hitnum.
			new Thread() { public void run()
			{
				int e = elected++;
				try
				{
					grail.elect(e, this);
					while (true)
					{
						if (skipping) grail.interrupt(e);
						Thread.sleep(1000);
					}
				}
				catch (InterruptedException ex)
				{
					card.show(e);
					elect.show(e);
					prize.show(e);
					try { Thread.sleep(skipping ? 50 : 500); }
					catch (Exception ex2) {}
					electNext();
				}
			}}.start();
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if ("rouletstop".equals(e.getActionCommand()))
		{
			// 賞品ゲットパネル表示
			if (GetAmped2.getAmped2().bingoreward != null)
			{
				TreasureGetPanel2 t = new TreasureGetPanel2();
				t.setup(0, 0, new UserItems.Item[] { GetAmped2.getAmped2().bingoreward });
				AmpedDialog.showAmpedDialog(t, getKWTManager());
				GetAmped2.getAmped2().bingoreward = null;
			}
			end();
		}
	}
	
	class BingoCard
	{
		private static final int MAX_COL = 5;
		private static final int MAX_ROW = 5;
		
		Container cnt;
		Container panel;
		Lines lines;
		Number[] numbers;
		
		void setContainer(Container c)
		{
			cnt = c;
			panel = (Container)BingoGamePanel.findNamedComponent("panel", c);
		}
		
		void setData()
		{
			panel.clear();
			
			lines = new Lines();
			numbers = new Number[Math.min(numdata.length, 25)];
			for (int l=0; l<numbers.length; l++)
			{
				numbers[l] = new Number();
				// Index l goes to column l/5 and row l%5, so the five cells of each index group
				// l/5 are stacked in one column.
				numbers[l].setContainer(l/MAX_COL, l % MAX_ROW);
				numbers[l].setData(numdata[l]);
			}
		}
		
		// min number to finish bingo
		int getMinHit()
		{
			int min = 5;
			for (int l=0; l<lines.line.length; l++)
			{
				min = Math.min(min, lines.getRest(l));
			}
			
			return min;
		}
		
		/**
		 * Only the first card cell equal to the drawn number is marked; a number absent from the
		 * card leaves the card unchanged.
		 */
		void show(int idx)
		{
			int hnum = electdata[idx];
			for (int l=0; l<numdata.length; l++)
			{
				if (hnum == numdata[l])
				{
					numbers[l].hit();
					lines.perform(l);
					break;
				}
			}
		}
		
		class Number
		{
			Container cnt;
			TextFigure num;
			Container refx;
			Container befx;
			boolean free, hit, reach, bingo;
			
			void setContainer(int col, int row)
			{
				cnt = new Container();
				cnt.setContainerData(cnumcd, srt.getLibrary());
				cnt.bnd.set(cnumcd.bnd);
				cnt.bnd.x = (cnt.bnd.w + 5) * col;
				cnt.bnd.y = (cnt.bnd.h + 5) * row;
				cnt.updateMatrix();
				
				panel.add(cnt);
				
				refx = (Container)findNamedComponent("reach", cnt);
				befx = (Container)findNamedComponent("bingo", cnt);
				num = (TextFigure)findNamedFigure("num", cnt);
			}
			
			void setData(int n)
			{
				// A zero marks the free cell, shown blank on frame 5 and never hit.
				free = (n==0);
				num.setText(free ? "" : String.valueOf(n));
				cnt.skipFrameTo(free ? 5 : 0);
			}
			
			void hit()
			{
				if (!free)
				{
					hit = true;
					cnt.performMethod("hit");
				}
			}
			
			void reach()
			{
				if (!reach)
				{
					reach = true;
					// The cell still missing from a reach line plays "last"; cells already filled
					// play "reach". Each cell plays it at most once.
					refx.performMethod(!hit && !free ? "last" : "reach");
				}
			}
			
			void bingo()
			{
				if (!bingo)
				{
					bingo = true;
					befx.performMethod("bingo");
				}
			}
			
			void resetEfx()
			{
				refx.cancelMethod();
				refx.skipFrameTo(0.0f);
				befx.cancelMethod();
				befx.skipFrameTo(0.0f);
			}
		}
		
		class Lines
		{
			int[] line;
			boolean[] reach;
			
			Lines()
			{
				line = new int[12];
				reach = new boolean[12];
				
				// Free cells are counted up front so they act as already filled.
				for (int l=0; l<numdata.length; l++)
					if (numdata[l] == 0) perform(l);
			}
			
			void count(int idx)
			{
				line[idx / MAX_COL]++;
				line[(idx % MAX_ROW) + MAX_COL]++;
				if (idx % (MAX_COL+1) == 0) line[MAX_COL + MAX_ROW]++;
				if (idx>0 && idx<=MAX_COL * (MAX_ROW-1) && idx % (MAX_COL-1) == 0)
					line[MAX_COL + MAX_ROW + 1]++;
			}
			
			int getRest(int li)
			{
				return 5 - line[li];
			}
			
			boolean perform(int idx)
			{
				count(idx);
				boolean bingo = false;
				for (int l=0; l<line.length; l++)
				{
					if (!bingo && line[l] == 4 && reach[l] == false)
					{
						reach[l] = true;
						for (int k=0; k<MAX_COL; k++)
						{
							int n = (l < MAX_COL) ? l * MAX_COL + k :
								l < (MAX_COL + MAX_ROW) ? l-MAX_COL + k * MAX_COL :
								l == (MAX_COL + MAX_ROW) ? k * (MAX_COL+1) :
								k * (MAX_COL-1) + MAX_COL-1;
							numbers[n].reach();
						}
					}
					else if (line[l] == 5)
					{
						if (!bingo)
						{
							bingo = true;
							for (int k=0; k<numbers.length; k++)
								numbers[k].resetEfx();
						}
						for (int k=0; k<MAX_COL; k++)
						{
							int n = (l < MAX_COL) ? l * MAX_COL + k :
								l < (MAX_COL + MAX_ROW) ? l-MAX_COL + k * MAX_COL :
								l == (MAX_COL + MAX_ROW) ? k * (MAX_COL+1) :
								k * (MAX_COL-1) + MAX_COL-1;
							numbers[n].bingo();
						}
					}
				}
				
				return bingo;
			}
		}
	}
	
	class HolyGrail extends MouseAdaptor
	{
		Container cnt;
		KGLCanvas canvas;
		TextFigure elenum;
		Container skip;
		
		void setContainer(Container c)
		{
			cnt = c;
			canvas = (KGLCanvas)findNamedComponent("canvas", c);
			// Size 1 uses the XGA model; any other size uses the default one.
			switch (LookAndFeel.getLAF().getSize())
			{
			case 0: default:
				canvas.setKGL("stage/shrine/holygrail_bingo.scm");
				break;
			case 1:
				canvas.setKGL("stage/shrine/holygrail_bingo_xga.scm");
				break;
			}
			KGLScriptModel kgl = (KGLScriptModel)canvas.getKGL();
			if (kgl != null && kgl.data != null)
			{
				kgl.setEdge(true);
				canvas.fit(new Rect3D(kgl.data.bounds).scale(3.0f));
			}
			
			elenum = (TextFigure)findNamedFigure("enum", c);
			elenum.setText("00");
			
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			cnt.addMouseListener(this);
			
			skip = (Container)findNamedComponent("skip", c);
			skip.setVisible(false); // 最初は非表示
			
			canvas.startScript("start");
			cnt.performMethod("start");
			
			// Offsets the controller cursor position within the grail container.
			BingoGamePanel.this.grail.cnt.setControlPosOffset(90, 135);
		}
		
		void start()
		{
			cnt.cancelMethod();
			cnt.findComponent("start").setVisible(false);
			// The skip button is only shown when not using controller input.
			skip.setVisible(!KWTManager.isPS4Control()); // コントローラでない時だけ表示
			
			electNext();
		}
		
		void interrupt(int idx)
		{
			if (num[idx] != null) num[idx].interrupt(true);
		}
		
		/**
		 * One ball per draw index, allocated lazily by the first ball created.
		 */
		private Number[] num;
		
		private void elect(int idx, Thread th) throws InterruptedException
		{
			if (canvas.isScriptRunning())
				canvas.stopScript();
			
			// Shows the one-based draw number with two digits, e.g. index 0 as "01".
			elenum.setText(String.format("%02d", idx+1));
			
			Number num = new Number(idx, th);
			num.setContainer(electdata[idx]);
			num.show();
		}
		
		class Number implements ActionListener
		{
			int idx;
			Container cnt;
			Container tens, ones;
			private Thread playthread;
			private boolean done;
			
			Number(int index, Thread th)
			{
				idx = index;
				playthread = th;
				if (num == null) num = new Number[electdata.length];
				num[idx] = this;
			}
			
			/**
			 * The tens and ones digits are frames, e.g. 37 shows frames 3 and 7. The ball stays
			 * hidden until show.
			 */
			void setContainer(int num)
			{
				cnt = new Container();
				cnt.setContainerData(bnumcd, srt.getLibrary());
				cnt.bnd.set(bnumcd.bnd);
				cnt.p.setPosition(49.0f, 12.0f);
				cnt.updateMatrix();
				
				tens = (Container)findNamedComponent("tens", cnt);
				ones = (Container)findNamedComponent("ones", cnt);
				
				cnt.setVisible(false);
				setNumber(num);
				
				HolyGrail.this.cnt.add(cnt);
			}
			
			void setNumber(int num)
			{
				tens.skipFrameTo(num / 10);
				ones.skipFrameTo(num % 10);
			}
			
			void show()
			{
				// A low rate (far from the selected prize's end) gives speed argument 10 and
				// "shine3"; below 0.6 gives 4 and "shine2"; otherwise 2 and "shine". The previous
				// ball hides with the same argument.
				float r = prize.getTimeRate(idx);
				int arg = (r<0.2f) ? 10 : (r<0.6f) ? 4 : 2;
				
				if (idx > 0)
					HolyGrail.this.num[idx-1].hide(arg);
				cnt.setVisible(true);
				cnt.setScriptArgument(0, arg);
				cnt.addActionListener(this);
				cnt.performMethod("show");
				canvas.startScript((r<0.2f) ? "shine3" : (r<0.6f) ? "shine2" : "shine");
			}
			
			/**
			 * Wakes the waiting draw thread at most once, because playthread is cleared. Skip
			 * stays visible only while later draws remain. A click or skip cuts the show animation
			 * short and plays "dis", while the "shownum" event lets it finish.
			 */
			synchronized void interrupt(boolean click)
			{
				if (playthread != null && !playthread.isInterrupted())
				{
					playthread.interrupt();
					playthread = null;
					skip.setVisible(idx+1 < hitnum && !KWTManager.isPS4Control());
					if (click)
					{
						cnt.cancelMethod();
						cnt.performMethod("dis");
						canvas.startScript("appear");
					}
				}
			}
			
			void hide(int arg)
			{
				// Guards against hiding the same ball twice.
				if (done) return;
				done = true;
				cnt.setScriptArgument(0, arg);
				cnt.performMethod("hide");
			}
			
			public void actionPerformed(ActionEvent e)
			{
				if ("shownum".equals(e.getActionCommand()))
				{
					this.interrupt(false);
				}
			}
		}
		
		/**
		 * With clickskip, each press toggles skipping. Otherwise skipping lasts only while the
		 * button is held, and release or exit clears it. The first press elsewhere starts the
		 * game, and later presses cut the current ball short. During the last draw elected equals
		 * hitnum, so clicks cannot cut that ball short and only skipping can.
		 */
		public void mousePressed(MouseEvent e)
		{
			Object src = e.getSource();
			if (src == skip)
			{
				if (clickskip)
				{
					skipping = !skipping;
					skip.skipFrameTo(skipping ? 1 : 0);
				}
				else
					skipping = true;
			}
			else if (!started)
			{
				started = true;
				start();
			}
			else if (elected>0 && elected<hitnum)
			{
				interrupt(elected-1);
			}
		}
		
		public void mouseReleased(MouseEvent e)
		{
			if (e.getSource() == skip && !clickskip)
				skipping = false;
		}
		
		public void mouseEntered(MouseEvent e)
		{
			if (e.getSource() == skip && !clickskip)
				skip.skipFrameTo(1.0f);
		}
		
		public void mouseExited(MouseEvent e)
		{
			if (e.getSource() == skip && !clickskip)
			{
				skipping = false;
				skip.skipFrameTo(0.0f);
			}
		}
		
		private boolean started;
	}
	
	class ElectList
	{
		private static final int MAX_COL = 15;
		private static final int MAX_ROW = 5;
		
		Container cnt;
		Container panel;
		Number[] numbers;
		
		void setContainer(Container c)
		{
			cnt = c;
			panel = (Container)BingoGamePanel.findNamedComponent("c_num", c);
		}
		
		void setData()
		{
			panel.clear();
			
			// Drawn numbers fill a 15-wide grid in draw order, e.g. draw 17 at column 2, row 1. At
			// most 75 are shown.
			numbers = new Number[Math.min(electdata.length, 75)];
			for (int l=0; l<numbers.length; l++)
			{
				numbers[l] = new Number();
				boolean h = false;
				for (int k=0; k<numdata.length; k++)
					if (h = (electdata[l] == numdata[k])) break;
				numbers[l].setContainer(l % MAX_COL, l / MAX_COL, h);
				numbers[l].setData(electdata[l]);
			}
		}
		
		void show(int idx)
		{
			if (numbers[idx] != null) numbers[idx].show();
		}
		
		class Number
		{
			Container cnt;
			TextFigure num;
			
			void setContainer(int col, int row, boolean h)
			{
				cnt = new Container();
				cnt.setContainerData(enumcd, srt.getLibrary());
				cnt.bnd.set(enumcd.bnd);
				cnt.bnd.x = (cnt.bnd.w + 5) * col;
				cnt.bnd.y = (cnt.bnd.h + 4) * row;
				cnt.updateMatrix();
				
				panel.add(cnt);
				
				num = (TextFigure)findNamedFigure("num", cnt);
				
				if (!h)
				{
					cnt.removeFigure(findNamedFigure("hit", cnt));
				}

			}
			
			void setData(int n)
			{
				num.setText(String.valueOf(n));
			}
			
			void show() { if (cnt != null) cnt.performMethod("show"); }
			void hide() { if (cnt != null) cnt.performMethod("hide"); }
		}
	}
	
	// コントローラのターゲット処理
	public boolean isControllerTarget(Component child)
	{
		// Only the grail container takes controller focus.
		if (grail.cnt == child) return true;
		return false;
	}
	
	// PS4コントローラからのキー処理
	public boolean processKeyEvent(KeyEvent ke)
	{
		// With controller input, key code 27 turns skipping on and consumes the key; nothing here
		// turns it off again.
		if (KWTManager.PS4_CONTROL && ke.getKeyCode() == 27)
		{
			skipping = true;
			ke.consume();
			return true;
		}
		else return super.processKeyEvent(ke);
	}
}
