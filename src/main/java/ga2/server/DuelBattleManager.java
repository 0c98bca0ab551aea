/*
 * Matches players waiting for duels on a channel server. Each waiting player is a DuelInfo in
 * duelentry: condition 0 means searching, entry starts at 5, a match sets 1, and entries at 1 to 4
 * time out after six minutes. updateManager runs the matching, trying one searcher per call and
 * rotating through searchers with searchOffset. Candidates are filtered by class range, recent
 * opponents and ongoing duels. Failed searches widen the class range and relax the opponent filter
 * at rates set from how many are searching. Most methods lock the manager to guard the shared
 * list.
 */
package ga2.server;

import ga2.data.UserData;
import ga2.data.UserDuelData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.data.net.DuelInfo;
import ga2.data.net.GameRoomInfo;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

class DuelBattleManager {
	
	private final ChannelServer server;
    private int checkRate;
    private int expandRate;
    private int logCheckRate;
    private int ignoreLog;
    private int searchOffset = 0; 

    DuelBattleManager(ChannelServer server_) {
		server = server_;
	}
	
	/**
	 * Holds DuelInfo objects; being public, it can be reached without taking this object's lock.
	 */
	public ArrayList duelentry = new ArrayList();
	ArrayList info = new ArrayList();
	
	public Object getEntryList(Object arg) {
		long uid_hash = ((Long)RaldelinUtil.argv(arg, 0)).longValue();
		int[] updateListId = (int[])RaldelinUtil.argv(arg, 1);
		
		synchronized(this) {
			for(int i=0;i<duelentry.size();i++) {
				DuelInfo in = (DuelInfo)duelentry.get(i);
				 //Look for this Session ID
				if(server.getEntry(in.eid)==null) {
					duelentry.remove(i);
					i--;
				}					
			}
			DuelInfo[] duelinfo = (DuelInfo[])duelentry.toArray(
					new DuelInfo[duelentry.size()]);
			return duelinfo;
		}
	}
	
	public boolean enter(Object arg, int eid) {
		int range = RaldelinUtil.argi(arg, 0);
		int betrange = RaldelinUtil.argi(arg, 1);
		int guard = RaldelinUtil.argi(arg, 2);
		UserDuelData data = server.getEntry(eid).getUserData().duel;
		
		synchronized(this) {
			//check, damage recovery
			DuelInfo pre = getDuelInfo(eid);
			if(pre!=null) {
				duelentry.remove(pre);
				System.err.println(
						  "Illegal Duel Entry!!! removed from list eid:"+eid);
			}
			
			if(getDuelInfo(eid)==null) {
				DuelInfo di = new DuelInfo();
				di.setup(eid, range, betrange, guard, data);
				duelentry.add(di);
				// Whenever anyone joins, every entry's log level returns to 0, so the
				// recent-opponent filter applies in full again.
				resetLogCheck();
				// New entries start at condition 5, not 0, so they are not searched until their
				// condition is set to 0.
				di.setCondition(5);
				return true;
			}
		}
		
		System.err.println("Entry Failed!! eid:"+eid);
		return false;
	}
	private void resetLogCheck() {
		for(int i=0;i<duelentry.size();i++) {
			DuelInfo in = (DuelInfo)duelentry.get(i);
			in.logcheck = 0;
		}
	}
	
	/**
	 * checkRate is the number of failed searches before the class range widens by expandRate.
	 * logCheckRate is the number before the log level rises, and ignoreLog is the level above
	 * which the log filter stops. Example: 3 searching out of 30 gives ratio 0.1, below 0.2, so
	 * checkRate 3, expandRate 2, logCheckRate 5 and ignoreLog 2.
	 */
	private void updateSearchParam(int searchnum, int totalnum) {
		float ratio = (float)searchnum/(float)totalnum;
		
		if(totalnum<10) {
			ignoreLog = 2;
			logCheckRate = 6;
			expandRate = 2;
			if(ratio < 0.51) {
				checkRate = 2;
				logCheckRate = 4;
			}else {
				checkRate = 4;
			}
		}else if(totalnum<50) {
			ignoreLog = 2;
			logCheckRate = 8;
			
			if(ratio < 0.2) {
				checkRate = 3;
				expandRate = 2;
				logCheckRate = 5;
			}else if(ratio < 0.5) {
				checkRate = 4;
				expandRate = 1;
			}else {
				checkRate = 5;
				expandRate = 1;
			}
		}else {
			ignoreLog = 3;
			logCheckRate = 10;
			expandRate = 1;
			
			if(ratio < 0.1) {
				checkRate = 4;
				logCheckRate = 5;
			}else if(ratio < 0.25) {
				checkRate = 5;
			}else {
				checkRate = 6;
			}
		}
	}
	
