/*
 * Prompts for a numeric authentication code during login and retries the login with it. login
 * calls loginRec, which tries GetAmped2.login and, on error 208, shows this dialog for the
 * WindyAuthCommand carried by the exception. Each code entered becomes the next password attempt
 * until a result starting with "@" ends the loop. The dialog enables OK only when exactly the
 * required number of digits is present, and it ends its parent window once.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.data.net.WindyAuthCommand;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;

import java.util.Hashtable;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextField;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextFilter;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.TextEvent;

public class WindyAuthDialog extends Container{
    TextFigure text,error;
    TextField input;
    Container ok,cancel;
    WindyAuthCommand cmd;
    int length;

    volatile boolean done;
    volatile boolean canceled;

    String result="@default";

    public String getResult(){
        return result;
    }

    public WindyAuthDialog(){
        KWTStruct srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/windyauth.kwt");
        setStruct(srt);
        bnd.set(srt.bnd);
    }

    /**
     * setCommand and the listeners rely on the figures and widgets resolved here.
     */
    protected void finishContainerData(){
        text=(TextFigure)findNamedFigure("text",this);
        error=(TextFigure)findNamedFigure("error",this);

        input=(TextField)findNamedComponent("input",this);
        input.setAlignment(4);
        input.setTextFilter(new TextFilter.Digit());
        input.addTextListener(this);
        input.addActionListener(this);

        ok=(Container)findNamedComponent("ok",this);
        ok.addActionListener(this);

        cancel=(Container)findNamedComponent("cancel",this);
        cancel.addActionListener(this);
    }

    /**
     * Type 0 asks for 6 digits and type 1 for 8; any other type throws. A positive retry count
     * shows the retry error line, and clearing the input makes OK start disabled.
     */
    public void setCommand(WindyAuthCommand cmd){
        GameSetting set=GameSetting.getSetting();
        int length;
        switch(cmd.type){
        case 0:
            text.setText(set.getLocalText("$wag.msg.wpin"));
            length=6;
            break;
        case 1:
            text.setText(set.getLocalText("$wag.msg.wotp"));
            length=8;
            break;
        default:
            throw new IllegalArgumentException("illegal type: "+cmd.type);
        }

        text.reduceStrWidth();

        error.setText(cmd.retry>0 ? set.getLocalText("$wag.err.retry") : "");
        error.reduceStrWidth();

        input.setText("");
        input.setMaxLen(length);

        this.cmd=cmd;
        this.length=length;
        updateValid();
    }

    private boolean valid=false;
    private void updateValid(){
        valid=input.getText().length()==length;
        ok.setEnabled(valid);
    }

    public void textValueChanged(TextEvent e){
        updateValid();
    }

    public void actionPerformed(ActionEvent e){
        Object src=e.getSource();

        // Enter in the input acts like OK, but only when the length check has passed.
        if(src==ok || src==input){
            e.consume();
            if(valid)performOK();
        }else if(src==cancel){
            e.consume();
            performCancel();
        }
    }

    void performOK(){
        if(done)return;
        playSound(1004);
        ok.performMethodAndWait("blink");
        result=input.getText();
        close();
    }

    void performCancel(){
        if(done)return;
        playSound(1005);
        canceled=true;
        result="@cancel";
        close();
    }

    /**
     * The done flag makes close run only once; performOK and performCancel check it too, so a
     * second click after closing does nothing.
     */
    public void close(){
        if(done)return;
        done=true;
        input.setEnabled(false);
        ok.setEnabled(false);
        cancel.setEnabled(false);
        ((Window)getParent()).end();
    }

    public static void login(ChannelInfo ci,LoginProgressDialog d) throws AmpedException{
        GetAmped2 ga=GetAmped2.getAmped2();
        KWTManager m=ga.getKWTManager();

        String uid=ga.preset_uid;
        String pw=ga.preset_passwd;

        boolean cont=true;

        // retry with the entered code until the result is a "@" status
        for(;cont;){
            // The first pass uses the preset password; each later pass sends the code just entered
            // in its place.
            ga.setUserID(uid,pw);
            pw=loginRec(ga,m,ci,d,0);
            cont=! pw.startsWith("@");
        }

        // Preset credentials are restored once the loop ends; an exception from loginRec
        // propagates before this point.
        ga.setUserID(ga.preset_uid,ga.preset_passwd);
    }

    private static String loginRec(GetAmped2 ga,KWTManager m,ChannelInfo ci,LoginProgressDialog d,int n) throws AmpedException{

        WindyAuthCommand cmd=null;
        try{
            ga.login(ci,d);
        }catch(AmpedException ex){
            // Only error 208 leads to the dialog, using the command the exception carries; any
            // other error propagates.
            if(ex.getErrorID()!=208)
                throw ex;
            cmd=(WindyAuthCommand)ex.getArgument();
        }

        return (cmd==null ? "@success" : showWindyAuthDialog(m,d,cmd));
    }

    private static String showWindyAuthDialog(KWTManager m,LoginProgressDialog d,WindyAuthCommand cmd) throws AmpedException{

        WindyAuthDialog wad=new WindyAuthDialog();

        wad.setCommand(cmd);

        KWTMethod km=new KWTMethod().requestFocus("input");
        Hashtable methods=new Hashtable();
        methods.put("show",km);
        wad.setMethods(methods);

        AmpedDialog.showAmpedDialog(wad,m);

        // A cancel is recorded on the progress dialog as well as returned as "@cancel".
        if(wad.canceled)
            d.canceled=true;

        return wad.getResult();
    }

}
