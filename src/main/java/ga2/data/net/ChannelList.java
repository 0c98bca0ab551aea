/*
 * Keeps a synchronized table of ChannelInfo entries keyed by chid. setInfo replaces an entry with
 * the same chid or appends a new one, growing the array by one, and the lookups scan the array
 * linearly.
 */
package ga2.data.net;

import java.util.ArrayList;

public class ChannelList{
    
    ChannelInfo[] chinfo = new ChannelInfo[0];
    
    public synchronized ChannelInfo[] getList(){
        // Returns the internal array itself. A replacement writes into this same array, so earlier
        // callers see it, but an append swaps in a new array that they do not see.
        return chinfo;
    }
    
    public synchronized ChannelInfo[] getList(int group){
        ArrayList list = new ArrayList();
        for(int i=0;i<chinfo.length;i++){
            if ( chinfo[i].chgroup == group ){
                list.add( chinfo[i] );
            }
        }
        
        return (ChannelInfo[])list.toArray(new ChannelInfo[list.size()]);
    }

    public synchronized ChannelInfo getChannelInfo(int chid){
        for(int i=0;i<chinfo.length;i++){
            if ( chinfo[i].chid == chid ){
                return chinfo[i];
            }
        }
        return null;
    }    
    
    public synchronized void setInfo(ChannelInfo ci){
        int i = channelIndexOf( ci.chid );
        if ( i>=  0 ) {
            chinfo[i] = ci;
        }else{
            ChannelInfo[] old = chinfo;
            chinfo = new ChannelInfo[ old.length+1 ];
            System.arraycopy( old, 0, chinfo, 0, old.length );
            chinfo[old.length] = ci;
        }
    }
    
    /**
     * Entries whose chid is absent from ci are kept, not removed.
     */
    public synchronized void setAll(ChannelInfo[] ci){
        for(int i=0;i<ci.length;i++){
            setInfo( ci[i] );
        }
    }
    
    private int channelIndexOf(int chid){
        for(int i=0;i<chinfo.length;i++){
            if ( chinfo[i].chid == chid ){
                return i;
            }
        }
        return -1;
    }
    
}
