/*
 * Shows a paged grid of wanted NPCs for the user's guardian wanted level, with face, name, bonus
 * and rank for each one the user has beaten. It also offers buttons that open an episode list and
 * a practice NPC picker. setUserData must run first: it takes a clone of the user data, builds the
 * wanted list and page count, enables or hides the two buttons, and fills page 0. After that,
 * actionPerformed reacts to page changes and button presses. Each of the twelve WantedItem helpers
 * binds one named slot container and opens a profile popup when its slot is clicked.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuardianData;
import ga2.data.NPCInfo;
import ga2.data.UserData;
import ga2.data.UserGuardianData;
import ga2.data.UserPracticeData;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.PageSelect2;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.NewPracticeStagePanel;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class GuardianInfoPanel extends Container
implements StageMenuHandler.Menu{
  public static final int ITEMS=12;
  /**
   * Indexed by NPCInfo.getWantedRank(id)+1, so rank -1 shows "O" and rank 0 shows "F".
   */
  public static final String[] ranklabel={ "O","F","E","D","C","B","A","S" ,"X"};
  StageConnector con;
  
  UserData ud;
  UserGuardianData gd;
  UserPracticeData upd;
  PageSelect2 page;
  /**
   * NPC ids for the current wanted level; page i shows entries i*ITEMS up to i*ITEMS+ITEMS-1.
   */
  int[] wantedlist;
  Container eplist;
  Container practicenpclist;
  Container title;
  TextFigure txt_title;
  public WantedItem[] items = new WantedItem[ITEMS];
  
  GuardianData data;
  EpisodeList el;
  
  public GuardianInfoPanel() {
    KWTStruct srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_guardianinfo2.kwt");
    setStruct(srt);
    
    bnd.set(srt.bnd);
    
    // Slots "w0" to "w11" must exist in the struct, or setContainer receives null.
    for(int l=0;l<ITEMS;l++){
      items[l]=new WantedItem();
      items[l].setContainer( (Container)findNamedComponent("w"+l,this ));
    }
    
    page=(PageSelect2)findNamedComponent("page",this);
    page.addActionListener(this);
    
    title=(Container)findNamedComponent("title",this);
    txt_title=(TextFigure) findNamedFigure("txt_title", title);
    txt_title.reduceStrWidth();
  }

  public void showing() {}
  
	public void closing()throws Exception {}

  public void setStageConnector(StageConnector c){
    con=c;
  }
  
  
  public void setUserData(UserData d){
    // The panel keeps its own clone, and gd and upd both point into that clone rather than into d.
    ud=(UserData)d.clone();
    gd=ud.guardian;
    upd =(UserPracticeData) ud.items.getParam( 12 );
    
    wantedlist=GameSetting.getSetting().getGuardian().getWantedList(gd.wantedlevel);
    // The page count is rounded up: 25 ids give 25/12 = 2 plus offset 1, so 3 pages; 24 ids give
    // exactly 2.
    int offset = (wantedlist.length%ITEMS==0)? 0:1;
    page.setPageNum(wantedlist.length/ITEMS+offset);
    
    GameSetting set = GameSetting.getSetting();
    setText("listlv",String.format(
        set.getLocalText("$menu.wantedlist.label.listlv") , gd.wantedlevel));
    setText("num",String.format(
        set.getLocalText("$menu.wantedlist.label.num") ,
          gd.bustered.size(),wantedlist.length ) );
    
    eplist=(Container)findNamedComponent("eplist",this);
    // The episode list button is hidden, disabled and emptied unless talk flag 500 is set.
    if(!ud.talkflags.getFlag(500) ){
      eplist.setEnabled(false);
      eplist.setVisible(false);
      eplist.clear();
    }else{
      eplist.addActionListener(this);
    }

    this.practicenpclist
      = (Container)findNamedComponent("practicenpclist",this );
    // Without practice data, or with the practice extension off, the NPC picker is disabled. Its
    // help text, and the episode list help, are only set when it is enabled.
    if( upd==null || !set.practiceextensionenabled ){
      this.practicenpclist.setEnabled(false);
      this.practicenpclist.clear();
    }else{
      this.practicenpclist.addActionListener(this);
      this.practicenpclist.setHelpValue(
        set.getLocalText("$wantedlist.help.practicenpc") );
      if( ud.talkflags.getFlag(500) )
        this.eplist.setHelpValue(
          set.getLocalText("$wantedlist.help.eplist") );
    }
    
    setPage(0);
  }
	
	void setPage(int i){
    int offs=i*ITEMS;
    // On the last page fewer ids may remain: with 25 ids, page 2 has offs 24 and max 1, so one
    // slot is filled and eleven are emptied. A page past the end gives a negative max, which is
    // clamped to 0 so every slot is emptied.
    int max=Math.min(ITEMS , wantedlist.length-offs);
    if(max<0)max=0;
    for(int l=0;l<max;l++){
      // A null result means the NPC is not yet beaten, and setNPC then shows it as unknown.
      UserGuardianData.Bustered b=gd.getBustered(wantedlist[l+offs]);
      items[l].setNPC( wantedlist[l+offs] , GameSetting.getSetting().getNPCInfo(wantedlist[l+offs]) , b );
    }
    for(int l=max;l<ITEMS;l++){
      items[l].setEmpty();
    }
  }
  
  public void actionPerformed(ActionEvent e){
    Object src=e.getSource();
    // The three sources are checked independently. Page redraws happen under the paint lock so the
    // slots never render half updated.
    if(src==page){
      synchronized (KWTManager.PAINT_LOCK) {
        setPage(page.getCurrentPage());
      } // synch
    }
    if( src ==eplist ){
      playSound( 1029 );
      this.eplist.performMethod("blink");
      this.showEpisodeList();
    }
    if( src ==this.practicenpclist ){
      playSound( 1029 );
      this.practicenpclist.performMethod("blink");
      this.showNpcSelect();
    }
    
  }//actionPerformed

  private void showNpcSelect(){
    if( upd==null )return;
    
    NewPracticeStagePanel.NpcSelectWindow nsw = new NewPracticeStagePanel.NpcSelectWindow(
      LookAndFeel.getLAF().getKWTStruct("kwtdocs/stage_practice3.kwt")
        , NewPracticeStagePanel.getUseNpcList( this.upd ) , this.upd );

    KWTManager m = getKWTManager();
    Vector2D v = LookAndFeel.getLAF().getSizeDimension();
    // The window animates from the mouse position to the centre of the screen, at half of each
    // dimension.
    nsw.setMotion(
        m.getMousePosition(null, new Vector2D()),
        new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)));
    nsw.show( m );
  
  }
  
  
  /**
   * gd, data and el are filled lazily and cached. The episode list is built once, from con, so
   * setStageConnector must have been called before the first call.
   */
  public void showEpisodeList(){
    if(gd==null){
      gd=GetAmped2.getAmped2().getUserData().guardian;
      if(gd==null)return;
    }
    if(data==null)data=GameSetting.getSetting().getGuardian();
      
    if(el==null)el=EpisodeList.getInfoPanel(0,con.getStage(),con.getUserData());
    
    AmpedDialog.showAmpedDialog( el , getKWTManager() );
  }
  
  class WantedItem extends MouseAdaptor{
    Container cnt;
    KGLCanvas face;
    TextFigure rank;
    TextFigure name;
    TextFigure score;
    FacePreview preview;
    int npcid;
    NPCInfo ni;
    UserGuardianData.Bustered bustered;
    
    void setContainer(Container c){
      cnt=c;
      face=(KGLCanvas) findNamedComponent("face",c);
      rank=(TextFigure) findNamedFigure("rank",c);
      name=(TextFigure) findNamedFigure("name",c);
      score=(TextFigure) findNamedFigure("score",c);
      c.addMouseListener(this);
      c.setCursor( KWTManager.getLibrary().getCursor("finger") );
    }
    
    /**
     * A non-null b shows the NPC's name, bonus, face and localized rank, using frame 0. A null b
     * shows "????" and disables the slot on frame 2.
     */
    void setNPC(int id , NPCInfo i , UserGuardianData.Bustered b){
      npcid=id;
      cnt.setVisible(true);
      ni=i;
      bustered=b;
      if(b!=null){
        name.setText(i.name);
        score.setText( RaldelinUtil.getScoreString(i.bonus) );
        cnt.setEnabled(true);
        cnt.skipFrameTo(0);
        // A new FacePreview is made each time the slot shows a beaten NPC.
        preview=new FacePreview( i );
        preview.setColor(0xffffffff);
        preview.setRenderType( 131119 );
        face.setKGL( preview );
        
        rank.setText( GameSetting.getSetting().getLocalText(
          "$menu.wantedlist.label.class" , ranklabel[NPCInfo.getWantedRank(npcid)+1] ) );
      }else{
        name.setText("????");
        score.setText("");
        cnt.setEnabled(false);
        cnt.skipFrameTo(2);
      }
    }
    
    /**
     * Clearing bustered makes mousePressed ignore this slot until setNPC runs again.
     */
    void setEmpty(){
      bustered=null;
      cnt.setVisible(false);
      cnt.setEnabled(false);
    }
    
    
    public void mouseEntered(MouseEvent e){
      // Frame 1 is the hover look. On exit, moveFrameTo animates back to frame 0.
      cnt.skipFrameTo(1);
    }
    public void mouseExited(MouseEvent e){
      cnt.moveFrameTo(0,5);
    }
    
    public void mousePressed(MouseEvent e){
      if(bustered==null)return;
      
      showWantedInfo();
    }

    void showWantedInfo(){
      KWTStruct srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/wantedprofile2.kwt");
      AmpedPopupWindow p=new AmpedPopupWindow(srt);
      Vector2D v0=getKWTManager().getCursorPos(new Vector2D());
      Vector2D v=LookAndFeel.getLAF().getSizeDimension();
      
      // The popup starts at the cursor and moves to the screen centre, clipped to the screen size.
      // The matrix is then updated before the popup is shown.
      p.setMotion(v0 , p.clipPosition(new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)) , v ));
      p.updateMatrix();
      
      CharaPreviewPanel preview=(CharaPreviewPanel) findNamedComponent("preview",p);
      TextFigure name=(TextFigure) findNamedFigure("name",p);
      TextFigure reward=(TextFigure) findNamedFigure("reward",p);
      TextFigure comment=(TextFigure) findNamedFigure("comment",p);
      TextFigure rank=(TextFigure) findNamedFigure("rank",p);
      
      preview.setNPCID(npcid);
      name.setText(ni.name);
      reward.setText( RaldelinUtil.getScoreString(ni.bonus) );
      comment.setText(ni.comment);
      // The popup shows the raw rank letter, while the slot uses the localized class label.
      rank.setText(ranklabel[NPCInfo.getWantedRank(npcid)+1]);
      
      p.show(getKWTManager());
    }

  }
  

  @Override
	public boolean isControllerTarget(Component child){
		// Only the twelve slot containers count as controller targets.
		for(int i=0;i<items.length;i++){
			if(items[i].cnt == child) return true;
		}
		return false;
	}
	@Override
	public Component getCurrentControlComponent(int action){
	  switch(action){
      // Controller actions 4100 and 4101 both go to the page selector; other actions use the
      // default handling.
      case 4100:
      case 4101:
        return page;
    }
	  return super.getCurrentControlComponent(action);
	}

}
