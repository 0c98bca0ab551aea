/*
 * Tracks parties in a 256-slot array indexed by party id, with slot 0 unused, and reuses ids of
 * emptied parties in FIFO order before allocating new ones. Membership changes happen under the
 * manager's monitor. Afterwards, the user's UserInfo.partyid is set under the entry's own lock,
 * "update_userdata" is sent to the client, and the server is told through userInfo_partyidChanged.
 * One-way sends to clients ignore failures.
 */
package ga2.server;

import ga2.data.UserInfo;
import ga2.data.net.PartyInfo;

import java.util.ArrayList;
import java.util.Arrays;

class PartyManager{
    private final ChannelServer server;
	PartyManager(ChannelServer server){
		this.server=server;
	}

	/**
	 * Slot index equals party id; make allocates fresh ids only from 1 to 254.
	 */
	PartyInfo[] partys=new PartyInfo[256];
	int nextid=1;
	/**
	 * Count of freed ids waiting at the front of deletedpid.
	 */
	int deletedpidnum=0;
	int[] deletedpid=new int[256];
	public ArrayList events;

	public synchronized void clear(){
		seq=0;
		Arrays.fill(partys,null);
		nextid=1;
		// Old deletedpid contents stay in place but are ignored because the count is zero.
		deletedpidnum=0;
	}

	public synchronized PartyInfo getPartyInfo(int partyid){
		// Ids outside 1..255 give null rather than an exception.
		return (partyid<=0||partyid>=partys.length? null: partys[partyid]);
	}

	/**
	 * Expects [entryid, Short pid]. Sets the user's party id only if they are not already in one.
	 * It does not add them to any PartyInfo member list.
	 */
	public Object enable(Object o_){
		Object[] o=(Object[])o_;
		int entryid=((Number)o[0]).intValue();
		short pid=((Short)o[1]).shortValue();
		ChannelServerEntry e=server.getEntry(entryid);
		if(e==null)return null;
		synchronized(e){
			UserInfo ui=e.getUserInfo();
			if(ui.partyid>0)return null;
			ui.partyid=pid;
			try{
				e.term.onewayCommand(null,"update_userdata",e.getUserInfo());
			}catch(Exception ex){
			}
		}
		server.userInfo_partyidChanged(e,entryid,pid);
		return (Short)o[1];
	}

	/**
	 * Expects [Integer eid, String name, Byte limit]. Throws "already_pt" if eid is in any party;
	 * otherwise the creator becomes the sole member.
	 */
	public Object make(ChannelServerEntry e,Object mkprty){
		int eid=((Integer)((Object[])mkprty)[0]).intValue();
		String partyname=(String)((Object[])mkprty)[1];
		byte partylimit=((Byte)((Object[])mkprty)[2]).byteValue();
		PartyInfo pi=new PartyInfo();
        int pid;
		synchronized(this){
			if(checkPartyMember(eid))throw new IllegalStateException("already_pt");
			// reuse a freed party id before allocating a new one
			if(deletedpidnum>0){
				pid=deletedpid[0];
				// Shifts the queue left by one so the oldest freed id is used first: queue {3,7}
				// gives 3 and leaves {7}.
				System.arraycopy(deletedpid,1,deletedpid,0,255);
				deletedpidnum--;
			}else{
				if(nextid>=255)throw new ArrayIndexOutOfBoundsException("too many parties.");
				pid=nextid++;
			}
			pi.id=pid;
			pi.name=partyname;
			pi.limit=partylimit;
			pi.m0=eid;
			pi.num=1;
			partys[pid]=pi;
		}
		synchronized(e){
			e.getUserInfo().partyid=(short)pid;
			try{
				e.term.onewayCommand(null,"update_userdata",e.getUserInfo());
			}catch(Exception ex){
			}
		}
		server.userInfo_partyidChanged(e,eid,pid);
		return pi;
	}

