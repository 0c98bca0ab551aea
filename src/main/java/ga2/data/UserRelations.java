/*
 * Holds a player's friend and blacklist entries as arrays of player id hashes, replaced by a new
 * array on each add or remove. Friend entries carry an enabled flag: while the list limit setting
 * is off, removal only disables an entry so the slot stays, and with the limit on, removal deletes
 * the slot. checkListMax compacts and trims both lists to the configured maximums, dropping the
 * oldest entries at the front. Lists are serialized as a 16-bit count followed by the entries.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public class UserRelations implements Externalizable,Cloneable{
    private static Friend[] EMPTY_FRIENDS=new Friend[0];
    private static BlackList[] EMPTY_BLACKLIST=new BlackList[0];

    /**
     * May contain disabled entries, so its length can exceed the number of real friends.
     */
    Friend[] friends=EMPTY_FRIENDS;
    BlackList[] blacklist=EMPTY_BLACKLIST;

    public UserRelations(){
    }
	/**
	 * Clones each entry, so toggling enabled on the copy does not affect this instance.
	 */
	public Object clone(){
		UserRelations r=new UserRelations();
		r.friends=new Friend[this.friends.length];
		for(int l=0;l<friends.length;l++)
			r.friends[l]=(Friend)this.friends[l].clone();
		r.blacklist=new BlackList[this.blacklist.length];
		for(int l=0;l<blacklist.length;l++)
			r.blacklist[l]=(BlackList)this.blacklist[l].clone();
		
		return r;
	}
	/**
	 * Order-sensitive: the same friends in a different order, or with different enabled flags,
	 * compare unequal.
	 */
	public boolean equals(Object o){
		if(o==this)return true;
		if(!(o instanceof UserRelations))return false;
		UserRelations r=(UserRelations)o;
		
		if( Arrays.equals(this.friends,r.friends) && Arrays.equals(this.blacklist,r.blacklist))
			return true;
		else
			return false;
	}
    /**
     * Returns the first matching slot, enabled or not, or -1.
     */
    public int friendIndexOf(int uidhash){
        for(int l=0;l<friends.length;l++)
            if(friends[l].uidhash==uidhash)return l;
        return -1;
    }
    /**
     * An index at or past the end gives -1 instead of throwing.
     */
    public int friendUIDAt(int index){
        if(index>=friends.length)return -1;
        return friends[index].uidhash;
    }
    public boolean isEnableFriend(int index){
        if(index>=friends.length)return false;
        return friends[index].enabled;
    }

	public int getFriendsSize(){return friends.length;}
    /**
     * Counts only enabled entries; getFriendsSize counts every slot.
     */
    public int getFriendsNum(){
        int num=0;
        for(int l=0;l<friends.length;l++)
            if(friends[l].enabled)num++;
        return num;
    }

    public Friend friendAt(int i){
        return friends[i];
    }

    public boolean isFriend(int uidhash){
        int i=friendIndexOf(uidhash);
        if(i>=0){
            return friends[i].enabled;
        }else
        	return false;
    }
    
    /**
     * Re-enables an existing slot instead of appending, so addFriend never creates a second slot
     * for the same id.
     */
    public void addFriend(int uidhash){
		int i=friendIndexOf(uidhash);
		if(i>=0){
			friends[i].enabled=true;
		}else{
	        Friend f=new Friend();
	        f.uidhash=uidhash;
	        f.enabled=true;
	        
	        Friend[] old=friends;
	        friends=new Friend[old.length+1];
	        System.arraycopy(old,0,friends,0,old.length);
	        friends[old.length]=f;
		}
    }
    /**
     * With the limit enabled, the slot is deleted and true is returned even if it was already
     * disabled; otherwise only an enabled entry is switched off and reports true.
     */
    public boolean removeFriend(int uidhash){
        int i=friendIndexOf(uidhash);
        if(i<0)return false;
        if(GameSetting.getSetting().fblistlimitenabled){
	        Friend[] old=friends;
	        friends=new Friend[old.length-1];
	        System.arraycopy(old,0,friends,0,i);
	        System.arraycopy(old,i+1,friends,i,old.length-i-1);
	        return true;
        }else{
        	if(friends[i].enabled){
        		friends[i].enabled=false;
        		return true;
        	}else
        		return false;
        }
    }
    
    /**
     * Sized by getFriendsNum, so disabled slots are skipped and the result keeps array order.
     */
    public int[] getFriendUIDs(){
        int[] i=new int[getFriendsNum()];
        int c=0;
        for(int l=0;l<friends.length;l++)
	        if(friends[l].enabled)
	        	i[c++]=friends[l].uidhash;
        return i;
    }
    public int[] getBlackListUIDs(){
        int[] i=new int[blacklist.length];
        for(int l=0;l<blacklist.length;l++)
            i[l]=blacklist[l].uidhash;
        return i;
    }

    public boolean isBlackList(int uidhash){
        if(blackListIndexOf(uidhash)>=0)
            return true;
        else
            return false;
    }
    public int blackListIndexOf(int uidhash){
        for(int l=0;l<blacklist.length;l++)
            if(blacklist[l].uidhash==uidhash)return l;
        return -1;
    }
    /**
     * Adding an id already present does nothing; new ids go to the end, so the front holds the
     * oldest.
     */
    public void addBlackList(int uidhash){
        int i=blackListIndexOf(uidhash);
        if(i<0){
            BlackList f=new BlackList();
            f.uidhash=uidhash;

            BlackList[] old=blacklist;
            blacklist=new BlackList[old.length+1];
            System.arraycopy(old,0,blacklist,0,old.length);
            blacklist[old.length]=f;
        }
    }
    /**
     * Silently ignores ids not in the list.
     */
    public void removeBlackList(int uidhash){
        int i=blackListIndexOf(uidhash);
        if(i>=0){
            BlackList[] old=blacklist;
            blacklist=new BlackList[old.length-1];
            System.arraycopy(old,0,blacklist,0,i);
            System.arraycopy(old,i+1,blacklist,i,old.length-i-1);
        }
    }

    public int getBlackListSize(){
        return blacklist.length;
    }
    public BlackList blacklistAt(int i){
        return blacklist[i];
    }

	/**
	 * Does nothing unless the limit setting is enabled; uid is used only in the log lines.
	 */
	public void checkListMax(String uid){
		GameSetting set=GameSetting.getSetting();
		if(!set.fblistlimitenabled)return;
		if(blacklist.length>set.blacklistmax){
			System.out.println("BlackList SizeOver:"+blacklist.length+"-->"+set.blacklistmax+", uid:"+uid);
			int overnum=blacklist.length-set.blacklistmax;
			BlackList[] old=blacklist;
			blacklist=new BlackList[set.blacklistmax];
			// Keeps the newest entries: with 12 entries and a maximum of 10, overnum is 2 and
			// old[2..11] are kept.
			System.arraycopy(old,overnum,blacklist,0,set.blacklistmax);
		}
		
		int fnum=getFriendsNum();

		// With no enabled friends, a list longer than one collapses to a single disabled slot
		// holding the last id; a list of 0 or 1 slots is left as is.
		if(fnum==0){
			if(friends.length>1){
				System.out.println("Change FriendList Size:"+getFriendsSize()+"-->"+fnum+", uid:"+uid);
				Friend[] old=friends;
				friends=new Friend[1];
				friends[0]=new Friend();
				friends[0].uidhash=old[old.length-1].uidhash;
				friends[0].enabled=false;
			}
		}else if(getFriendsSize()!=fnum){
			System.out.println("Change FriendList Size:"+getFriendsSize()+"-->"+fnum+", uid:"+uid);
			Friend[] old=friends;
			friends=new Friend[fnum];
			int idx=0;
			for(int i=0;i<old.length;i++){
				if(old[i].enabled){
					friends[idx]=new Friend();
					friends[idx].uidhash=old[i].uidhash;
					friends[idx].enabled=true;
					idx++;
				}
			}
		}

		// Trims from the front after compaction, so only enabled friends count toward the maximum.
		if(getFriendsSize()>set.friendlistmax){
			System.out.println("FriendList SizeOver:"+getFriendsSize()+"-->"+set.friendlistmax+", uid:"+uid);
			int overnum=getFriendsSize()-set.friendlistmax;
			Friend[] old=friends;
			friends=new Friend[set.friendlistmax];
			System.arraycopy(old,overnum,friends,0,set.friendlistmax);
		}
	}

    public void writeExternal(ObjectOutput out) throws java.io.IOException{
        // Counts are stored as 16-bit values, and readExternal reads them back unsigned.
        out.writeShort(friends.length);
        for(int l=0;l<friends.length;l++){
            out.writeInt(friends[l].uidhash);
            out.writeByte(friends[l].enabled?1:0);
        }
        out.writeShort(blacklist.length);
        for(int l=0;l<blacklist.length;l++){
            out.writeInt(blacklist[l].uidhash);
        }
    }
    public void readExternal(ObjectInput in) throws java.io.IOException,ClassNotFoundException{
        int num=in.readShort()&0xffff;
        // A zero count leaves the current array as it is rather than replacing it.
        if(num>0){
            friends=new Friend[num];
            for(int l=0;l<num;l++){
                friends[l]=new Friend();
                friends[l].uidhash=in.readInt();
                friends[l].enabled=in.readByte()!=0;
            }
        }
        num=in.readShort()&0xffff;
        if(num>0){
            blacklist=new BlackList[num];
            for(int l=0;l<num;l++){
                blacklist[l]=new BlackList();
                blacklist[l].uidhash=in.readInt();
            }
        }
    }

    public static class Friend implements Cloneable{
        public int uidhash;
        public boolean enabled;

        public Object clone(){
	        try {
	            return super.clone();
	        }catch(Exception e){
	        	return null;
	        }
        }
        @Override
		public boolean equals(Object o){
            if(o == this) return true;
            if(!(o instanceof Friend)) return false;
            Friend f=(Friend)o;
            return (uidhash==f.uidhash && enabled==f.enabled) ? true : false;
        }

        @Override
		public String toString(){
            // Disabled entries print with an x prefix before the id.
            return (enabled ? "" : "x")+Integer.toString(uidhash);
        }
    }

    public static class BlackList implements Cloneable{
        public int uidhash;

        public Object clone(){
	        try {
	            return super.clone();
	        }catch(Exception e){
	        	return null;
	        }
        }
        @Override
		public boolean equals(Object o){
            if(o == this) return true;
            if(!(o instanceof BlackList)) return false;
            BlackList f=(BlackList)o;
            return (uidhash==f.uidhash) ? true : false;
        }

        @Override
		public String toString(){
            return Integer.toString(uidhash);
        }
    }

}