	public synchronized void updateManager() {
		if(!GameSetting.getSetting().duelenabled)
			return;
		
		ArrayList search = new ArrayList();
		for(int i=0;i<duelentry.size();i++) {
			DuelInfo in = (DuelInfo)duelentry.get(i);
			if(in==null)
				continue;
			
			// Only searchers idle for more than 5000 ms since their last update join this round's
			// pool.
			if(in.isCondition(0)&&ServerTime.getTime()-in.getUpdateTime()>5000){
				search.add(in);	
			}
			else if(in.getCondition()>=1&&in.getCondition()<=4&&ServerTime.getTime()-in.getUpdateTime()>360000) {
				//timeout
				ChannelServerEntry e = server.getEntry(in.eid);
				if(e == null) {
					duelentry.remove(in);
					return; 
				}
				
				in.setCondition(5);
				in.type = 0;
				e.enforcedTransfer(new Object[]{in.eid, 1, 1});
			}
		}
		
		int searching = search.size();
		// Matching needs at least two searchers in the pool.
		if(searching>1) {
			updateSearchParam(searching, duelentry.size());
			
			DuelInfo searcher;
			// The pool can shrink between calls, so an offset past its end wraps back to 0.
			if(searchOffset<searching)
				searcher = (DuelInfo)search.get(searchOffset);
			else {
				searchOffset = 0;
				searcher = (DuelInfo)search.get(searchOffset);
			}
			
			ArrayList subrange = getSubRange(search, searcher);
			if(subrange==null)
				return;

	        for(int i=0;i<subrange.size();i++){
	        	DuelInfo di = (DuelInfo)subrange.get(i);
	        	if(di==null||!di.isCondition(0))
	        		continue;
	        	// Checks range from the candidate's side, since getSubRange already applied the
	        	// searcher's. Example: candidate class 8, duelrange 2, expansion 1 accepts
	        	// searcher classes 5 to 11.
	        	if(searcher.data.cls>=(di.data.cls-di.duelrange-di.searchexpansion)&&searcher.data.cls<=(di.data.cls+di.duelrange+di.searchexpansion)) {
	        		//validate
	        		di.setCondition(1);
	    			searcher.setCondition(1);
	    			searcher.logcheck = 0;
	    			searcher.searchexpansion = 0;
	    			searcher.logCounter = 0;
	    			searcher.checkCounter = 0;
	    			
	    			di.searchexpansion = 0;
	    			di.logcheck = 0;
	    			// Each slot holds the player's eid if that player chose random equipment,
	    			// otherwise -1; the candidate comes first.
	    			int randequip[] = new int[]{di.randomequip?di.eid:-1, searcher.randomequip?searcher.eid:-1};
	    			
	    			try{
	    				ChannelServerEntry e = server.getEntry(searcher.eid);
	    				if(e==null) {
	    					duelentry.remove(searcher);
	    					di.setCondition(0);
	    					return;
	    				}
	    				e.startDuel(searcher.eid, di.eid, 0, new int[]{-1, -1}, 2, randequip);
	    			} catch (AmpedException e1) {
	    				e1.printStackTrace();
	    			}
	    			// The offset advances after a match and after a miss, so the next call tries
	    			// the next searcher.
	    			searchOffset++;
	    			return;
	        	}
	        }
	        
	        // On a miss, every checkRate misses widen the range by expandRate while the expansion
	        // is below 20, and every logCheckRate misses raise the log level.
	        searcher.checkCounter++;
	        searcher.logCounter++;
	        if(searcher.checkCounter >= checkRate && searcher.searchexpansion < 20) {
	        	expandSearch(searcher.eid);
	        	searcher.checkCounter = 0;
	        }
	        if(searcher.logCounter >= logCheckRate && searcher.logcheck <= ignoreLog) {
	        	expandLogCheck(searcher.eid);
	            searcher.logCounter = 0;
	        }
	        
	        searchOffset++;
		}
	}
	