	/**
	 * Expects [partyid, eid]. Returns null if the entry or party is missing, and throws
	 * "already_pt", or "full" when num has reached limit. On success returns [Short partyid,
	 * name], and every member, including the new one, is notified.
	 */
	public Object entry(Object arg) throws Exception{
		int eid=((Number)((Object[])arg)[1]).intValue();
		ChannelServerEntry e=server.getEntry(eid);
		if(e==null)return null;
		short partyid=((Number)((Object[])arg)[0]).shortValue();
        PartyInfo pi;
        String partyname;
		synchronized(this){
			if(checkPartyMember(eid))throw new Exception("already_pt");
			pi=getPartyInfo(partyid);
			if(pi==null){
				System.out.println("entry : party not found : "+partyid);
				return null;
			}
			if(pi.num>=pi.limit)throw new Exception("full");
			pi.addMember(eid);
			partyname=pi.name;
		}
		synchronized(e){
			e.getUserInfo().partyid=partyid;
			try{
				e.term.onewayCommand(null,"update_userdata",e.getUserInfo());
			}catch(Exception ex){
			}
		}
		server.userInfo_partyidChanged(e,eid,partyid);
		notifyAddMember(pi);
		return new Object[]{new Short(partyid),partyname};
	}

	/**
	 * Sends "party_called" with [caller eid, arg] to every other member whose entry still exists;
	 * always returns null.
	 */
	public Object callParty(ChannelServerEntry e,Object arg){
        UserInfo ui=e.getUserInfo();
		int eid=ui.entryid;
		PartyInfo pi;
		synchronized(this){
			pi=getPartyInfo(ui.partyid);
		}
		if(pi==null)return null;
		Object[] o={new Integer(eid),arg};
		for(int no=0;no<pi.num;no++){
			if(pi.memberAt(no)==eid)continue;
			ChannelServerEntry fe=server.getEntry(pi.memberAt(no));
			if(fe==null)continue;
			synchronized(fe){
				try{fe.term.onewayCommand(null,"party_called",o);}catch(Exception ex){}
			}
		}
		return null;
	}

	/**
	 * Returns -1 only when the user's partyid names no party, and 0 otherwise, including for an
	 * unknown entry. An emptied party's slot is cleared and its id is queued for reuse, and the
	 * user's partyid is reset in every case.
	 */
	public int leave(int eid){
		ChannelServerEntry e=server.getEntry(eid);
		if(e==null)return 0;
		int pid=e.getUserInfo().partyid;
        PartyInfo pi;
		synchronized(this){
            pi=getPartyInfo(pid);
            if(pi!=null){
                pi.removeMember(eid);
                if(pi.num<=0){
                    partys[pid]=null;
                    deletedpid[deletedpidnum++]=pid;
                }
            }
        }
		synchronized(e){
			e.getUserInfo().partyid=0;
			try{
				e.term.onewayCommand(null,"update_userdata",e.getUserInfo());
			}catch(Exception ex){
			}
		}
		server.userInfo_partyidChanged(e,eid,0);
		if(pi!=null)notifyRemoveMember(pi,eid);
		return (pi!=null? 0: -1);
	}

	/**
	 * Lists only parties with room left, meaning num is below limit.
	 */
	public synchronized Object list(){
		int num=partys.length;
		ArrayList a=new ArrayList(num);
		for(int l=0;l<num;l++){
			PartyInfo pi=partys[l];
			if(pi!=null&&pi.num<pi.limit)a.add(pi);
		}
		return (PartyInfo[])a.toArray(new PartyInfo[a.size()]);
	}

    void notifyAddMember(PartyInfo pi){
		for(int l=0;l<pi.num;l++){
			ChannelServerEntry e=server.getEntry(pi.memberAt(l));
			if(e==null)continue;
			synchronized(e){
				try{e.term.onewayCommand(null,"party_memberjoin",pi);}catch(Exception ex){}
			}
		}
    }
    void notifyRemoveMember(PartyInfo pi,int eid){
        Object[] o={pi,new Integer(eid)};
		for(int l=0;l<pi.num;l++){
			ChannelServerEntry e=server.getEntry(pi.memberAt(l));
			if(e==null)continue;
			synchronized(e){
				try{e.term.onewayCommand(null,"party_memberremove",o);}catch(Exception ex){}
			}
		}
    }
    /**
     * Linear scan over all slots; its callers hold the manager's monitor.
     */
    boolean checkPartyMember(int eid){
		for(int l=0;l<partys.length;l++){
			if(partys[l]!=null&&partys[l].memberIndexOf(eid)>=0)return true;
		}
		return false;
    }

    int seq;
}
