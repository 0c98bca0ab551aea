/*
 * Appends chat messages to chatlog.txt, one line each, flushing after every line. If the file
 * cannot be opened, writer stays null and every call does nothing.
 */
package ga2.client;

import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.laf.amped2.ChatLog;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ChatLogWriter{
    
    private BufferedWriter writer;

    ChatLogWriter(){
    	try{
    		writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream("chatlog.txt",true)));
    	}catch(final Exception ex){
    		System.out.println("can not open chatlog.txt");
    	}
    }
    
    public void outputChatLog(final ChatMessage msg,final ChatLog.UserInfoMapper uiMapper){
    	outputChatLog(msg,0,uiMapper);
    }
    
    public void outputChatLog(final ChatMessage msg,final int targetPlayer,final ChatLog.UserInfoMapper uiMapper){
    	if(writer==null) return;
    	
    	String log;
        
        // The tag has a fixed width, e.g. type 3 with a target gives [TEAM ]name(hash)>name(hash)
        // : text.
        switch(msg.type){
        case 1: log="[ALL  ]"; break;
        case 3: log="[TEAM ]"; break;
        case 0: log="[SAY  ]"; break;
        case 4: log="[PARTY]"; break;
        case 11: log="[INFO ]"; break;
        case 10: log="[TELL ]"; break;
        case 2: log="[GUILD]"; break;
        case 12: log="[ATT  ]"; break;
        default:  log="[     ]";
        }
        
        // Types 11 and 12 get no speaker. A speaker index of -1 uses the name and hash carried in
        // the message; otherwise the speaker is looked up and written as unknown if not found.
        if(msg.type!=11 && msg.type!=12){
        	if(msg.speaker!=-1){
        		final UserInfo ui=uiMapper.getUserInfo(msg.speaker);
        		if(ui!=null) log+=ui.name+"("+ui.useridhash+")";
        		else log+="unknown";
        	}
        	else log+=msg.name+"("+msg.uidhash+")";
        }
        
        // Target 0 means none; an unresolved target is left out.
        if(targetPlayer!=0){
        	final UserInfo ui=uiMapper.getUserInfo(targetPlayer);
        	if(ui!=null) log+=">"+ui.name+"("+ui.useridhash+")";
        }
        
        log+=" : "+msg.msg;
        
		// A write failure is reported on stdout and that line is lost; later calls still try to
		// write.
		try{
			writer.write(log,0,log.length());
			writer.newLine();
			writer.flush();
		}catch(final IOException ex){
			System.out.println("can not write chat log to chatlog.txt");
		}
    }
    
    public void close(){
    	if(writer==null) return;
    	
    	try{
    		writer.close();
		}catch(final IOException ex){
			System.out.println("can not close chatlog.txt");
		}
    }
    
}