	/**
	 * Builds the searcher's candidates, with its class range clamped to 0..19. Entries whose
	 * session is gone are removed from duelentry as they are found, and a null return tells the
	 * caller the searcher itself was removed.
	 */
	private ArrayList getSubRange(ArrayList search, DuelInfo in) {
		int low = in.data.cls-in.duelrange-in.searchexpansion;
		int high = in.data.cls+in.duelrange+in.searchexpansion;
		if(low<0)
			low = 0;
		if(high>19)
			high = 19;
        
        ArrayList subrange = new ArrayList();
        ChannelServerEntry e2 = server.getEntry(in.eid);
			if(e2==null) {
				duelentry.remove(in);
				return null;
			}
			UserData self = e2.getUserData();
        
         for(int i=0;i<search.size();i++) {
        	DuelInfo di = (DuelInfo)search.get(i);
        	if(di==null||di==in)
        		continue;
        	
        	// An out-of-range candidate is skipped only if it was updated within the last 180000
        	// ms, so one waiting longer passes whatever its class.
        	if((di.data.cls<low||di.data.cls>high)&&ServerTime.getTime()-di.getUpdateTime()<=180000)
        		continue;
        	// A searcher below class 10 meets only classes within 5 of its own, and one at 10 or
        	// above never meets anyone below 10.
        	if(in.data.cls<10&&Math.abs(in.data.cls-di.data.cls)>5)
    				continue;
			if(in.data.cls>=10&&di.data.cls<10)
    				continue;
			
			ChannelServerEntry e1 = server.getEntry(di.eid);
			if(e1!=null) {
				 UserData opp = e1.getUserData();
				// Past opponents are skipped only while the searcher's log level is at most
				// ignoreLog.
				if(in.logcheck<=ignoreLog&&inLog(opp, self))
					continue;
			
				if(justFought(opp, self))
					continue;
			}else {
				duelentry.remove(di);
				continue;
			}
        	
        	subrange.add(di);
        }
         return subrange;
     }
    
    /**
     * True if either player's duel log records the other's user id hash.
     */
    private boolean inLog(UserData op, UserData se) {
    	if(op.duel.log!=null) {
    		for(int i=0;i<op.duel.log.length;i++) {
	        	if(op.duel.log[i].userid==se.info.useridhash)
	        		return true;
	        }
    	}
        if(se.duel.log!=null) {
        	for(int i=0;i<se.duel.log.length;i++) {
	        	if(se.duel.log[i].userid==op.info.useridhash)
	        		return true;
	        }
        }else
        	return false;
		return false;
	}
    
    private boolean justFought(UserData op, UserData se) {
		// Compares only the most recent log entry, and only while some entry in the list is at
		// condition 3 or 4.
		if(se.duel.log!=null&&se.duel.log[0].userid==op.info.useridhash&&almostDone())
			return true;
	
		return false;
	}
    
    private boolean almostDone() {
		for(int i=0;i<duelentry.size();i++) {
			DuelInfo in = (DuelInfo)duelentry.get(i);
			if(in.getCondition()==3||in.getCondition()==4)
				return true;
		}
		return false;
	}
    
