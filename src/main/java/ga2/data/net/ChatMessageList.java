/*
 * Buffers chat for a channel in two roles. A receiver queues messages from incoming events and
 * hands them out one at a time. A sender numbers each outgoing event, keeps a time-pruned history,
 * and answers a peer's last seen sequence number with the messages it missed. Every public method
 * is synchronized, but seq, msgs and events are also public fields.
 */
package ga2.data.net;

import java.util.ArrayList;
import java.util.Iterator;

import raldelin.util.Clock;

public class ChatMessageList{
    
    public int seq;
    
    static public int seq_clock;
    
    public ArrayList msgs = new ArrayList(100);
    
    public synchronized void clear(){
        seq = 0;
        msgs.clear();
    }
    
    public synchronized ChatMessage nextMessage(){
        return msgs.isEmpty() ? null : (ChatMessage)msgs.remove(0);
    }
    
    public synchronized void addMessage(ChatMessage c){
        msgs.add(c);
    }
    
    public synchronized int getSeq(){
        return seq;
    }
    
    public synchronized boolean processChannelEvent(ChannelEvent e){
        if ( e.seq <= seq ){
            System.out.print("duplicate chat : " + e.seq);
            return false;
        }
        
        // seq advances before the id check, so an event with an unknown id still counts as seen.
        seq = e.seq;
        switch(e.id){
            case 30:
                msgs.add( e.argv );
                return true;
                
            case 31:
                msgs.addAll( (ArrayList)e.argv );
                return true;
        }
        return false;
    }

    public ArrayList events;
    private int threashold=100;
    
    public synchronized void sendChannelEvent(ChannelEvent e){
        // Each sent event gets the next consecutive number, and getDiff relies on this to compute
        // the newest sequence from the list size.
        e.seq = ++seq;        
        seq_clock = Clock.time();
        
        if ( events == null ){
            events = new ArrayList(100);
        }else{
            // drop expired events from the head
            int time = Clock.time();
            int size = events.size();
            if ( size > threashold ){
                threashold = size;
                System.out.println(" !reaching chat events size: "+size);                
            }
            while ( size > 0 ){
                ChannelEvent tmp = (ChannelEvent)events.get(0);
                // Pruning stops at the first unexpired event, so only a run of expired events at
                // the head is removed.
                if ( tmp.argi + 100000 < time ){
                    events.remove(0);
                    size --;
                }else{
                    break;
                }
            }
        }
        events.add( e );      
        
    }
    
    public synchronized int getDiff(int _seq, ChannelEvent[] e, int offs, int guild){
        if ( events == null ) {
            return offs;
        }
        
        int minseq = ((ChannelEvent)events.get(0)).seq;
        // Sequences in events are consecutive because each send adds one and pruning only cuts the
        // head. For example, five events starting at 5 give a maxseq of 9, and a peer at 7 gets
        // the messages of 8 and 9 in one id 31 event stamped 9.
        int maxseq = minseq + events.size() - 1;
        if ( _seq >= maxseq ){
            return offs;
        }        
        
        ChannelEvent ce = new ChannelEvent( 31 );
        ce.seq = maxseq;
        ce.argv = msglist(events, _seq, guild);
        e[offs] = ce;
        return offs + 1;
    }
    
    private static boolean filter(ChatMessage msg, int guild){
        switch(msg.type){
            case ChatMessage.MSG_GUILD:
                // Guild messages go only to a matching nonzero guild; other types always pass.
                if ( guild == 0 || msg.guild != guild ){
                    return false;
                }
                break;
        }
        return true;
    }
    
    private static ArrayList msglist(ArrayList list, int _seq, int guild){
        ArrayList result = new ArrayList();
        Iterator itr = list.iterator();
        ChannelEvent e;
        while(itr.hasNext()){
            e = (ChannelEvent)itr.next();
            if ( e.seq > _seq ){
                if ( filter((ChatMessage)e.argv, guild) ){
                    result.add( e.argv );
                }
            }
        }
        return result;
    }
    
    
}
