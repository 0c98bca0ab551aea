/*
 * Keeps one RotenInfo listing per host entry ID in the shared shops table, and moves items and
 * game money between that host and the customers who join the listing. setup checks the host's
 * ticket and each offered item against a clone of the host's items, then publishes a new
 * RotenInfo.Lounge. close removes a listing and sends roten_close to its customers, while enter
 * and leave change the customer set and push roten_update to the others. buyitem reserves a slot,
 * credits the host the taxed price, debits the buyer, and writes both users' data and logs. Each
 * RotenInfo is locked while it is read or changed.
 */
package ga2.server;

import ga2.data.EventItem;
import ga2.data.ItemAdditionalData;
import ga2.data.ShopData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.RotenInfo;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.IOException;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

class RotenItemManager{
	/**
	 * Used to look up entries by ID and to write changed user data.
	 */
	private final ChannelServer ch;
	/**
	 * setup rejects with 142 any offered item whose kind and id have no entry here.
	 */
	private final ShopData restriction;
	/**
	 * Maps host entry ID to its RotenInfo; every access is made inside synchronized(shops).
	 */
	public Inttable shops=new Inttable();
	RotenItemManager(ChannelServer _ch){
		ch=_ch;
		restriction=(FluidSetting.getSetting()).rotenshop;
	}
	/**
	 * Returns the stored object itself, so callers lock it before changing it.
	 */
	public RotenInfo getRotenInfo(int host){
		synchronized(shops){
			return (RotenInfo)shops.get(host);
		}
	}
	/**
	 * arg element 0 is the ticket item ID and element 1 an array of UserItems.Item with kind, id,
	 * count, price and gettype per slot. All checks run on a clone of the host's items, so counts
	 * lowered in the loop never touch stored user data.
	 */
	public RotenInfo setup(
		final ChannelServerEntry entry,
		final Object arg
	)throws AmpedException{
		if(entry==null||!entry.con.isConnected()){
			throw new AmpedException(129);
		}
		final int host=entry.getEntryID();
		if(host<=0){
			throw new AmpedException(129);
		}
		// Closing any earlier listing first means a host has at most one, and that listing's
		// customers receive roten_close.
		close(host);
		final UserItems items;
		synchronized(entry){
			// Cloning under the entry lock takes one consistent snapshot of the host's items.
			items=(UserItems)((entry.getUserData()).items.clone());
		}
		final GameSetting set=GameSetting.getSetting();
		final int tid=RaldelinUtil.argi(arg,0);
		final EventItem ti=set.getEventItem(tid);
		// The ticket must exist, must carry RotenTicketData, and must not be private while version
		// is 0 or more.
		if(ti==null||(set.version>=0&&ti.isPrivately())||!(ti.arg instanceof EventItem.RotenTicketData)){
			throw new AmpedException(129);
		}
		if(items.hasItems(15,tid)<=0){
			throw new AmpedException(135);
		}
		final EventItem.RotenTicketData rtd=(EventItem.RotenTicketData)(ti.arg);
		// Timed tickets need remaining time at the current clock; indefinite tickets skip this
		// check.
		if(
			!rtd.indefinite&&
			items.getRotenTicketRemain(tid,System.currentTimeMillis())<=0L
		){
			throw new AmpedException(134);
		}
		final UserItems.Item[] listdata=(UserItems.Item[])RaldelinUtil.argv(arg,1);
		// A negative max means no slot limit; with max 3, offering 4 items fails with 136.
		final int max=rtd.getMaxRegister();
		if(max>=0&&listdata.length>max){
			throw new AmpedException(136);
		}
		final ItemAdditionalData iadata=items.getItemAdditionalData();
		final UserItems.Item[] sales=new UserItems.Item[listdata.length];
		final ItemAdditionalData.Info[][] infos=new ItemAdditionalData.Info[listdata.length][];
		UserItems.Item li;
		for(int l=0;l<listdata.length;l++){
			li=listdata[l];
			// Any null slot, negative count, missing price, price outside 1 to rotenmaxprice, or
			// private item fails with 129; only the two price cases are logged.
			if(
				li==null||
				li.num<0||
				!li.hasPrice()||
				li.price<=0||
				li.price>FluidSetting.getSetting().rotenmaxprice||
				set.isPrivately(li.kind,li.id)
			){
				if(li!=null&&(li.price<=0||li.price>FluidSetting.getSetting().rotenmaxprice)){
					System.out.println("[ERR_ROTEN_SETUPFAILED] price="+li.price+",host="+entry.getUserIDHash());
				}
				throw new AmpedException(129);
			}
			if(iadata!=null&&iadata.hasExpireTime(li)){
				throw new AmpedException(137);
			}
			if(restriction.getItem(li.kind,li.id)==null){
				throw new AmpedException(142);
			}
			// The host must hold the item itself (else 138) and at least the offered count (else
			// 139).
			UserItems.Item uii=items.getItem(li.kind,li.id);
			if(uii==null){
				throw new AmpedException(138);
			}
			if(uii.num<li.num){
				throw new AmpedException(139);
			}
			// An equipped item is refused only when it has no count of its own.
			if(
				!uii.hasNumber()&&
				(entry.getUserInfo()).equipsItem(uii)
			){
				throw new AmpedException(140);
			}
			// The slot starts as a copy of the host's item, then takes count, price and gettype
			// from the request.
			sales[l]=new UserItems.Item(uii);
			sales[l].num=li.num;
			sales[l].price=li.price;
			sales[l].gettype=li.gettype;
			// Counted items drop by the offered count and uncounted ones by one.
			uii.num-=(short)(uii.hasNumber()?li.num:1);
			if(iadata!=null){
				// infos stays null for every slot when the host has no additional data.
				infos[l]=iadata.getInfos(uii.kind,uii.id);
			}
		}
		RotenInfo ri=new RotenInfo.Lounge();
		try{
			// An AmpedException from ri.setup goes to the caller before anything is stored.
			ri.setup(host,tid,sales,infos);
		}catch(AmpedException ex){
			throw ex;
		}
		// The store and the clone happen under one lock, so the returned copy matches what was
		// published.
		synchronized(shops){
			shops.put(host,ri);
			ri=ri.clone();
		}
		return ri;
	}
	/**
	 * Does nothing for non-positive IDs or when the host has no listing.
	 */
	public void close(final int host){
		if(host<=0){
			return;
		}
		RotenInfo ri;
		synchronized(shops){
			ri=(RotenInfo)shops.remove(host);
		}
		if(ri==null){
			return;
		}
		final int[] cus;
		synchronized(ri){
			cus=ri.getCustomers();
		}
		// Customers whose entry is gone are skipped, and IOException is ignored so that the rest
		// still get roten_close.
		for(int i=0;i<cus.length;i++){
			final ChannelServerEntry e=ch.getEntry(cus[i]);
			if(e==null){
				continue;
			}
			synchronized(e){
				try{
					e.term.onewayCommand(null,"roten_close",host);
				}catch(IOException ex){
				}
			}
		}
	}
	/**
	 * Fails with 130 when the host has no listing and 131 when addCustomer refuses; otherwise
	 * returns a clone of the listing.
	 */
	public RotenInfo enter(final int host,final ChannelServerEntry cust)throws AmpedException{
		RotenInfo ri=getRotenInfo(host);
		if(ri==null){
			throw new AmpedException(130);
		}
		final int cid=cust.getEntryID();
		synchronized(ri){
			if(!ri.addCustomer(cid)){
				throw new AmpedException(131);
			}
		}
		// The new customer's ID is passed as ignore, so only the host and the other customers are
		// sent the update.
		notifyCustomers(ri,host,cid);
		synchronized(ri){
			ri=ri.clone();
		}
		return ri;
	}
	/**
	 * Leaving a missing listing does nothing; the host and the remaining customers get the new
	 * list.
	 */
	public void leave(final int host,final ChannelServerEntry cust){
		RotenInfo ri=getRotenInfo(host);
		if(ri==null){
			return;
		}
		int cid=cust.getEntryID();
		synchronized(ri){
			ri.removeCustomer(cid);
		}
		notifyCustomers(ri,host,cid);
	}
	/**
	 * A missing or disconnected host closes the whole listing. Otherwise disconnected customers
	 * are pruned under the ri lock, and the pruned list is sent on.
	 */
	private void notifyCustomers(RotenInfo ri,int host,int ignore){
		ChannelServerEntry he=ch.getEntry(host);
		if(he==null||!he.con.isConnected()){
			close(host);
			return;
		}
		if(ri==null){
			return;
		}
		final int[] ceid;
		synchronized(ri){
			final int[] c=ri.getCustomers();
			for(int l=0;l<c.length;l++){
				ChannelServerEntry e=ch.getEntry(c[l]);
				if(e==null||!e.con.isConnected()){
					ri.removeCustomer(c[l]);
				}
			}
			ceid=ri.getCustomers();
		}
		notifyCustomers(host,ignore,ceid);
	}
	/**
	 * Sends roten_update with a leading 0, the host ID and the customer list to the host and to
	 * each customer whose ID differs from ignore.
	 */
	private void notifyCustomers(int host,int ignore,int[] ceid){
		ChannelServerEntry he=ch.getEntry(host);
		if(he==null||!he.con.isConnected()){
			close(host);
			return;
		}
		if(host!=ignore){
			synchronized(he){
				try{
					he.term.onewayCommand(null,"roten_update",new Object[]{
						0,host,ceid
					});
				}catch(Exception ex){
				}
			}
		}
		for(int l=0;l<ceid.length;l++){
			if(ceid[l]!=ignore){
				ChannelServerEntry e=ch.getEntry(ceid[l]);
				if(e==null){
					continue;
				}
				synchronized(e){
					try{
						e.term.onewayCommand(null,"roten_update",new Object[]{
							0,host,ceid
						});
					}catch(Exception ex){
					}
				}
			}
		}
	}
	/**
	 * Runs in three locked steps: reserve the slot on ri, update the host's data, then update the
	 * buyer's data. Returns {idx, items}, or {idx, {items, info}} when the buyer's skill values
	 * change, or null when either side has disconnected.
	 */
	public Object buyitem(int host,int idx,final ChannelServerEntry cust)throws AmpedException{
		final FluidSetting set=FluidSetting.getSetting();
		// Buyers whose rank index is below rotenrank are refused with 132.
		if((cust.getUserInfo()).getRank(true).idx < set.rotenrank){
			throw new AmpedException(132);
		}
		ChannelServerEntry he=ch.getEntry(host);
		if(he==null){
			throw new AmpedException(130);
		}
		RotenInfo ri=getRotenInfo(host);
		if(ri==null){
			throw new AmpedException(130);
		}
		// A disconnected host closes the listing, and the call returns null with no purchase.
		he.checkConnection();
		if(!he.con.isConnected()){
			close(host);
			return null;
		}
		if(!(cust.con.isConnected())){
			return null;
		}
		// The buyer's real money before the purchase, passed to the buy log.
		final int oldrm=(cust.getUserData()).items.getRealMoney();
		UserItems.Item item;
		final int cid=cust.getEntryID();
		final int[] ceid;
		final int ticket;
		final Object o;
		UserItems custItems;
		synchronized(ri){
			// Both the host and the buyer must still be entries of this listing.
			if(!ri.existsEntry(host)||!ri.existsEntry(cid)){
				throw new AmpedException(133);
			}
			if(!ri.isBuyable(cid,idx)){
				throw new AmpedException(141);
			}
			item=ri.getItem(idx);
			synchronized(cust){
				custItems=(UserItems)((cust.getUserData()).items.clone());
			}
			// The buyer needs game money of at least the price, and isGetable must accept the
			// item.
			if(custItems.getGameMoney()<item.price||!custItems.isGetable(item)){
				throw new AmpedException(133);
			}
			synchronized(he){
				if(((he.getUserData()).items).hasItems(item)<item.num){
					throw new AmpedException(143);
				}
			}
			// soldout runs under the same ri lock as the isBuyable check, so no other ri call runs
			// between them. ticket, customers and info are captured here for use after the lock is
			// released.
			ri.soldout(cid,idx);
			ceid=ri.getCustomers();
			ticket=ri.ticket;
			o=ri.getInfo(idx);
		}
		final int sales;
		synchronized(he){
			UserItems hostItems=(UserItems)((he.getUserData()).items.clone());
			// Host stock is checked again under the host lock, because the first check released
			// that lock.
			if(hostItems.hasItems(item)<item.num){
				throw new AmpedException(143);
			}
			final EventItem.RotenTicketData rtd=(EventItem.RotenTicketData)(GameSetting.getSetting()
			.getEventItem(ticket).arg);
			// The host receives the ticket's taxed price, not the full price; the sell log records
			// this same amount.
			sales=rtd.getTaxPrice(item.price);
			hostItems.addGameMoney(sales);
			hostItems.removeItem(item.kind,item.id,item.num);
			(he.getUserData()).items=hostItems;
			ch.writeUserData_Oneway(he.getUserData(),true);
			try{
				he.term.onewayCommand(null,"roten_update",new Object[]{
					1,host,cid,idx,hostItems.clone()
				});
			}catch(Exception ex){
			}
		}
		boolean changeuserinfo=false;
		UserInfo custInfo;
		synchronized(cust){
			custInfo=((cust.getUserInfo()).clone());
			custItems=(UserItems)((cust.getUserData()).items.clone());
			// The buyer pays the full item price.
			custItems.addGameMoney(-(item.price));
			custItems.addItem(item);
			// アクセサリはチューンアップ値を引き継ぐ
			if(item.kind==5){
				// A nonzero tune-up value is copied onto the buyer's held item of that kind and
				// id, and its skill info is refreshed. If that id is the buyer's accs, skill1 to
				// skill3 of a cloned UserInfo take tune-up values 0 to 2.
				final long tune=item.getAllTuneUp();
				final UserItems.Item accs=custItems.getItem(item.kind,item.id);
				if(tune!=0L&&accs!=null){
					accs.setAllTuneUp(tune);
					final ItemAdditionalData iadata=custItems.getItemAdditionalData();
					if(iadata!=null){
						iadata.updateSkillInfo(accs);
					}
					if(cust.getUserInfo().accs==item.id){
						changeuserinfo=true;
						custInfo.skill1=(short)item.getTuneUp(0);
						custInfo.skill2=(short)item.getTuneUp(1);
						custInfo.skill3=(short)item.getTuneUp(2);
					}
				}
			}
			// The slot's additional infos go into the buyer's data, and the container is created
			// when it is missing.
			if(o instanceof ItemAdditionalData.Info[]){
				ItemAdditionalData iadata=custItems.getItemAdditionalData();
				if(iadata==null){
					iadata=new ItemAdditionalData();
					custItems.setItemAdditionalData(iadata);
				}
				iadata.setInfos(item.kind,item.id,(ItemAdditionalData.Info[])o);
			}
			(cust.getUserData()).items=custItems;
			// The stored objects and the returned ones come from separate clone calls.
			custItems=(UserItems)(custItems.clone());
			if(changeuserinfo){
				(cust.getUserData()).info=custInfo;
				custInfo=custInfo.clone();
			}
			ch.writeUserData_Oneway(cust.getUserData(),true);
		}
		// Uses the customer list captured under the ri lock, and skips the buyer and any
		// disconnected entries.
		for(int l=0;l<ceid.length;l++){
			final ChannelServerEntry e=ch.getEntry(ceid[l]);
			if(e==null||e==cust||!e.con.isConnected()){
				continue;
			}
			synchronized(e){
				try{
					e.term.onewayCommand(null,"roten_update",new Object[]{
						1,host,cid,idx
					});
				}catch(Exception ex){
				}
			}
		}
		he.writeRotenSellLog(cust.getUserIDHash(),item,sales);
		cust.writeRotenBuyLog(he.getUserIDHash(),item,item.price,oldrm);
		Object arg;
		if(changeuserinfo){
			arg=new Object[]{custItems,custInfo};
		}else{
			arg=custItems;
		}
		return new Object[]{idx,arg};
	}
	/**
	 * When target equals host, the message goes to the host. Otherwise it goes to target only if
	 * target is a current customer. A disconnected target is removed, and the rest get the new
	 * list with ignore set to -1. A missing or disconnected host closes the listing.
	 */
	public void rotenTell(int host,int target,Object msg){
		RotenInfo ri=getRotenInfo(host);
		if(ri==null){
			return;
		}
		ChannelServerEntry he=ch.getEntry(host);
		if(he==null||!he.con.isConnected()){
			close(host);
			return;
		}
		if(host!=target){
			int[] ceid;
			boolean notify=false;
			synchronized(ri){
				ceid=ri.getCustomers();
			}
			for(int l=0;l<ceid.length;l++){
				if(ceid[l]!=target){
					continue;
				}
				ChannelServerEntry e;
				e=ch.getEntry(target);
				if(e==null||!e.con.isConnected()){
					notify=true;
					synchronized(ri){
						ri.removeCustomer(target);
					}
				}else{
					synchronized(e){
						try{
							e.term.onewayCommand(null,"roten_tell",msg);
						}catch(IOException ex){
						}
					}
				}
				break;
			}
			if(notify){
				synchronized(ri){
					ceid=ri.getCustomers();
				}
				notifyCustomers(host,-1,ceid);
			}
		}else{
			synchronized(he){
				try{
					he.term.onewayCommand(null,"roten_tell",msg);
				}catch(IOException ex){
				}
			}
		}
	}
}