    /**
     * Starts a direct duel between eids s and o and returns 0 on success, otherwise -1. Both need
     * entries and more game money than the bet, and both must be searching unless the bet is 0 or
     * less.
     */
    public int challenge(int s, int o, int bet, int[] rematchid, int type) {
		ChannelServerEntry e1 = server.getEntry(s);
		ChannelServerEntry e2 = server.getEntry(o);
		if(e1==null || e2==null)
			return -1;
		int sgm = e1.getUserData().items.getGameMoney(); 
		int ogm = e2.getUserData().items.getGameMoney();
		
		boolean proceed = false;
		int[] randequip = new int[]{-1,-1};
		
		// Conditions are set under the lock, while startDuel is called outside it.
		synchronized(this) {
			DuelInfo opponent = getDuelInfo(o);
			DuelInfo self = getDuelInfo(s);
			if(opponent!=null&&self!=null&&(opponent.isCondition(0)&&self.isCondition(0)||bet<=0)&&sgm>bet&&ogm>bet) {
				opponent.setCondition(1);
				self.setCondition(1);
				randequip = new int[]{opponent.randomequip?opponent.eid:-1, self.randomequip?self.eid:-1};
				proceed = true;
			}
		}
		if(proceed) {
			boolean ret = false;
			try {
				ret = e1.startDuel(s, o, bet, rematchid, type, randequip);
			}catch(AmpedException ex) {
				ex.printStackTrace();
			}
			return ret?0:-1;
		}
		return -1;
	}
    
    /**
     * Stores the room on each member's entry for later condition changes.
     */
    public synchronized void battleStarted(GameRoomInfo gri) {
		if(gri.members==null)
			return;
		
		for(int l=0;l<gri.members.length;l++) {
			DuelInfo di = getDuelInfo(gri.members[l]);
			if(di!=null)
				di.gri = gri;
		}
	}
    
    public synchronized void setRandomEquip(boolean r, int id) {
		DuelInfo di = getDuelInfo(id);
		if(di!=null)
			di.randomequip = r;
	}
    
    private void expandSearch(int id) {
		DuelInfo di = getDuelInfo(id);
		if(di!=null&&di.searchexpansion<20)
			di.searchexpansion+=expandRate;
	}
    
    private void expandLogCheck(int id) {
		DuelInfo di = getDuelInfo(id);
		if(di!=null&&di.logcheck<=ignoreLog)
			di.logcheck++;
	}
    
    public synchronized DuelInfo getDuelInfo(int eid) {
		for(int i=0;i<duelentry.size();i++) {
			DuelInfo di = (DuelInfo)duelentry.get(i); 
			if(di.eid==eid) {
				return di;
			}
		}
		return null;
	}
    
    /**
     * c of -1 removes the entry; 0 sets type 1 and 5 sets type 0 before the condition is stored.
     */
    public synchronized void setCondition(int eid, int c) {
		DuelInfo di = getDuelInfo(eid);
		if(di!=null) {
			if(c==-1)
				duelentry.remove(di);
			else{
				if(c==0)
					di.type = 1;
				else if(c==5)
					di.type = 0;

				GameRoomInfo gri = di.gri;
				di.setCondition(c);
				
				if(gri==null||gri.members==null||c<2||c>=4)
					return;
				for(int l=0;l<gri.members.length;l++) {
					if(gri.members[l]==eid) {
						di.gri = gri;
						return;
					}
				}
			}
		}
	}
    
    /**
     * Stores v only while the target still has a session, otherwise 0, and returns what was
     * stored; returns 0 when there is no entry.
     */
    public synchronized int setRematchReq(int target, int v) {
		DuelInfo di = getDuelInfo(target);
		if(di==null)
			return 0;
		
		di.rematchrequest = 0;
		if(server.getEntry(target)!=null)
			di.rematchrequest = v;
		
		return di.rematchrequest;
	}
    
    /**
     * Returns the pending request once and clears it, so a second read gives 0; returns -1 when
     * there is no entry.
     */
    public synchronized int getRematchReq(int target) {
		DuelInfo di = getDuelInfo(target);
		if(di!=null) {
			int r = di.rematchrequest;
			di.rematchrequest = 0;
			return r;
		}
		return -1;
	}
    
    /**
     * Gives names in the same order as getLogEntryId gives ids, so the two arrays line up by
     * index.
     */
    public String[] getLogEntryNames(UserInfo[] list) {
		String[] names = new String[list.length];
		for(int i=0;i<list.length;i++)
			names[i] = list[i].name;
		return names;
	}
	public int[] getLogEntryId(UserInfo[] list) {
		int[] ids = new int[list.length];
		for(int i=0;i<list.length;i++)
			ids[i] = list[i].useridhash;
		return ids;
	}
}
