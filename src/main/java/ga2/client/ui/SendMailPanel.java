/*
 * Dialog panel for writing a mail to one user or to a guild; the send button is enabled only while
 * the message has text. Sending first enforces a minimum gap between personal mails, using the
 * time of the last sent message in the MailCache. It then builds a MailMessage, sends it through a
 * client command and caches it. An "sending" overlay shows start, done or err animations along the
 * way. The dialog closes only after a successful send, on cancel, or on escape with an empty
 * message.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.MailCache;
import ga2.data.GuildData;
import ga2.data.MailMessage;
import ga2.data.UserInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextArea;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.TextEvent;

public class SendMailPanel extends Container{
  KWTStruct srt;
  Container send;
  Container cancel;
  TextArea msg;
  RichTextFigure name;
  Container sending;
  int from;
  UserInfo to;
  GuildData guilddata;
  
  /**
   * Set once a send has gone through.
   */
  boolean sent;
  
  public SendMailPanel(){
    srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/sendmail2.kwt");
    setStruct(srt);
    bnd.set(srt.bnd);
    updateMatrix();
    send=(Container)findNamedComponent("send",this); send.addActionListener(this);
    cancel=(Container)findNamedComponent("cancel",this); cancel.addActionListener(this);
    msg=(TextArea)findNamedComponent("msg",this); msg.addTextListener(this);
    sending=(Container)findNamedComponent("sending",this);
    sending.setVisible(false);
    name=(RichTextFigure)findNamedFigure("name",this);
    
    send.setEnabled(false);
  }
  public void setFrom(int uid){
    from=uid;
  }
  public void setTo(UserInfo ui){
	to=ui;
	name.setText(">> "+ui.name);
  }
  /**
   * When guilddata is set, actionPerformed sends to the guild and ignores to.
   */
  public void setToGuild(GuildData gd){
	guilddata=gd;
	name.setText(">> "+GameSetting.getSetting().getLocalText("$mail.label.toguildmember"));
  }
  void close(){
	((AmpedDialog)getParent()).end();
  }
  @Override
  public void actionPerformed(ActionEvent e){
    Object src=e.getSource();
    if(src==send){
      if(msg.getText().length()==0) return;
      playSound(1004);
      send.performMethod("blink");
      GetAmped2 amped=GetAmped2.getAmped2();
      if(amped==null) return;
      MailCache mc=amped.getMailCache();
      // sendmailchecktime is in seconds; 30 becomes 30000 ms, and values of 0 or less turn the
      // check off.
      int checktime=GameSetting.getSetting().sendmailchecktime>0?GameSetting.getSetting().sendmailchecktime*1000:0;
      
      // refuse personal mails sent too soon after the previous one
      if(checktime>0){
    	MailMessage mm=mc.getRecentSendMessages();
        // Guild mails skip the gap check.
        if(mm!=null&&guilddata==null){
        	// With a 30000 ms gap, a mail sent 12000 ms after the last one is refused with the err
        	// animation, and the text is kept.
        	if(System.currentTimeMillis()-mm.time<checktime){
        		synchronized(KWTManager.PAINT_LOCK){
            	  sending.setVisible(true);
                }
        		sending.performMethodAndWait("err");
        		playSound(1004);
        		synchronized(KWTManager.PAINT_LOCK){
        		  sending.setVisible(false);
        		}
        		return;
        	}
        }
      }
      
      MailMessage mm=new MailMessage();
      mm.from=from;
      if(guilddata!=null){
        mm.to=guilddata.id;
      }else{
    	  // to must have been set by setTo when there is no guild.
    	  mm.to=to.useridhash;
      }
      mm.message=msg.getText();
      try{
    	// Stamped before sending; this time is what the next gap check measures from.
    	mm.time=System.currentTimeMillis(); 
      	synchronized(KWTManager.PAINT_LOCK){
      	  sending.setVisible(true);
        }
      	sending.performMethod("start");
      	// The sleeps block the handling thread so the overlay animations can play.
      	Thread.sleep(500);
      	if(guilddata!=null){
      	  amped.command("sendguildmail",mm);
          // After the guild command, to is set to the sender before the message is cached.
          mm.to=from;
        }else{
      	  amped.command("sendmail",mm);
        }
      	mc.addMessages(new MailMessage[]{mm});
      	sent=true;
      	Thread.sleep(300);
    	playSound(1004);
    	sending.performMethodAndWait("done");
    	// The panel closes only on success; after an error it stays open with the text intact.
    	close();
      }catch(Exception ex){
    	ex.printStackTrace();
    	System.err.println("Mail sending failed...");
    	sending.performMethodAndWait("err");
    	playSound(1004);
      }
	  synchronized(KWTManager.PAINT_LOCK){
        sending.setVisible(false);
	  }
      
    }else if(src==cancel){
      close();
    }
  }
  @Override
  public void textValueChanged(TextEvent e){
	Object src=e.getSource();
	if(src==msg){
	  // Keeps the send button enabled only while the message is non-empty.
	  send.setEnabled(msg.getText().length()>0);
	}
  }
  @Override
  protected boolean processKeyEvent(KeyEvent e){
	if(e.getID()==401){
	  switch(e.getKeyCode()){
      case 27:
    	// escape closes the panel only while the message is empty
    	if(msg.getText().length()==0)
          close();
        break;
	  }
	}
	return super.processKeyEvent(e);
  }
  
}
