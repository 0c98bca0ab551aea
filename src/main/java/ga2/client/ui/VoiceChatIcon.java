/*
 * Keeps a voice chat icon's state and an own-icon flag; setState jumps the attached container to
 * the frame of that number, and container calls are skipped until setContainer supplies one.
 */
package ga2.client.ui;

import ga2.data.VoiceChatConstants;

import raldelin.kwt.Container;

public class VoiceChatIcon implements VoiceChatConstants{
    int state=0;
    boolean myicon=false;

    Container cnt;

    public void setContainer(Container c){
        cnt=c;
    }

    public void setVisible(boolean b){
        if(cnt!=null)cnt.setVisible(b);
    }

    public void setState(int s){
        state=s;
        if(cnt!=null){
            cnt.skipFrameTo(s);
        }
    }

    public int getState(){
        return state;
    }

    public void setMyIcon(boolean b){
        myicon=b;
    }

    public boolean isMyIcon(){
        return myicon;
    }

}
