/*
 * Shows the outcome of a mix as three result rows and lets the player close or retry. The
 * constructor loads the layout, binds the close and retry buttons and one Result per row, then
 * disables retry when none is possible. setResults fills the rows. actionPerformed ends the parent
 * AmpedDialog, and retryTicketNum, read back through getRetryTicketNum, tells the caller whether
 * and how a retry was confirmed.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.MixMachine;
import ga2.data.SkillData;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;

public class MixResultPanel extends Container{

    /**
     * Holds one result row's widgets. setContainer must run before setResult.
     */
    class Result{
        Container cnt;
        Container bar;
        TextFigure skill;
        MixMachine.MixResult res;

        void setContainer(Container c){
            cnt=c;
            bar=(Container)findNamedComponent("bar",c);
            skill=(TextFigure)findNamedFigure("skill",c);
        }

        void setResult(Object o){
            MixMachine.MixResult r=(MixMachine.MixResult)o;
            res=r;
            SkillData s=GameSetting.getSetting().getSkill(r.skill);
            if(s!=null){
                skill.setText(s.name);
            }else{
                // A skill id with no SkillData shows the localized no-skill text.
                skill.setText(GameSetting.getSetting().getLocalText("$mixmachine.nonskill"));
            }
            skill.reduceStrWidth();
            // The bar target is force scaled by 0.1 and capped at 10, e.g. force 45 gives 4.5 and
            // force 150 gives 10.
            bar.play(0,Math.min(10,r.force*0.1f),7,1);
            if(r.irregular){
                cnt.performMethod("irregular");
            }
        }
    }
    
    KWTStruct srt;
    Container buttonClose;
    Container buttonRetry;
    Result[] res=new Result[3];
    int[] ticketNum = new int[2]; // [0] : normal ticket , [1] : rare ticket
    int retryMixNum = 0;
    /**
     * -1 means no retry allowance was given. A confirmed retry sets it to 1 for a normal ticket or
     * 3 for a rare ticket.
     */
    int retryTicketNum = -1;

    public MixResultPanel(){
    }
    
    public MixResultPanel(int _retryMixNum, int _retryTicketNum, int[] _ticketNum){
        srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/mixresult2.kwt");
        setStruct(srt);
        bnd.set(srt.bnd);
        buttonClose = (Container)findNamedComponent("close",this);
        buttonClose.addActionListener(this);
        buttonRetry = (Container)findNamedComponent("retry",this);
        buttonRetry.addActionListener(this);
        for(int l=0;l<res.length;l++){
            res[l]=new Result();
            res[l].setContainer((Container)findNamedComponent("f"+l,this));
        }
        ticketNum = _ticketNum;
        retryMixNum = _retryMixNum;
        retryTicketNum = _retryTicketNum;
        // With no allowance (-1), retry needs at least one ticket of either kind. With an
        // allowance, e.g. 3 with retryMixNum 3, the allowance is used up and retry is disabled.
        if( (retryTicketNum == -1 && ticketNum[0] == 0 && ticketNum[1] == 0 ) || 
                ( retryTicketNum != -1 && retryMixNum>=retryTicketNum ) )
        {
            buttonRetry.setEnabled(false);
        }
    }

    public void setResults(Object o){
        MixMachine.MixResult[] r=null;
        if(!(o instanceof MixMachine.MixResult[]))return;
        r=(MixMachine.MixResult[])o;
        // The array must hold at least res.length (three) results.
        for(int l=0;l<res.length;l++){
            res[l].setResult(r[l]);
        }
    }
    
    public int getRetryTicketNum(){
        // Maps -1 to 0, so callers see 0 after close or when no retry was chosen.
        return retryTicketNum==-1 ? 0: retryTicketNum;
    }

    public void actionPerformed(ActionEvent e){
        if(e.getSource()==buttonClose){
            // Clearing the value on close makes getRetryTicketNum report 0, which marks the dialog
            // as closed rather than retried.
            if(retryTicketNum > -1)
                retryTicketNum = -1;
            // The listener is removed before the blink animation is waited on, so a second click
            // cannot re-enter.
            buttonClose.removeActionListener(this);
            playSound(1004);
            buttonClose.performMethodAndWait("blink");
            ((AmpedDialog)getParent()).end();
        }
        else
        if(e.getSource()==buttonRetry){
            // Close stays disabled while confirm popups are open and is re-enabled only if the
            // player declines.
            buttonClose.setEnabled(false);
            // Remaining allowance path, e.g. allowance 3 with 1 mix done puts 2 into the prompt,
            // and no ticket prompt follows.
            if(retryMixNum < retryTicketNum){
                String s=GameSetting.getSetting().getLocalText("$labo.mix.label.retry",retryTicketNum - retryMixNum);
                if("yes".equals(AmpedPopupWindow.confiemPopup(s, getKWTManager()))){
                    if(retryTicketNum == -1)
                        retryTicketNum = 1;
                    ((AmpedDialog)getParent()).end();
                }
                else{
                    buttonClose.setEnabled(true);
                }
                
            }
            else{
                // confirm use Rare Ticket
                String s=GameSetting.getSetting().getLocalText("$labo.mix.label.retry.rare",ticketNum[1]);
                ///if there is no Rare Ticket or close confirm popup
                if(ticketNum[1] == 0 || (! "yes".equals(AmpedPopupWindow.confiemPopup(s, getKWTManager())))) {
                    // Reached when no rare ticket is held or the rare prompt is declined; a normal
                    // ticket is offered next.
                    s=GameSetting.getSetting().getLocalText("$labo.mix.label.retry.normal",ticketNum[0]);
                    ///confirm use Normal Ticket
                    if(ticketNum[0] == 0 || (! "yes".equals(AmpedPopupWindow.confiemPopup(s, getKWTManager())))) {
                        buttonClose.setEnabled(true);
                    }   
                    else {
                        if(retryTicketNum == -1)
                            retryTicketNum = 1;
                        /// use normal ticket
                        ((AmpedDialog)getParent()).end();
                    }
                }
                else {
                    // Without an allowance, a rare ticket records 3 and a normal ticket 1, so the
                    // caller can tell them apart.
                    if(retryTicketNum == -1)
                        retryTicketNum = 3;
                    /// use rare ticket
                    ((AmpedDialog)getParent()).end();
                }
                
            }
        }
    }
}
