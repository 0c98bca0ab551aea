/*
 * Forwards script commands for dialogue text, speaker names, illustrations and voice playback to a
 * MiniTalkPanel, and adds a blocking timed wait. setPanel must be called before any other command,
 * because every command uses the panel.
 */
package ga2.client.ui;

import raldelin.scp.KScript;
import raldelin.util.Clock;

public class MiniTalkScript extends KScript{
    MiniTalkPanel panel;

    public void setPanel(MiniTalkPanel p){
        panel=p;
    }

    public void message(String text){
        panel.message(text);
    }

    public void message(String text,int time){
        panel.message(text);
        timewait(time);
    }

    /**
     * Polls Clock.time() every 50 ms until ms has passed, so the wait can run up to about 50 ms
     * long. An interrupt ends the wait early and is swallowed.
     */
    public void timewait(int ms){
        try{
            int t=Clock.time()+ms;
            while(Clock.time()<t){
                Thread.sleep(50);
            }
        }catch(InterruptedException e){
        }
    }

    public void speaker(String name){
        panel.speaker(name);
    }

    public void illust(String name){
        panel.illust(name,0,0);
    }

    public void illust(String name,int x,int y){
        panel.illust(name,x,y);
    }
    
    public String illust(){
        return panel.getIllustName();
    }
    
    public void voice(int vid){
        panel.voice(vid);
    }
    
    public void voice(int idx, int vid){
        panel.voice(idx, vid);
    }
    
    public void stopVoice(){
        panel.stopVoice();
    }
}
