/*
 * Runs a modal window where the player picks a style from an icon list and one of five preset
 * characters for that style, types a name and submits it as a new or remade character.
 * setTalkPanel loads the style ids, and it must run before setStageConnector, which calls
 * selectStyle(0) and so reads them. Each style change rebuilds five player models from NPC data
 * and reselects slot 0. Selecting a slot shifts its model and disables its container. Confirming
 * with ok validates the name, sends the command, keeps only the chosen model with the camera moved
 * onto it, and closes.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.AmpedStageData;
import ga2.data.ChatFilter;
import ga2.data.EventSceneData;
import ga2.data.StyleData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.event.PlayerEmotionEvent;

import raldelin.geom.Vector3D;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFilter;
import raldelin.kwt.TextInput;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.scp.Variable;

public class CharaMakingPanel extends Window
{
  /**
   * Each selector holds one preset slot: its clickable container, a copy of that slot's UserInfo
   * and the player model standing at its stage entry.
   */
  class CharaSelect extends MouseAdaptor
  {
    PlayerViewModel p;
    UserInfo ui;
    AmpedStageData.Entry entry;
    StyleData style;
    int idx;
    Container cnt;
    /**
     * Must run before any mouse event, since the handlers use cnt and idx.
     */
    void setContainer(int i,Container c)
    {
      idx = i; cnt = c;
      cnt.addMouseListener(this);
      cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
    }
    /**
     * Needs entry set by setStageConnector. The first call creates the model through the stage
     * client; later calls stop its running script and reuse it. Every call puts the pose back at
     * the entry location, all under PAINT_LOCK so painting never sees a half-updated model.
     */
    void setUserInfo(UserInfo info)
    {
      synchronized(KWTManager.PAINT_LOCK)
      {
        ui = new UserInfo();
        ui.set(info);
        if(p == null)
        {
          p = (PlayerViewModel)sc.createPlayer(ui,entry);
        }else{
          p.stopScript();
          p.setUserInfo(ui);
        }
        style = GameSetting.getSetting().getStyle(ui.style);
        p.pos.set(entry.loc);
        // Degrees to radians, so an entry dir of 90 gives about 1.5708.
        p.dir = entry.dir*0.017453292f;
        p.setToDir(p.dir);
        p.updateMatrix();
      }
    }
    /**
     * The selected slot keeps its model and the camera moves over 800 to an eye 2.8 up and 6 back
     * along z from it, looking at a point 0.4 above it; every other slot's model is killed.
     */
    void finish()
    {
      if(p!=null)
      {
        if(idx==selected)
        {
          Vector3D to = new Vector3D(p.pos).add(0,0.4f,0);
          Vector3D eye = new Vector3D(p.pos).add(0,2.8f,-6);
          scp.cameraMoveTo(eye,to,800);
        }
        else p.kill();
      }
    }
    public void mouseEntered(MouseEvent e)
    {
      playSound(1002);
      cnt.play(0,1,10,1);
    }
    public void mouseExited(MouseEvent e)
    {
      cnt.play(1,0,10,1);
    }
    public void mousePressed(MouseEvent e)
    {
      playSound(1005);
      // selectChara deselects the previous slot before selecting this one.
      selectChara(idx);
      cnt.play(1,0,10,1);
    }
    /**
     * Selecting moves the model 0.5 along -z and deselecting moves it back, so calls for one slot
     * must alternate; selectChara keeps this by only deselecting the current slot. Disabling the
     * container stops a second press on the chosen slot.
     */
    void setSelected(boolean b)
    {
      if(b)
      {
        synchronized(KWTManager.PAINT_LOCK)
        {
          p.pos.add(0,0,-0.5f);
          p.updateMatrix();
          p.processEmotion(PlayerEmotionEvent.create(p,style.defemotion));
          cnt.setEnabled(false);
        }
      }else{
        synchronized(KWTManager.PAINT_LOCK)
        {
          p.pos.add(0,0,0.5f);
          p.updateMatrix();
          cnt.setEnabled(true);
        }
      }
    }
  }
  /**
   * Five slots, matching components sel0 to sel4 and the first five stage objects.
   */
  CharaSelect[] sel=new CharaSelect[5];

  StageConnector con;
  StageClient sc;
  AmpedStageData data;
  TalkScript scp;
  EventSceneData ed;

  TextInput name;
  ItemIconBoard2 stylelist;
  ImageFigure banner;
  Container ok;
  Container c_select;
  KWTStruct srt;
  public CharaMakingPanel()
  {
    srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/charamake2.kwt");
    setStruct(srt);
    bnd.set(srt.bnd);
    {
      for(int l=0;l<5;l++)
      {
        Container c = (Container)findNamedComponent("sel"+l,this);
        sel[l] = new CharaSelect();
        sel[l].setContainer(l,c);
      }
      name = (TextInput)findNamedComponent("name",this);
      name.setMaxLen(10);
      name.setTextFilter(new TextFilter.Name());
      stylelist = (ItemIconBoard2)findNamedComponent("stylelist",this);
      stylelist.addActionListener(this);
      banner = (ImageFigure)findNamedFigure("banner",this);
      ok = (Container)findNamedComponent("ok",this);
      ok.addActionListener(this);
      c_select = (Container)findNamedComponent("c_select",this);
    }
    setModal(true);
    closesid = -1;
    opensid = -1;
    startmethod = "show";
    endmethod = "hide";
  }
  int[] styles;
  /**
   * Reads the script field "styles" as an int array and makes one icon item per id with type byte
   * 0, so a list index is also an index into styles.
   */
  public void setTalkPanel(TalkPanel panel)
  {
    scp = panel.scp;
    Variable field = scp.getField("styles");
    styles = (int[])field.o;
    UserItems.Item[] items = new UserItems.Item[styles.length];
    for(int l=0;l<styles.length;l++)
      items[l] = new UserItems.Item((byte)0,styles[l]);
    stylelist.setItems(items);
  }
  /**
   * data.objs needs at least five entries. The name comes from the running GetAmped2 instance when
   * there is one, otherwise from the connector.
   */
  public void setStageConnector(StageConnector connector)
  {
    con = connector;
    sc = con.getStage();
    data = sc.getStageData();
    for(int l=0;l<5;l++) sel[l].entry = (AmpedStageData.Entry)data.objs.get(l);
    GetAmped2 amped = GetAmped2.getAmped2();
    if(amped!=null) name.setText(amped.getUserData().info.name);
    else name.setText(con.getUserData().info.name);

    selectStyle(0);
  }
  /**
   * -1 means no slot is selected.
   */
  int selected = -1;
  public void start()
  {
    super.start();
  }
  void close()
  {
    end();
  }
  /**
   * NPC ids are 5000 + 10 * style id + slot, so style 3, slot 2 reads NPC 5032.
   */
  void selectStyle(int i)
  {
    if(c_select!=null) c_select.skipFrameTo(i);
    int id = styles[i];
    StyleData sd = GameSetting.getSetting().getStyle(id);
    banner.setImageName(sd.getBannerPath());
    setStatus(sd.STR,sd.TEC,sd.SPD,sd.JMP,sd.DEF);
    for(int l=0;l<5;l++)
    {
      sel[l].setUserInfo(GameSetting.getSetting().getNPCInfo(5000+10*id+l));
    }
    selectChara(0);
  }
  /**
   * Each stat is scaled by 0.1 into a frame position and animated with 15; a value of 7 moves to
   * frame 0.7.
   */
  void setStatus(int _str,int _tec,int _spd,int _jmp,int _def)
  {
    Container str = (Container)findNamedComponent("str",this);
    str.moveFrameTo(0.1f*_str,15);
    Container tec = (Container)findNamedComponent("tec",this);
    tec.moveFrameTo(0.1f*_tec,15);
    Container spd = (Container)findNamedComponent("spd",this);
    spd.moveFrameTo(0.1f*_spd,15);
    Container jmp = (Container)findNamedComponent("jmp",this);
    jmp.moveFrameTo(0.1f*_jmp,15);
    Container def = (Container)findNamedComponent("def",this);
    def.moveFrameTo(0.1f*_def,15);
  }
  /**
   * Passing -1 clears the selection without selecting anything.
   */
  void selectChara(int i)
  {
    if(selected>=0) sel[selected].setSelected(false);
    if(i>=0) sel[i].setSelected(true);
    selected = i;
  }
  /**
   * Channel entered after a first-login creation; this class only reads it.
   */
  public static ChannelInfo connectch;
  public void actionPerformed(ActionEvent e)
  {
    Object src = e.getSource();
    if(src==ok)
    {
      // Checks run in order: empty name, length, word filter, no slot, then a confirmation popup;
      // each failure shows a popup and returns.
      String n = name.getText();
      if(n.length()==0)
      {
        AmpedPopupWindow.smallInfoPopup("$charamake.error.noname", ok, 1);
        return;
      }
      if(n.length()>10)
      {
        AmpedPopupWindow.smallInfoPopup("$charamake.error.shortname", ok, 1);
        return;
      }
      if(ChatFilter.isDirtyWordsMessage(n)) {
        AmpedPopupWindow.smallInfoPopup("$shop.err.dirtyword", ok, 1);
        return;
      }
      if(selected==-1)
      {
        AmpedPopupWindow.smallInfoPopup("$charamake.error.nochara", ok, 1);
        return;
      }
      playSound(1029);
      if(!"yes".equals(AmpedPopupWindow.smallConfiemPopup("$charamake.confirm.make",ok,1))) return;
      playSound(1004);
      // The clone stops the typed name from changing the selector's stored info.
      UserInfo ui = sel[selected].ui.clone();
      ui.name = n;
      GetAmped2 amped = GetAmped2.getAmped2();
      boolean isFirstLogin = false;
      try
      {
        // On first login the character is created, the flag cleared and the channel entered;
        // otherwise the existing character is remade.
        if(amped.isFirstLogin())
        {
          amped.command("charamake",ui);
          amped.setFirstLogin(false);
          isFirstLogin = true;
          amped.enterChannel(connectch);
        }else amped.command("chararemake",ui);
        amped.setChannelUpdateMask(1);
        StageConnector con = amped.getStageConnector();
        con.updateUserData(amped.getUserData());
        ((StageConnector.Local)con).setLoginInfo(amped.getUserInfo().entryid);

        if(isFirstLogin) amped.command("update_first_logintime",amped.getUserInfo().useridhash);
        // Hides every slot before finish so no more clicks reach the selectors.
        for(int i=0;i<sel.length;i++)
        {
          sel[i].cnt.setVisible(false);
        }
        synchronized(KWTManager.PAINT_LOCK)
        {
          for(int l=0;l<sel.length;l++) sel[l].finish();
        }
        close();
      }catch(AmpedException ae)
      {
        // 38: the chosen name is already taken
        if(ae.getErrorID()==38)
          AmpedPopupWindow.smallInfoPopup("$charamake.error.dupname", ok, 1);
        else AmpedPopupWindow.smallInfoPopup("$error.amped."+Integer.toHexString(ae.getErrorID()&0xFF), ok, 1);
        ae.printStackTrace();
      }catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }else if(src==stylelist && "select".equals(e.getActionCommand()))
    {
      playSound(1029);
      int i = stylelist.getSelectedIndex();
      // A negative index means nothing is selected in the list.
      if(i<0) return;
      synchronized(KWTManager.PAINT_LOCK)
      {
        // Clearing first resets selected to -1, so the selectChara(0) inside selectStyle never
        // deselects an old slot whose pose setUserInfo has already reset, which would push that
        // model 0.5 off its entry.
        selectChara(-1);
        selectStyle(i);
      }
    }
  }
}
