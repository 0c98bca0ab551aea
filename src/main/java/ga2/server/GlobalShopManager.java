/*
 * Runs one shop state machine per vender slot and routes player requests and incoming shop
 * messages to it. Each GlobalShop holds a current State. A background pass calls that state's
 * maintain, which writes to the setting database and broadcasts shop messages through proc. The
 * state only changes when processGlobalShop delivers the matching command string (preopen, ready,
 * preclose, close) to processCommand. Status and item info live in a shared GlobalShopInfo guarded
 * by infolock, and the customers of an open shop live in an Inttable guarded by itself.
 * RotenInfoCreator builds each opening's items by placing stock thresholds and prices on a curve,
 * and main is a console tool that prints those curves.
 */
package ga2.server;

import ga2.data.GlobalShopData;
import ga2.data.GlobalShopData.GlobalVender;
import ga2.data.GlobalShopData.ItemProp;
import ga2.data.GlobalShopData.SoldInfo;
import ga2.data.GlobalShopData.Status;
import ga2.data.UserItems;
import ga2.data.UserItems.Item;
import ga2.data.net.AmpedException;
import ga2.data.net.GlobalShopInfo;
import ga2.data.net.PurchaseLog;
import ga2.data.net.RotenInfo;
import ga2.data.net.RotenInfo.Global;
import ga2.data.net.UseRMItemInfo;
import ga2.data.net.UserLog;
import ga2.setting.GameSetting;
import ga2.stage.event.LoungeEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class GlobalShopManager
{
	
	private final ChannelServerProcess proc;
	private final GlobalShop[] shoplist;
	/**
	 * When false, maintain() never schedules a pass, so this process only reacts to incoming shop
	 * messages.
	 */
	private final boolean maintain;
	/**
	 * Cleared by finish(). After that, enter and buy throw, leave and processGlobalShop do
	 * nothing, getShop returns null and no new maintenance pass starts.
	 */
	private boolean valid;
	
	public GlobalShopManager(ChannelServerProcess proc, boolean maintain, Object obj) throws AmpedException
	{
		this.proc = proc;
		this.maintain = maintain;
		// If setup throws, the constructor fails, so no manager exists without a shop array.
		this.shoplist = setup(proc, obj);
		this.valid = true;
	}
	
	
	public void finish()
	{
		valid = false;
	}
	public boolean isValid(){ return valid; }
	
	/**
	 * The array length comes from the configured vender list, not from obj, so a vender with no
	 * GlobalShopInfo keeps a null slot that getShop later reports as missing. Null entries and ids
	 * at or past the vender count are skipped, and a later entry with the same venderid replaces
	 * an earlier one. Anything but a GlobalShopInfo[] fails with 129.
	 */
	public GlobalShop[] setup(ChannelServerProcess proc, Object obj) throws AmpedException
	{
		if(obj instanceof GlobalShopInfo[])
		{
			GlobalShopInfo[] gsi = (GlobalShopInfo[])obj;
			GlobalShopData d = GameSetting.getSetting().globalshop;
			GlobalShop[] s = new GlobalShop[d.vender.length];
			for(int idx=0; idx < gsi.length; idx++)
			{
				GlobalShopInfo i = gsi[idx];
				if(i == null) continue;
				if(i.venderid >= s.length) continue;
				s[i.venderid] = new GlobalShop(proc, i);
			}
			return s;
		}
		else
		{
			throw new AmpedException(129);
		}
	}
	
	
	public void maintain()
	{
		// Skips when maintenance is disabled here, after finish(), or while a previous pass is
		// still running.
		if(!maintain || !valid) return;
		if(maintainer.running) return;
		// running is raised before the task is submitted, so a call arriving meanwhile does not
		// queue a second pass; the Maintainer clears it when its pass ends.
		maintainer.running = true;
		proc.getThreadPool().start(maintainer);
	}
	
	private final Maintainer maintainer = new Maintainer();
	private class Maintainer implements Runnable
	{
		volatile boolean running = false;
		
		public void run()
		{
			for(int i=0; i < shoplist.length; i++)
			{
				GlobalShop gs = shoplist[i];
				if(gs == null) continue;
				try
				{
					gs.maintain();
				}
				catch(Exception ex)
				{
					// A shop whose maintain throws is forced back to InvalidStatus, so the next
					// pass rebuilds its status and items instead of retrying the failing state;
					// the remaining shops in this pass are still visited.
					ex.printStackTrace();
					System.out.println("GlobalShop maintain failed. reset shop - " + i);
					gs.reset();
				}
			}
			running = false;
		}
	}
	
	/**
	 * Returns null for a finished manager, an id outside the array, or an empty slot; callers turn
	 * null into error 130 or ignore the call.
	 */
	private GlobalShop getShop(int venderid)
	{
		if(!valid) return null;
		if(shoplist == null) return null;
		if(venderid < 0 || venderid >= shoplist.length) return null;
		return shoplist[venderid];
	}
	
	
	/**
	 * The item view is fetched before the player is registered, so a shop whose state refuses
	 * getRotenInfo (every state but Ready) rejects entry with 130 and never adds the player.
	 */
	public RotenInfo enter(ChannelServerEntry e, final int venderid)
		throws AmpedException
	{
		if(!valid) throw new AmpedException(130);
		GlobalShop shop = getShop(venderid);
		if(shop == null) throw new AmpedException(130);
		RotenInfo ri = shop.getRotenInfo();
		if(ri == null){ throw new AmpedException(130); }
		shop.enter(e);
		return ri;
	}
	
	public void leave(ChannelServerEntry e, final int venderid)
	{
		if(!valid) return;
		GlobalShop shop = getShop(venderid);
		if(shop == null) return;
		shop.leave(e);
	}

	public Object buy(ChannelServerEntry e,
			final int venderid, final int openid, final int idx, final int num)
		throws AmpedException
	{
		if(!valid) throw new AmpedException(133);
		GlobalShop shop = getShop(venderid);
		if(shop == null) throw new AmpedException(130);
		return shop.buy(e, openid, idx, num);
		
	}
	
	/**
	 * An Object[] is unpacked and each element handled in order through this same method, so an
	 * array holding a Status, a RotenInfo.Global and then a command string stores the data before
	 * the command switches state. Unknown message types are ignored.
	 */
	public void processGlobalShop(final int venderid, final Object arg)
	{
		if(!valid) return;
		GlobalShop shop = getShop(venderid);
		if(shop == null) return;
		if(arg instanceof Object[])
		{
			int num = RaldelinUtil.argc(arg);
			for(int i=0; i < num; i++)
			{
				processGlobalShop(venderid, RaldelinUtil.argv(arg, i));
			}
		}
		else if(arg instanceof GlobalShopData.SoldInfo)
		{
			shop.processSoldInfo((GlobalShopData.SoldInfo)arg);
		}
		else if(arg instanceof GlobalShopData.Status)
		{
			shop.processStatus((GlobalShopData.Status)arg);
		}
		else if(arg instanceof RotenInfo.Global)
		{
			shop.processRotenInfo((RotenInfo.Global)arg);
		}
		else if(arg instanceof String)
		{
			shop.processCommand((String)arg);
		}
	}
	
	
	
	
	
	
	/**
	 * Public calls forward to the current state; an operation a state does not support either
	 * throws 130 or does nothing.
	 */
	private static class GlobalShop
	{
		final ChannelServerProcess proc;
		
		private final Object infolock = new Object();
		/**
		 * States replace its status and info with clones of incoming messages under infolock, and
		 * buying and item views read them under the same lock.
		 */
		private final GlobalShopInfo gsinfo;
		private final GlobalVender vender;
		
		/**
		 * setupState in the constructor replaces this, so Uninit is the state only while
		 * construction is in progress.
		 */
		private State state = new Uninit();	
		/**
		 * Lounges that receive this shop's lounge events: the vender's own lounge, plus lounge 8
		 * when the settings define it.
		 */
		byte[] loungeid;
		
		/**
		 * Together with prevstate, records that the current state object already completed a
		 * maintain that returned true, so GlobalShop.maintain skips it until a new state is
		 * installed.
		 */
		private boolean maintainflag;
		private State prevstate;
		
		
		GlobalShop(ChannelServerProcess proc, GlobalShopInfo gsi)
		{
			this.proc = proc;
			this.gsinfo = gsi.clone();
			this.vender = GameSetting.getSetting().globalshop.getVender(gsi.venderid);
			if(GameSetting.getSetting().getLounge(8) != null)
				this.loungeid = new byte[]{(byte)vender.loungeid, 8};
			else
				this.loungeid = new byte[]{(byte)vender.loungeid};
			setupState();
		}
		
		
		/**
		 * A missing status, or one made under a different createid, goes to InvalidStatus to be
		 * rebuilt. A closed status goes to Closed. An open status without item info goes to
		 * InvalidStatus. Everything else goes to Preopen, which resumes or reopens the stored
		 * opening.
		 */
		private void setupState()
		{
			GlobalShopData.Status s = gsinfo.status;
			RotenInfo.Global i = gsinfo.info;
			if(s == null || s.createid != vender.createid)
				state = new InvalidStatus();
			else if(s.isClosed())
				state = new Closed();
			else if(i == null)
				state = new InvalidStatus();
			else
				state = new Preopen();
		}
		
		
		/**
		 * Runs each state object's maintain until it returns true, then skips that object.
		 * Example: Preopen.maintain returns true after broadcasting "ready", and later passes skip
		 * it until the "ready" command installs Ready. Ready's maintain returns false on every
		 * pass until its close condition holds.
		 */
		void maintain() throws Exception
		{
			// The state is read once, so the skip check and the call use the same object even if a
			// message swaps state meanwhile.
			State s = state;
			if(maintainflag && s == prevstate) return;
			maintainflag = false;
			prevstate = null;
			
			boolean b = s.maintain();
			if(b)
			{
				maintainflag = true;
				prevstate = s;
			}
		}
		
		
		/**
		 * Drops to InvalidStatus and sends the same lounge event code 2 that Ready sends on
		 * closing. The new state object differs from prevstate, so the next pass runs it.
		 */
		void reset()
		{
			state = new InvalidStatus();
			proc.sendLoungeEvent(LoungeEvent.create(
				-1, 2, loungeid, gsinfo.venderid));
		}
		
		
		RotenInfo getRotenInfo() throws AmpedException
		{
			return state.getRotenInfo();
		}
		void enter(ChannelServerEntry e) throws AmpedException
		{
			state.enter(e);
		}
		void leave(ChannelServerEntry e)
		{
			state.leave(e);
		}
		Object buy(ChannelServerEntry e, int openid, int idx, int num) throws AmpedException
		{
			return state.buy(e, openid, idx, num); 
		}
		void processStatus(GlobalShopData.Status stat)
		{
			state.processStatus(stat);
		}
		void processRotenInfo(RotenInfo.Global ri)
		{
			state.processRotenInfo(ri);
		}
		void processSoldInfo(GlobalShopData.SoldInfo si)
		{
			state.processSoldInfo(si);
		}
		void processCommand(String cmd)
		{
			state.processCommand(cmd);
		}
		
		/**
		 * Fresh status for a new opening under the vender's current createid with statusid 0;
		 * Closed and InvalidStatus store and broadcast it.
		 */
		private GlobalShopData.Status createStatus(int openid)
		{
			GlobalShopData.Status stat = new GlobalShopData.Status();
			stat.createid = vender.createid;
			stat.openid = openid;
			stat.statusid = 0;
			return stat;
		}
		
		
		
		
		
		/**
		 * maintain returns true once the phase's database and broadcast work is done, and
		 * GlobalShop.maintain then stops repeating it.
		 */
		interface State
		{
			boolean maintain() throws Exception;
				
			void enter(ChannelServerEntry e) throws AmpedException;
		
			void leave(ChannelServerEntry e);
			
			Object buy(ChannelServerEntry e, int openid, int idx, int num) throws AmpedException;
			
			RotenInfo getRotenInfo() throws AmpedException;
			
			void processStatus(GlobalShopData.Status stat);
			
			void processRotenInfo(RotenInfo.Global ri);
		
			void processSoldInfo(GlobalShopData.SoldInfo si);
			
			void processCommand(String cmd);
		}
		
		
		class Uninit implements State
		{
			/**
			 * Returning true means this state is maintained at most once.
			 */
			public boolean maintain()
			{
				return true;
			}

			public void enter(ChannelServerEntry e) throws AmpedException
			{
				throw new AmpedException(130);
			}
			
			public void leave(ChannelServerEntry e)
			{
			}

			public Object buy(ChannelServerEntry e, int openid, int idx, int num)
				throws AmpedException
			{
				throw new AmpedException(130);
			}

			public RotenInfo getRotenInfo() throws AmpedException
			{
				throw new AmpedException(130);
			}

			public void processStatus(Status stat)
			{
			}
			public void processRotenInfo(RotenInfo.Global ri)
			{
			}
			public void processSoldInfo(GlobalShopData.SoldInfo si)
			{
			}
			
			public void processCommand(String cmd)
			{
			}
		}
		
		
		
		/**
		 * Rebuilds a shop from scratch: it picks a new opening id, generates default items, stores
		 * the status and broadcasts status, items and "preopen". Incoming status and info are
		 * kept, so they are in place when Preopen takes over.
		 */
		class InvalidStatus implements State
		{
			public boolean maintain() throws Exception
			{			
				GlobalShopData.Status s = gsinfo.status;
				int openid;
				// With no stored status, the next id comes from the database; otherwise it is the
				// stored openid plus one whatever the createid, e.g. 41 becomes 42.
				if(s == null)
				{
					Object o = proc.getSettingDatabaseConnector().command("glsnextid", gsinfo.venderid);
					openid = RaldelinUtil.argi(o, 0);
				}
				else if(s.createid != vender.createid)
				{
					openid = s.openid + 1;
				}
				else
				{
					openid = s.openid + 1;
				}
				
				GlobalShopData.Status stat = createStatus(openid);
				// Default items take each item's default stock and ignore any previous stock.
				RotenInfo.Global ri = new RotenInfoCreator.Default(gsinfo.venderid, openid).create();
				proc.getSettingDatabaseConnector().command(
					"glsnewstatus", new Object[]{gsinfo.venderid, stat});
				proc.sendGlobalShop(gsinfo.venderid, stat, ri, "preopen");
				
				return true;
			}
			
			public void processCommand(String cmd)
			{
				if("preopen".equals(cmd))
				{
					state = new Preopen();
				}
			}
			public void processStatus(Status stat)
			{
				synchronized(infolock){
				gsinfo.status = stat.clone();
				}
			}
			public void processRotenInfo(RotenInfo.Global ri)
			{
				synchronized(infolock){
				gsinfo.info = ri.clone();
				}
			}
			public void enter(ChannelServerEntry e) throws AmpedException
			{
				throw new AmpedException(130);
			}
			
			public void leave(ChannelServerEntry e)
			{
			}
			public Object buy(ChannelServerEntry e, int openid, int idx, int num) throws AmpedException
			{
				throw new AmpedException(130);
			}
			public RotenInfo getRotenInfo() throws AmpedException
			{
				throw new AmpedException(130);
			}
			public void processSoldInfo(SoldInfo si)
			{
			}
		}
		
		
		
		
		/**
		 * Opens the shop for the stored status, then sends lounge event code 1 in both branches.
		 */
		class Preopen implements State
		{
			public boolean maintain() throws Exception
			{
				RotenInfo.Global pre = gsinfo.info;
				// open() below acts on this clone; the shared status changes only through
				// processStatus.
				GlobalShopData.Status s = gsinfo.status.clone();
				RotenInfo.Global ri;
				boolean newinfo;
				
				// A differing openid means the stored items belong to the previous opening, e.g.
				// info openid 41 against status openid 42 after Closed advanced it, so stock is
				// refilled from the old items.
				if(pre.openid != s.openid)
				{
					ri = new RotenInfoCreator.FromPrev(gsinfo.venderid, s.openid, pre).create();
					newinfo = true;
				}
				else
				{
					ri = pre;
					newinfo = false;
				}
				
				// An already-open status whose items match is a resume: it only broadcasts
				// "ready". Otherwise the status is opened now, saved with the items through
				// glsopenshop, and broadcast with them.
				if(!newinfo && s.isOpened())
				{
					proc.sendGlobalShop(gsinfo.venderid, "ready");
				}
				else
				{
					long curtime = System.currentTimeMillis();
					s.open(curtime);
					proc.getSettingDatabaseConnector().command(
						"glsopenshop", new Object[]{gsinfo.venderid, curtime, ri});
					proc.sendGlobalShop(gsinfo.venderid, s, ri, "ready");
				}
				
				proc.sendLoungeEvent(LoungeEvent.create(
					-1, 1, loungeid, gsinfo.venderid));
				
				return true;
			}
			
			public void processCommand(String cmd)
			{
				if("ready".equals(cmd))
				{
					state = new Ready();
				}
			}
			public void processStatus(Status stat)
			{
				synchronized(infolock){
				gsinfo.status = stat.clone();
				}
			}
			public void processRotenInfo(RotenInfo.Global ri)
			{
				synchronized(infolock){
				gsinfo.info = ri.clone();
				}
			}
			public void enter(ChannelServerEntry e) throws AmpedException
			{
				throw new AmpedException(130);
			}
			
			public void leave(ChannelServerEntry e)
			{
			}
			public Object buy(ChannelServerEntry e, int openid, int idx, int num) throws AmpedException
			{
				throw new AmpedException(130);
			}
			public RotenInfo getRotenInfo() throws AmpedException
			{
				throw new AmpedException(130);
			}
			public void processSoldInfo(SoldInfo si)
			{
			}
		}
		
		
		
		
		
		/**
		 * Buying logic shared by Ready and Preclose. cust maps user id hash to entry; Ready hands
		 * the same table to Preclose, so players inside when closing starts can keep buying.
		 */
		abstract class Buyable implements State
		{
			protected final Inttable cust;
			
			Buyable(Inttable cust)
			{
				this.cust = cust;
			}
			
			
			public Object buy(ChannelServerEntry e, int openid, int idx, int num) throws AmpedException
			{
				// Only players registered through enter may buy; a mismatched openid also fails
				// with 133.
				if(!cust.containsKey(e.getUserIDHash())) throw new AmpedException(133);
				UserItems.Item item;
				Status s;
				int oldfrm = e.getUserData().items.getFreeRealMoney();
				
				synchronized(infolock)
				{
					// The openid check, the isBuyable check and the item copy happen under one
					// lock, so an incoming status or info change cannot fall between them.
					s = gsinfo.status;
					if(s.openid != openid)
						throw new AmpedException(133);
					if(!gsinfo.info.isBuyable(0, idx, num))
					{
						System.out.println("gls cheat:" + e.getUserData().userid);
						throw new AmpedException(141);
					}
					item = gsinfo.info.getItem(idx).clone();
				}
				
				int gmprice;
				int rmprice;
				// Example: an item of 5 units priced 300, bought with num 2, becomes 10 units for
				// 600.
				item.num *= num;
				item.price *= num;
				// 6 and 7 are the gettype values setItem assigns for money types 0 and 1, so 6
				// charges game money and 7 real money.
				switch(item.gettype)
				{
				case 6:
					gmprice = item.price;
					rmprice = 0;
					break;
				case 7:
					gmprice = 0;
					rmprice = item.price;
					break;
				default:
					throw new IllegalStateException();
				}
				
			
				UserItems items;
				// Changes are made on a clone, so the player's data stays untouched if a check
				// below fails or the real-money call throws.
				synchronized(e)
				{
					items = e.getUserData().items.clone();
				}
				if(items.getGameMoney() < gmprice
					|| items.getRealMoney() < rmprice 
					|| !items.isGetable(item))
				{
					throw new AmpedException(133);
				}
				
				
				item.gettime = System.currentTimeMillis();
				items.addGameMoney(-gmprice);
				items.addRealMoney(-rmprice);
				items.addItem(item, false, false);
				
				// A real-money price is charged first through the user database "userm" command;
				// any failure aborts with 133 before the player's items are replaced.
				if(rmprice > 0)
				{
					try
					{
						Object list = new Object[]{
							new UseRMItemInfo(
								10, item.kind, item.id, item.num, rmprice)
						};
						proc.getUserDatabaseConnector().command(
							"userm", new Object[]{e.getUserIDHash(), rmprice, list}, 10000000);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						throw new AmpedException(133, ex);
					}
				}
				
				synchronized(e)
				{
					e.getUserData().items = items.clone();
					e.ch.writeUserData_Oneway(e.getUserData(), true);
				}
				
				// Stock in gsinfo.info is not changed here; it changes only in processSoldInfo.
				GlobalShopData.SoldInfo soldinfo = new GlobalShopData.SoldInfo(
					e.getUserIDHash(), gsinfo.venderid, s.openid, idx, num);
				// A failure to record the sale is only printed; the purchase stands and is still
				// broadcast.
				try
				{
					proc.getSettingDatabaseConnector().command("glsbuyitem", soldinfo);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				proc.sendGlobalShop(gsinfo.venderid, soldinfo);
				
				// Example: venderid 3 and openid 0x1a give "3-1a"; longer results are cut to 8
				// characters.
				String action = String.format("%x-%x", gsinfo.venderid, s.openid);
				if(action.length() > 8) action = action.substring(0, 8);
				
				proc.getLogStorage().writeUserLog(
					new UserLog(
						e.ch.chid, e.getUserID(), "glsbuy", action)
						.setRecord(e.getUserData(), 0, -gmprice, -rmprice, oldfrm)
						.setItems(new Item[]{ item }, 0, 1, false));

				proc.getLogStorage().writePurchaseLogs(new PurchaseLog[]{
					new PurchaseLog(
						e.ch.chid, e.getUserID(), items,
						10, item, item.num,
						gmprice, rmprice, 0, oldfrm)
				});


				// Returns the sale record and the player's new item set.
				return new Object[]{soldinfo, items};
			}
			
			
			/**
			 * Other customers get "glshop_update" only when the item was not already sold out
			 * before this sale, so a sale counted against an empty item sends no update.
			 */
			public void processSoldInfo(GlobalShopData.SoldInfo si)
			{
				boolean lastsoldout;
				synchronized(infolock)
				{
					lastsoldout = gsinfo.info.isSoldOut(si.idx);
					gsinfo.info.soldout(si.uidhash, si.idx, si.num);
				}
				
				if(!lastsoldout)
				{
					sendAllCust("glshop_update", si, si.uidhash);
				}
			}
			
			
			/**
			 * Customers are copied under the lock and messaged after it is released. Disconnected
			 * ones are removed through the current state's leave, the customer whose hash equals
			 * ignore is skipped, and a send failure for one customer does not stop the rest.
			 */
			protected void sendAllCust(String cmd, Object arg, int ignore)
			{
				ChannelServerEntry e[];
				int num, i;
				synchronized(cust)
				{
					e = new ChannelServerEntry[cust.size()];
					num = cust.values(e);
					i = 0;
				}
				for(; i < num; i++)
				{
					if(!e[i].con.isConnected())
					{
						leave(e[i]);
						continue;
					}
					if(e[i].getUserIDHash() == ignore) continue;
					
					synchronized(e[i])
					{
						try
						{
							e[i].term.onewayCommand(null, cmd, arg);
						}
						catch(Exception ex)
						{
						}
					}
				}
			}
		}
		
		
		
		class Ready extends Buyable
		{
			private final float rate;
			
			
			Ready()
			{
				super(new Inttable());
				// java.util.Random with a fixed seed always yields the same first float, so every
				// Ready built for the same lasttime gets the same rate.
				rate = new Random(gsinfo.status.lasttime).nextFloat();
			}
			
			
			public boolean maintain() throws Exception
			{
				final long curtime = System.currentTimeMillis();
				GlobalShopData.Status s = gsinfo.status;
				
				// closeconduct decides from lasttime, now and rate. On closing, a closed status is
				// saved and broadcast with "preclose" when minimumtime is positive, otherwise with
				// "close", followed by lounge event code 2.
				if(vender.closeconduct.check(s.lasttime, curtime, rate))
				{
					GlobalShopData.Status stat = s.clone();
					stat.close(curtime);
					proc.getSettingDatabaseConnector().command(
						"glscloseshop", new Object[]{gsinfo.venderid, curtime});
					proc.sendGlobalShop(gsinfo.venderid, stat,
						(vender.minimumtime > 0) ? "preclose" : "close");
					proc.sendLoungeEvent(LoungeEvent.create(
						-1, 2, loungeid, gsinfo.venderid));
					return true;
				}
				else
				{
					return false;
				}
			}
			
			
			public void processCommand(String cmd)
			{
				if("close".equals(cmd))
				{	
					state = new Closed();
				}
				else if("preclose".equals(cmd))
				{
					long cur = System.currentTimeMillis();
					// Example: minimumtime 60 gives a closetime 65 seconds from now.
					long closetime = cur + (vender.minimumtime + 5) * 1000L;
					state = new Preclose(cust, closetime);
				}
			}
			
			public void processStatus(Status stat)
			{
				synchronized(infolock){
				gsinfo.status = stat.clone();
				}
			}
			
			public void enter(ChannelServerEntry e) throws AmpedException
			{
				synchronized(cust){
				cust.put(e.getUserIDHash(), e);
				}
			}
			
			public void leave(ChannelServerEntry e)
			{
				synchronized(cust){
				cust.remove(e.getUserIDHash());
				}
			}
			
			public RotenInfo getRotenInfo() throws AmpedException
			{
				RotenInfo.Global global;
				synchronized(infolock){
				global = gsinfo.info.clone();
				}
				return global;
			}
			
			/**
			 * Item info messages are ignored while open; sales reach the stock through
			 * processSoldInfo.
			 */
			public void processRotenInfo(Global ri)
			{
			}
		}
		
		
		
		
		/**
		 * No new entries or item views are allowed, but players already in cust may buy until
		 * closetime, after which maintain broadcasts "close".
		 */
		class Preclose extends Buyable
		{
			final long closetime;
			
			Preclose(Inttable cust, long closetime)
			{
				super(cust);
				this.closetime = closetime;
			}
			
			
			public boolean maintain() throws Exception
			{
				final long curtime = System.currentTimeMillis();

				if(curtime > closetime)
				{
					proc.sendGlobalShop(gsinfo.venderid, "close");
					return true;
				}
				else
				{
					return false;
				}
			}
			
			
			public void processCommand(String cmd)
			{
				if("close".equals(cmd))
				{	
					state = new Closed();
				}
			}
			
			/**
			 * Status messages are ignored; the closed status was already saved by Ready.
			 */
			public void processStatus(Status stat)
			{
			}
			public void enter(ChannelServerEntry e) throws AmpedException
			{
				throw new AmpedException(130);
			}
			
			public void leave(ChannelServerEntry e)
			{
				synchronized(cust){
				cust.remove(e.getUserIDHash());
				}
			}
			
			public RotenInfo getRotenInfo() throws AmpedException
			{
				throw new AmpedException(130);
			}
			
			public void processRotenInfo(Global ri)
			{
			}
		}
		
		
		
		
		
		
		class Closed implements State
		{
			private final float rate;
			
			public Closed()
			{
				// Seeded like Ready, so the same lasttime always gives the same rate.
				rate = new Random(gsinfo.status.lasttime).nextFloat();
			}
			
			public boolean maintain()
				throws Exception
			{
				final long curtime = System.currentTimeMillis();
				GlobalShopData.Status s = gsinfo.status;
				if(vender.nextconduct.check(s.lasttime, curtime, rate))
				{
					// The broadcast carries no items, so Preopen later finds the old info with the
					// older openid and restocks through FromPrev.
					GlobalShopData.Status stat = createStatus(s.openid + 1);
					proc.getSettingDatabaseConnector().command(
						"glsnewstatus", new Object[]{gsinfo.venderid, stat});
					proc.sendGlobalShop(gsinfo.venderid, stat, "preopen");
					return true;
				}
				return false;
			}
			
			public void processCommand(String cmd)
			{
				if("preopen".equals(cmd))
				{
					state = new Preopen();
				}
			}
			public void processStatus(Status stat)
			{
				synchronized(infolock){
				gsinfo.status = stat.clone();
				}
			}
			
			public void enter(ChannelServerEntry e) throws AmpedException
			{
				throw new AmpedException(130);
			}
			
			public void leave(ChannelServerEntry e)
			{
			}

			public Object buy(ChannelServerEntry e, int openid, int idx, int num)
				throws AmpedException
			{
				throw new AmpedException(130);
			}

			public RotenInfo getRotenInfo() throws AmpedException
			{
				throw new AmpedException(130);
			}

			public void processRotenInfo(Global ri)
			{
			}

			public void processSoldInfo(SoldInfo si)
			{
			}
		}
		
		
		
		
		
		
	}
	
	
	
	
	
	
	
	
	
	
	

	
	/**
	 * Builds the items for one opening from the vender settings; subclasses decide each item's
	 * stock, and the stock sets the price.
	 */
	static abstract class RotenInfoCreator
	{
		final int venderid;
		final int openid;
		
		RotenInfoCreator(int venderid, int openid)
		{
			this.venderid = venderid;
			this.openid = openid;
		}
		
		RotenInfo.Global create() throws AmpedException
		{
			GlobalVender vender = GameSetting.getSetting().globalshop.getVender(venderid);
			int itemnum = vender.getItemsNum();
			UserItems.Item[] items = new UserItems.Item[itemnum];
			ItemProp[] prop = new ItemProp[itemnum];
			for(int i=0; i < itemnum; i++)
			{
				GlobalVender.Item vi = vender.getItem(i);
				setItem(i, vi, items, prop);
			}
		
			RotenInfo.Global info = new RotenInfo.Global();
			// The result carries the openid, which Preopen compares against the status.
			info.setup(venderid, vender.ticketid, items, prop);
			info.openid = openid;
			return info;
		}		
		
		/**
		 * Money type 0 maps to gettype 6 (game money) and 1 to gettype 7 (real money); any other
		 * type fails with 129 and names the item.
		 */
		protected void setItem(int idx, GlobalVender.Item vi,
			UserItems.Item[] items, ItemProp[] props)
			throws AmpedException
		{
			int gettype;
			switch(vi.getMoneyType())
			{
			case 0:
				gettype = 6;
				break;
			case 1:
				gettype = 7;
				break;
			default:
				throw new AmpedException(129,
					"price not set (" + vi.kind + "," + vi.id + "," + vi.num + ")");
			}
			
			// split+1 stock thresholds from 0 to the max stock; the price table has split entries.
			int smap[] = stockmap(vi.getSplit(), 0, vi.getMaxStock());
			int nextstock = calculateNextStock(idx, vi, smap);
			int nextprice = calculateNextPrice(idx, vi, nextstock, smap);

			items[idx] = new Item(vi.kind, vi.id, vi.num, gettype, 0L, nextprice);
			props[idx] = new ItemProp(nextstock, 0);
		}
		
		
		abstract int calculateNextStock(int idx, GlobalVender.Item vi, int[] stockmap);
		
		/**
		 * Lower stock gives a higher price. Example: stockmap [0,29,70,100] and pricemap
		 * [100,150,200]; stock 20 matches i=1 and gives pmap[2]=200, stock 50 gives 150, stock 90
		 * gives 100.
		 */
		int calculateNextPrice(int idx, GlobalVender.Item vi, int nextstock, int[] stockmap)
		{
			int pmap[] = pricemap(vi.getSplit(), vi.getPrice(), vi.getMaxPrice());
			
			// Stock above every threshold keeps this last entry, the max price.
			int price = pmap[pmap.length-1];
			for(int i=1; i < stockmap.length; i++)
			{
				if(nextstock <= stockmap[i])
				{
					price = pmap[pmap.length-i];
					break;
				}
			}
			return price;
		}
		
		protected int[] stockmap(int split, int minstock, int maxstock)
		{
			return map(split+1, minstock, maxstock);
		}
		
		protected int[] pricemap(int split, int minprice, int maxprice)
		{
			return map(split, minprice, maxprice);
		}
		
		
		/**
		 * Needs n of at least 1, so pricemap needs split of at least 1. Example: map(4, 0, 100)
		 * gives [0, 29, 70, 100]; the ends are min and max and the inner steps follow changemap.
		 */
		private int[] map(int n, int min, int max)
		{
			double[] map = changemap(n-1); // n>0
			int diff = max - min;
			int[] th = new int[n];
			for(int i=0; i < th.length-1; i++)
				th[i] = min;
			for(int i=1; i < th.length-1; i++)
				th[i] += (int)(diff * map[i-1]);
			th[th.length-1] = max;
			return th;
		}
		
		private double normal(double x, double sig2)
		{
			return Math.exp(-x * x / (2 * sig2)) / Math.sqrt(2*Math.PI*sig2);
		}
		
		/**
		 * Cumulative values of a normal curve, lifted by an even linear share so the last one is
		 * 1.0. Example: changemap(3) is about [0.30, 0.70, 1.00], and changemap(2) is [0.5, 1.0].
		 */
		private double[] changemap(int n)
		{
			double[] nmap = new double[n];
			double sum = 0;
			for(int i=0; i < nmap.length; i++)
			{
				// x runs evenly from -n/2 to n/2; with n = 1 this divides by zero, but map(2, ...)
				// never reads that value.
				double x = (i * n / (n - 1.0)) - n * 0.5;
				sum += normal(x, n/1.3);
				nmap[i] = sum;
			}
			
			// Spreads the shortfall of the curve's total below 1.0 over the entries in steps of d,
			// d·2, ..., so the last entry gains exactly 1.0 - sum.
			double d = (1.0 - sum) / nmap.length;
			for(int i=0; i < nmap.length; i++)
			{
				nmap[i] += d * (i + 1);
			}
			// now max=1.0...
			
			return nmap;
		}
		
		
		static class Default extends RotenInfoCreator
		{
			Default(int venderid, int openid)
			{
				super(venderid, openid);
			}
			
			
			@Override
			int calculateNextStock(int idx, GlobalVender.Item vi, int[] stockmap)
			{
				// Every item starts at its configured default stock.
				return vi.getDefaultStock();
			}
		}
		
		
		
		
		static class FromPrev extends RotenInfoCreator
		{
			final RotenInfo.Global previnfo;
			
			FromPrev(int venderid, int openid, RotenInfo.Global previnfo)
			{
				super(venderid, openid);
				this.previnfo = previnfo;
			}
			
			
			/**
			 * Adds refill percent of the width of the band holding the old stock, at least 1,
			 * capped at max stock. Example: stockmap [0,29,70,100], refill 50, old stock 40 is in
			 * band 29..70, so 41*50/100=20 is added, giving 60. Old stock above max stock is left
			 * as it is.
			 */
			@Override
			int calculateNextStock(int idx, GlobalVender.Item vi, int[] stockmap)
			{
				ItemProp pp = previnfo.getInfo(idx);
				int laststock = pp.currentStock();
				int nextstock = laststock;
				int maxstock = vi.getMaxStock();
				int per = vi.refill;
				
				for(int i=1; i < stockmap.length; i++)
				{
					if(laststock <= stockmap[i])
					{
						nextstock += Math.max(1, (stockmap[i] - stockmap[i-1]) * per / 100);
						nextstock = Math.min(nextstock, maxstock);
						break;
					}
				}
				return nextstock;
			}
		}
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * Console tool: reads price, max price, max stock and split, then prints the stock thresholds
	 * and prices. A blank line or end of input ends it through the catch with exit code 1.
	 */
	public static void main(String args[])
	{
		try
		{
			RotenInfoCreator ric = new RotenInfoCreator.Default(0, 0);

			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try
			{
				for(;;)
				{
					System.out.println("_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/");
					
					int price = getNatural("gm/rmprice? ", in);
					// A max price below the price is raised to the price.
					int maxprice = Math.max(price, getNatural("maxprice? ", in));
					int maxstock = getNatural("maxstock? ", in);
					int split = getNatural("split? ", in);
					
					int[] smap = ric.stockmap(split, 0, maxstock);
					int[] pmap = ric.pricemap(split, price, maxprice);
					
					printmap(smap, pmap);
				}
			}
			finally
			{
				in.close();
			}
		}
		catch(Exception ex)
		{
			System.out.println(ex.getMessage());
			System.exit(1);
		}
	}
	
	
	/**
	 * The price table is reversed, so the price printed under a stock threshold applies to stock
	 * above it up to the next threshold, matching calculateNextPrice.
	 */
	private static void printmap(int[] smap, int[] pmap)
	{
		int[] rpmap = new int[pmap.length];
		for(int i=0; i < rpmap.length; i++)
		{
			rpmap[i] = pmap[pmap.length - i - 1];
		}
		
		int c = 10;
		// Rows of 10 columns; d rounds up, e.g. 11 thresholds take 2 rows.
		int d = (smap.length + c-1) / c;
		
		for(int i=0; i < d; i++)
		{
			System.out.println(
						(i==0) ? " - stock/price ----------------------------------------------------------------" :
						           " ------------------------------------------------------------------------------");
			print(smap, i*c, (i+1)*c);
			print(rpmap, i*c, (i+1)*c);
		}
	}
	
	private static void print(int[] map, int start, int stop)
	{
		int c = 0;
		for(int i=start; i >= 0 && i < map.length && i < stop; i++)
		{
			System.out.print(String.format("%8d", map[i]));
			c += 8;
		}
		// Ten columns of 8 characters fill 80, and such a full row gets no newline here.
		if(c < 80) System.out.println();
	}
	
	/**
	 * Asks again until the number is positive.
	 */
	private static int getNatural(String msg, BufferedReader in)
	{
		for(;;)
		{
			int n = getInt(msg, in);
			if(n > 0)
				return n;
			System.out.print("Not natural. ");
		}
	}
	
	private static int getInt(String msg, BufferedReader in)
	{
		for(;;)
		{
			System.out.print(msg);
			try
			{
				String s = in.readLine();
				// Blank input or end of input aborts the tool instead of asking again; only a
				// non-numeric line is asked again.
				if(s == null || s.length() == 0) throw new RuntimeException("input cancel");
				return Integer.parseInt(s);
			}
			catch(IOException ex)
			{
				throw new RuntimeException("I/O error.", ex);
			}
			catch(NumberFormatException ex)
			{
				System.out.print("Not a number. ");
			}
		}
	}
	
	
	
}
