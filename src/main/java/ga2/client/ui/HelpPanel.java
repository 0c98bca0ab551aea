/*
 * Shows a modal in-game help popup that pairs a navigable menu with an inline web page for the
 * selected help topic. At construction, loadHelps reads the help index from the entrance URL into
 * the static keylist and infolist tables. Each line has the form KEY.to=, KEY.name= or KEY.url=,
 * giving a topic's child keys, its label and its page address. HelpPopup builds menu rows from the
 * current menu area's child list, expanding TREE_ children one level. It keeps parallel help and
 * menu histories walked by selectHistory. The page itself is drawn by the Console's inline
 * browser, positioned through a job queued on GLRegistry.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import raldelin.app.Console;
import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.MouseListener;
import raldelin.kwt.event.TextEvent;

import tool.ComponentList;

public class HelpPanel implements ActionListener {

  /**
   * Starting area, used as the home target and as the last entry of the initial history.
   */
  private String areaName;
  /**
   * Popup created after loadHelps, so its constructor already sees the loaded tables.
   */
  private HelpPopup help;
  /**
   * Key whose child list fills the menu; it changes only when a selected topic has children or
   * history moves.
   */
  private String menuAreaName;
  /**
   * Key whose url is shown in the web area and whose name is highlighted in the menu.
   */
  private String helpAreaName;

  /**
   * Keys in first-seen load order; static, so shared by every HelpPanel and appended to on each
   * load, with makeHelpInfo keeping keys unique.
   */
  private static ArrayList keylist = new ArrayList();
  /**
   * Maps each key to its HelpInfo; a later line for the same key overwrites that field in the
   * existing entry.
   */
  private static HashMap infolist = new HashMap();

  /**
   * Stays -1 unless the popup was closed by one of the keys recorded in processKeyEvent.
   */
  private int keypress = -1;
  /** 検索TREEフラグ */
  private boolean isSearch = false;

  public static final String AREA_NAME[] = {
    "TOPPAGE", /* トップページ */
    "WORLDMAP", /* ワールドマップ */
    "SPINSQUARE", /* スピンスクエア */
    "GATSTADIUM", /* ガットスタジアム */
    "MEGAFORCE", /* メガフォース */
    "MARKET", /* マーケット */

    "GUILD", /* ギルド */
    "MYROOM", /* マイルーム */

    "GUARDIAN", /* ガーディアン */
    "TOURNAMENT", /* トーナメント */
    "GAMEMODE", /* ゲームモード */

    "LABO", /* 研究所 */
    "SHRINE", /* 神殿 */
    "SYNTH", /* ミックス */
    "EPISODE", /* エピソード */
  };

  public HelpPanel(String areaName_) {
    helpAreaName = areaName_;
    menuAreaName = areaName_;
    areaName = areaName_;
    loadHelps();

    help = new HelpPopup();
  }

  public HelpPanel(int mode) {
    // Unlisted modes fall back to TOPPAGE.
    String areaName = getAreaName(mode);
    helpAreaName = areaName;
    menuAreaName = areaName;
    this.areaName = areaName;
    loadHelps();

    help = new HelpPopup();
  }

  public void actionPerformed(ActionEvent e) {
  }

  public void showHelpPopup(KWTManager m) {
    help.show(m);
  }

  public void setMotion(Vector2D startPos, Vector2D endPos, float rotscale) {
    help.setMotion(startPos, endPos, rotscale);
  }

  /**
   * Maps a numeric mode to an area key, e.g. mode 12 gives AREA_NAME[3], GATSTADIUM, and mode 2
   * gives TOURNAMENT.
   */
  private String getAreaName(int mode) {
    switch(mode) {
      case 2: return AREA_NAME[9];
      case 3: return AREA_NAME[2];
      case 6: return AREA_NAME[8];
      case 11: return AREA_NAME[5];
      case 12: return AREA_NAME[3];
      case 13: return AREA_NAME[4];
      case 14: return AREA_NAME[7];
      case 15: return AREA_NAME[6];
      default: return AREA_NAME[0];
    }
  }

  /**
   * Any failure, such as a bad URL or a network error, is only printed, so the tables keep the
   * lines read before it; with nothing read, the popup disables its buttons and shows no menu.
   */
  private void loadHelps() {
    InputStream in = null;
    try {
      URL url = new URL(GetAmped2.getAmped2().entrance.help);
      URLConnection connection = url.openConnection();

      //キャッシュを使わずに読み込むためのヘッダ付加
      connection.setRequestProperty("Pragma", "no-cache");
      connection.setRequestProperty("Cache-Control", "no-cache");
      String etag = "hogehoge";
      connection.setRequestProperty("If-None-Match", etag);

      in = connection.getInputStream();

      // InputStreamReader without a charset decodes with the platform default encoding.
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      while (true) {
        String s = br.readLine();
        if(s == null) break;
        if(s.equals("\n")) continue;
        // makeHelpInfo registers the key before setHelpInfo looks it up, so the HelpInfo cast in
        // setHelpInfo is never null for a returned key.
        String key = makeHelpInfo(s);
        if(key.equals("")) continue;
        setHelpInfo(key, s);
      }
    } catch (Exception ex) {
      System.out.println("eventinfo loading error : " + ex);
    } finally {
      if(in != null) try { in.close(); } catch (Exception ex) {}
    }
  }

  /**
   * Returns the text before the first ".to=", ".name=" or ".url=" marker, checked in that order,
   * and creates an empty HelpInfo for a new key; e.g. "MARKET.name=Market" gives "MARKET". A
   * marker at index 0 leaves the key empty, so it is rejected with "".
   */
  String makeHelpInfo(String s) {
    String key = "";
    int i;

    if((i = s.indexOf(".to=")) > 0) {
      key = s.substring(0, i);
    } else {
      if((i = s.indexOf(".name=")) > 0) {
        key = s.substring(0, i);
      } else if((i = s.indexOf(".url=")) > 0) {
        key = s.substring(0, i);
      } else {
        return "";
      }
    }

    if(!infolist.containsKey(key)) {
      HelpInfo hi = new HelpInfo();
      infolist.put(key, hi);
      keylist.add(key);
    }
    return key;
  }

  public HelpInfo getHelpInfo(String key) {
    return (HelpInfo) infolist.get(key);
  }

  void setHelpInfo(String key, String s) {
    ArrayList to = new ArrayList();
    String to_ = "";
    String name = "";
    String url = "";
    HelpInfo hi = (HelpInfo) infolist.get(key);
    int i;

    // Same marker precedence as makeHelpInfo, so the field written matches the key that was
    // extracted.
    if((i = s.indexOf(".to=")) > 0) {
      if(s.length() > i + 4) {
        to_ = s.substring(i + 4, s.length());

        // Splits on commas, e.g. "A,B,C" becomes [A, B, C] and "A," becomes [A, ""]; the loop
        // stops at a comma in first position, so ",A" stays one entry ",A".
        if(to_.indexOf(",") >= 0) {
          while(true) {
            if((i = to_.indexOf(",")) <= 0) break;
            to.add(to_.substring(0, i));
            to_ = to_.substring(i + 1, to_.length());
          }
        }
        to.add(to_.substring(0, to_.length()));
      }
      // An empty value after ".to=" stores an empty list, which later marks the topic as having no
      // children.
      hi.to = to;
    } else {
      if((i = s.indexOf(".name=")) > 0) {
        if(s.length() > i + 6) {
          name = s.substring(i + 6, s.length());
        }
        hi.name = name;
      } else {
        if((i = s.indexOf(".url=")) > 0) {
          if(s.length() > i + 5) {
            url = s.substring(i + 5, s.length());
          }
          hi.url = url;
        } else {
          return;
        }
      }
    }
  }

  public void close() {
    help.end();
  }

  /**
   * Read after the popup closes to learn which recorded key closed it.
   */
  public int getKeyPress() {
    return keypress;
  }

  /**
   * One help topic: child keys in file order, a display label and a page URL, each null until its
   * line is read.
   */
  class HelpInfo {
    ArrayList to = new ArrayList();
    String name;
    String url;
  }

  /**
   * Popup that owns the menu rows, the history lists and the inline web view, and reads and writes
   * the outer panel's area fields.
   */
  class HelpPopup extends AmpedPopupWindow implements ActionListener, MouseListener {
    KWTStruct srt;
    Figure web;
    Figure bannerfig;
    TextFigure title;
    TextInput search; //検索ウィンドウ
    Container close;
    Container next;//次へ
    Container back;//前へ
    Container home;//ホームへ
    /**
     * Newest entry at the end; kept the same length as menuHistory so one index reads both.
     */
    ArrayList helpHistory; //ヘルプ履歴
    ArrayList menuHistory; //メニュー履歴
    ArrayList<MenuItem> menuitems = new ArrayList<MenuItem>();
    /**
     * Name of the highlighted row; hover effects skip it so the selection stays marked.
     */
    String presseItemName = "";
    /**
     * Distance from the end of the histories, where 1 means the newest entry and larger values
     * mean older ones.
     */
    int selectHistory = 0; //選択した履歴

    Container menulist;
    ScrollPane scroll;

    HelpPopup() {
      setModal(true);
      LookAndFeel laf = LookAndFeel.getLAF();
      // Layout comes from this KWT document; the named components looked up below must exist in
      // it, or the casts fail.
      srt = laf.getKWTStruct("kwtdocs/dlg/helppopup2.kwt");
      setStruct(srt);
      bnd.set(srt.bnd);

      updateMatrix();

      //履歴の初期化
      helpHistory = new ArrayList();
      menuHistory = new ArrayList();
      // History is set up before any update call, since updateBottun reads it.
      initHelpHistory();
      //スクロール設定
      scroll = (ScrollPane) findNamedComponent("scroll", this);
      // menulist is created before updateMenu, which fills it, and title is found before
      // updateMenuTitle uses it.
      menulist = new HelpComponentList();
      ((ScrollPane)scroll).setContent(menulist);
      updateMenu();

      title = (TextFigure) findNamedFigure("menutitle", this);
      updateMenuTitle();

      web = findNamedFigure("web", this);

      close = (Container) findNamedComponent("close", this);
      close.addActionListener(this);
      back = (Container) findNamedComponent("back", this);
      back.addActionListener(this);
      next = (Container) findNamedComponent("next", this);
      next.addActionListener(this);
      home = (Container) findNamedComponent("home", this);
      home.addActionListener(this);
      back.setHelpValue(GameSetting.getSetting().getLocalText("$help.back.desc"));
      next.setHelpValue(GameSetting.getSetting().getLocalText("$help.next.desc"));
      // Needs all four buttons to be looked up first.
      updateBottun();

      search = (TextInput) findNamedComponent("search", this);
      search.addActionListener(this);
      search.addTextListener(this);
      search.setMaxLen(25);

      // 開閉時の効果音
      opensid = 1034;
      closesid = 1005;
    }

    @Override
    protected boolean processKeyEvent(KeyEvent e) {
      // Events with any modifier bit in 0xc0 set bypass the custom handling below.
      if((getKWTManager().getModifires() & 0xc0) != 0) {
        return super.processKeyEvent(e);
      }
      GameSetting set = GameSetting.getSetting();
      // Only for the "kr" language and event id 401: codes 113 to 119 record keypress and fall
      // through to end(), while 27 and 112 just end; every event is still passed to super
      // afterwards.
      if(set.isLanguage("kr")) {
        if(e.getID() == 401) {
          switch(e.getKeyCode()) {
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
              keypress = e.getKeyCode();
            case 27:
            case 112:
              end();
              break;
          }
        }
      }
      return super.processKeyEvent(e);
    }

    /**
     * Called with a row index; the list rebuilt here walks the to-lists in the same order as the
     * menu building, so index and key line up. A negative index is treated as 0 and an index past
     * the end changes nothing.
     */
    public void itemStateChanged( int select ) {

      String beforArea = helpAreaName;
      ArrayList list = (isSearch) ? getTreeList(search.getText()) : getTreeList();
      if ( list.size() > select ) {
        int idx = ( select < 0 )? 0: select;
        helpAreaName = (String)list.get( idx );
        updateHelp();
      }
      // Clears every other row to frame 0, the unselected look.
      for ( int i=0; i < menuitems.size(); i++ ) {
        if ( i != select ) {
          menuitems.get( i ).cnt.skipFrameTo( 0 );
        }
      }
      // History is untouched in search mode or when the same topic is chosen again.
      if ( isSearch || beforArea.equals( helpAreaName ) ) {
      } else {
        //選択してからの履歴削除
        for ( int i=1; i < selectHistory ; i++ ) {
          helpHistory.remove( helpHistory.size()-1 );
          menuHistory.remove( menuHistory.size()-1 );
        }
        helpHistory.add( helpAreaName );
        menuHistory.add( menuAreaName );
        selectHistory = 1;
      }
      updateMenuTitle();
      updateBottun();
    }

    /**
     * Parent rows are those whose key starts with "TREE_"; an index past the list counts as a
     * plain row.
     */
    private boolean isTreeItemParent( int id ) {
      ArrayList list = (isSearch) ? getTreeList(search.getText()) : getTreeList();
      if ( id >= list.size() ) return false;

      if ((((String)list.get( id ))).startsWith( "TREE_" )) {
        return true;
      }
      return false;
    }

    /**
     * Flattens the menu area's children, inserting each TREE_ child's own children right after it;
     * e.g. to=[A, TREE_X, B] with TREE_X.to=[X1, X2] gives [A, TREE_X, X1, X2, B].
     */
    private ArrayList getTreeList() {
      ArrayList list = new ArrayList();
      HelpInfo hi = (HelpInfo)infolist.get( menuAreaName );
      for ( int i=0; i < hi.to.size(); i++ ) {
        String key = (String)hi.to.get( i );
        list.add( key );
        if ( key.startsWith( "TREE_" ) ) {
          HelpInfo hi2 = (HelpInfo)infolist.get( key );
          for (int j=0; j<hi2.to.size(); j++) {
            key = (String)hi2.to.get( j );
            list.add( key );
          }
        }
      }
      return list;
    }

    /**
     * Search variant: scans every parent in load order and keeps each child whose name contains
     * the key, only once per name, plus all children of a matching TREE_ entry. An empty or null
     * key falls back to the plain menu list.
     */
    private ArrayList getTreeList(String key) {
      if (key == null
          || key.equals("")) {

        return getTreeList();
      }
      ArrayList list = new ArrayList();
      ArrayList _key = new ArrayList();
      for ( int k=0; k < keylist.size() ; k++ ) {
        HelpInfo hi = (HelpInfo)infolist.get( keylist.get( k ) );
        if (hi.to.size() > 0) {
          for ( int i=0; i < hi.to.size(); i++ ) {
            HelpInfo hi2 = (HelpInfo)infolist.get( hi.to.get( i ) );
            if ( hi2 != null && hi2.name != null
                && hi2.name.indexOf(key) >= 0
                && !_key.contains( hi2.name ) ) {
              _key.add( hi2.name );
              list.add( (String)hi.to.get( i ) );

              if ( ((String)hi.to.get( i )).startsWith( "TREE_" ) ) {
                hi2 = (HelpInfo)infolist.get( hi.to.get( i ) );
                for ( int j=0; j < hi2.to.size() ; j++ ) {
                  list.add( (String)hi2.to.get( j ) );
                }
              }
            }
          }
        }
      }
      return list;

    }

    private void updateHelp() {
      updateHelp(false);
    }
    /**
     * Shows the page for helpAreaName. With renewalMenu the menu is rebuilt for the current
     * menuAreaName; otherwise a topic with children becomes the new menu area. Then the row whose
     * label equals the topic's name gets frame 2 and the rest frame 0.
     */
    private void updateHelp(boolean renewalMenu) {
      if ( infolist.size() <= 0 ) return;
      showWeb();
      HelpInfo hi = (HelpInfo)infolist.get( helpAreaName );
      if ( renewalMenu ) {
        updateMenu();
      }
      else if (hi.to.size() > 0) {
        menuAreaName = helpAreaName;
        updateMenu();
      }
      boolean setname = false;
      for ( int i=0; i < menuitems.size() ; i++ ) {
        MenuItem mi = menuitems.get( i );
        if ( mi.getName().equals( hi.name ) ) {
          mi.cnt.skipFrameTo( 2.0f );
          presseItemName = hi.name;
          setname = true;
        } else {
          mi.cnt.skipFrameTo( 0 );
        }
      }
      // No matching row, e.g. a leaf topic not listed in the current menu, leaves nothing marked
      // as pressed.
      if ( !setname ) presseItemName = "";

    }

    /*
     * メニュー更新
     */
    private void updateMenu() {

      // Any menu rebuild leaves search mode and restores the area title.
      if ( isSearch ) {
        isSearch = false;
        updateMenuTitle();
      }
      if ( infolist.size() <= 0 ) return;
      // Fixed row height; row n sits at y = 17*n, so five rows give a list height of 85.
      int h=17;
      HelpInfo hi = (HelpInfo)infolist.get( menuAreaName );
      // An area without children keeps the previous rows on screen.
      if (hi != null && hi.to != null && hi.to.size() > 0) {

        menulist.clear();
        menulist.bnd.w = 100f;
        menulist.bnd.h = h;
        menuitems.clear();
        for ( int i=0; i < hi.to.size(); i++ ) {
          HelpInfo hi2 = (HelpInfo)infolist.get( hi.to.get( i ) );
          // Children with no loaded entry get no row.
          if ( hi2 != null ) {
            MenuItem mi = new MenuItem( hi2.name, menuitems.size() );
            mi.cnt.setPosition( 1, h*menuitems.size() );
            menulist.add( mi.cnt );
            menuitems.add( mi );
            //tree (必要一階)
            if ( ((String)hi.to.get( i )).startsWith( "TREE_" ) ) {
              for( int j = 0; j < hi2.to.size(); j++ ) {
                HelpInfo hi3 = (HelpInfo)infolist.get( hi2.to.get( j ) );
                // TREE_ children are assumed to be loaded; they use the indented tree row layout.
                mi = new TreeMenuItem( hi3.name, menuitems.size() );
                mi.cnt.setPosition( 1, h*menuitems.size() );
                menulist.add( mi.cnt );
                menuitems.add( mi );
              }
            }
          }
        }
        menulist.bnd.h = h*menuitems.size();
        menulist.revalidate();
      }
    }

    /**
     * No-op outside search mode; otherwise rebuilds the normal menu for menuAreaName.
     */
    private void resetSearch() {
      if ( !isSearch ) return;
      isSearch = false;
      updateMenu();
      updateMenuTitle();
    }
    /**
     * 検索キーでメニュー更新
     */
    private void updateMenu(String key) {

      if ( infolist.size() <= 0 ) return;
      if (key == null
          || key.equals("")) {
        resetSearch();
        return;
      }
      isSearch = true;
      int h=17;
      menulist.clear();
      menulist.bnd.w = 100f;
      menulist.bnd.h = h;
      menuitems.clear();

      ArrayList _key = new ArrayList();

      for ( int k=0; k < keylist.size() ; k++ ) {
        HelpInfo hi = (HelpInfo)infolist.get( keylist.get( k ) );
        if (hi.to.size() > 0) {
          for ( int i=0; i < hi.to.size(); i++ ) {
            HelpInfo hi2 = (HelpInfo)infolist.get( hi.to.get( i ) );
            if ( hi2 != null && hi2.name != null
                && hi2.name.indexOf(key) >= 0
                && !_key.contains( hi2.name ) ) {
              _key.add( hi2.name );
              MenuItem mi = new MenuItem( hi2.name, menuitems.size() );
              mi.cnt.setPosition( 1, h*menuitems.size() );
              menulist.add( mi.cnt );
              menuitems.add( mi );

              if ( ((String)hi.to.get( i )).startsWith( "TREE_" ) ) {
                for( int j = 0; j < hi2.to.size(); j++ ) {
                  HelpInfo hi3 = (HelpInfo)infolist.get( hi2.to.get( j ) );
                  mi = new TreeMenuItem( hi3.name, menuitems.size() );
                  mi.cnt.setPosition( 1, h*menuitems.size() );
                  menulist.add( mi.cnt );
                  menuitems.add( mi );
                }
              }
            }
          }
        }
      }
      menulist.bnd.h = h*menuitems.size();
      menulist.revalidate();
    }
    /**
     * メニュータイトル更新
     */
    private void updateMenuTitle() {
      // Title text is the localized "$help.label.title" template filled with the menu area's name,
      // and is left unchanged when the area has no name.
      if ( infolist.size() <= 0 ) return;
      HelpInfo hi = (HelpInfo)infolist.get( menuAreaName );
      if ( hi != null && hi.name != null) {
        title.setText( GameSetting.getSetting().getLocalText("$help.label.title", hi.name) );
      }
    }

    private void updateBottun() {
      //infolistが空ならば、選択できない
      if(infolist.size() <= 0) {
        home.setEnabled(false);
        next.setEnabled(false);
        back.setEnabled(false);
        return;
      }
      //History のあるなしでボタンの有効無効を変更
      if ( helpHistory.size() <= 1)
      {
        back.setEnabled( false );
        next.setEnabled( false );
      } else {
        next.setEnabled( selectHistory > 1 );
        back.setEnabled( selectHistory < helpHistory.size() );
      }
      // home is enabled only while viewing a topic other than the starting area.
      home.setEnabled( !helpAreaName.equals( areaName ) );
    }

    /**
     * Counts frames in which no method is running once the popup has a manager; the web view opens
     * on the fourth such frame, only once per popup.
     */
    int __cnt;
    boolean webopened;

    @Override
    public void updateFrame() {
      super.updateFrame();
      if(getKWTManager() != null && !webopened) {
        if(!isMethodRunning()) {
          __cnt++;
          if(__cnt > 3) {
            webopened = true;
            showWeb();
          }
        }
      }
    }

    @Override
    protected boolean checkEnd(Event e) {
      // Only event id 16385 ends the popup through this check.
      switch(e.getID()) {
        case 16385:
          return true;
      }
      return false;
    }

    /**
     * Queued as a GL job, so helpAreaName is read when the job runs, not when it is queued. Topics
     * without a url show nothing.
     */
    void showWeb() {
      GLRegistry.registerProc(new GLRunnable() {
        public void run(GLGraphics g) {
          HelpInfo hi = (HelpInfo) infolist.get(helpAreaName);
          if (hi == null) {
            return;
          }
          String url = hi.url;
          if (url == null || url.equals("")) {
            return;
          }

          // The web figure's rectangle is mapped through the popup's global matrix into screen
          // coordinates, then truncated to ints for the inline browser.
          Rect2D r = web.getRect(new Rect2D());
          Matrix m = getGlobalMatrix(new KWTMatrix()).setInto(new Matrix());
          r.transform(m);
          Console con = Console.getConsole();
          con.setInlineWebURL(url);
          con.showInlineWeb((int) r.x, (int) r.y, (int) r.w, (int) r.h);
          getKWTManager().setCursorMode(1);
        }
      }
      );
    }

    /**
     * Hides the inline browser in a queued GL job; the null check covers a popup already detached
     * from its manager by the time the job runs.
     */
    void closeWeb() {
      GLRegistry.registerProc(new GLRunnable() {
        public void run(GLGraphics g) {
          Console con = Console.getConsole();
          con.hideInlineWeb();
          if (getKWTManager() != null) {
            getKWTManager().setCursorMode(0);
          }
        }
      }
      );
    }

    @Override
    public void end() {
      // Hiding is queued before super.end, so the browser does not stay visible after the popup
      // closes.
      closeWeb();
      super.end();
    }

    /**
     * ボタン押下時の処理
     */
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if(src == close) {
        end();
      } else if (src == back) {
        //前へ
        menuBack();
      } else if (src == next) {
        //次へ
        menuNext();
      } else if (src == home) {
        //ホームへ
        resetSearch();
        // Home clears search, shows the starting area and rebuilds the menu when the menu area
        // string object changed.
        String beforHelpArea = helpAreaName;
        String beforMenuArea = menuAreaName;

        helpAreaName = menuAreaName = areaName;
        updateHelp(beforMenuArea != menuAreaName);
          // Appends only when the newest entry differs; e.g. [TOPPAGE, WORLDMAP, MARKET, A] viewed
          // at WORLDMAP gives [..., A, MARKET]. Newer entries are not dropped here.
          if ( !helpHistory.get( helpHistory.size()-1 ).equals( areaName ) )
          {
            //同一画面で遷移していない時、履歴に追加
            helpHistory.add( areaName );
            menuHistory.add( areaName );
          }
          selectHistory = 1;
          updateBottun();
          updateMenuTitle();
      } else if(src == search) {
        // Triggered by the search field's action, rebuilding the menu from its current text.
        updateMenu(search == null ? null : search.getText());
      }
    }

    /**
     * Steps one entry older, clamped to the oldest; the page and menu are refreshed only if the
     * topic actually changed.
     */
    private void menuBack() {
      resetSearch();
      String beforHelpArea = helpAreaName;
      String beforMenuArea = menuAreaName;
      selectHistory++;
      if ( selectHistory > helpHistory.size() ) selectHistory = helpHistory.size();
      moveHistory();
      updateBottun();
      if ( !beforHelpArea.equals( helpAreaName ) ) {
        updateHelp(beforMenuArea != menuAreaName);
      }
      updateMenuTitle();
    }

    /**
     * Steps one entry newer, clamped at 1, the newest.
     */
    private void menuNext() {
      resetSearch();
      String beforHelpArea = helpAreaName;
      String beforMenuArea = menuAreaName;

      selectHistory--;
      if ( selectHistory < 1 ) selectHistory = 1;
      moveHistory();
      updateBottun();
      if ( !beforHelpArea.equals( helpAreaName ) ) {
        updateHelp(beforMenuArea != menuAreaName);
      }
      updateMenuTitle();
    }


    public void textValueChanged(TextEvent e) {
      // 検索
      Object src = e.getSource();
      if (src == search) {
        // Only text events with id 532736 rerun the search, so the menu follows typing live.
        if (e.getID() == 532736) {
          updateMenu(search==null? null: search.getText());
        }
      }

    }

    /**
     * 選択した履歴の箇所に移動
     */
    private void moveHistory() {
      // Reads both histories at size - selectHistory, e.g. selectHistory 1 gives the last entry;
      // out-of-range values leave the areas unchanged.
      if ( helpHistory.size() == 0 ) return;
      if ( selectHistory > helpHistory.size() ) return;

      String help = (String)helpHistory.get( helpHistory.size() - selectHistory );
      String menu = (String)menuHistory.get( menuHistory.size() - selectHistory );

      helpAreaName = help;
      menuAreaName = menu;
    }

    /**
     * 履歴の初期化
     */
    private void initHelpHistory() {
      // Builds a breadcrumb trail: "MARKET" gives [TOPPAGE, WORLDMAP, MARKET], "TOURNAMENT" gives
      // [TOPPAGE, GAMEMODE, TOURNAMENT] and "TOPPAGE" gives [WORLDMAP, TOPPAGE].
      helpHistory.clear();
      menuHistory.clear();
      if ( !areaName.equals( AREA_NAME[0] ) ) {
        helpHistory.add( AREA_NAME[0] );
        menuHistory.add( AREA_NAME[0] );
      }
      if (isGamemodeAreaHelp()) {
        helpHistory.add( AREA_NAME[10] );
        menuHistory.add( AREA_NAME[10] );
      } else {
        if ( !areaName.equals( AREA_NAME[1] ) ) {
          helpHistory.add( AREA_NAME[1] );
          menuHistory.add( AREA_NAME[1] );
        }
      }
      helpHistory.add( areaName );
      menuHistory.add( areaName );
      selectHistory = 1;
    }

    /**
     * エリア別ヘルプの判定
     */
    private boolean isAreaHelp() {
      // True for AREA_NAME indices 2 to 7 and 11 to 12, from SPINSQUARE through MYROOM plus LABO
      // and SHRINE.
      for (int i = 2; i <= 7; ++i) {
        if (areaName.equals(AREA_NAME[i]))
        return true;
      }
      for (int i = 11; i <= 12; ++i) {
        if (areaName.equals(AREA_NAME[i]))
        return true;
      }
      return false;
    }

    /**
     * ゲームモードエリアヘルプの判定
     */
    private boolean isGamemodeAreaHelp() {
      // True only for GUARDIAN and TOURNAMENT, the areas whose trail passes through GAMEMODE.
      for (int i = 8; i <= 9; ++i) {
        if (areaName.equals(AREA_NAME[i]))
          return true;
      }
      return false;
    }

    /**
     * One menu row. id is its index in menuitems, which itemStateChanged and isTreeItemParent use
     * to find its key. Frames 0, 1 and 2 show plain, hovered and selected.
     */
    class MenuItem extends MouseAdaptor {
      int id;
      Container cnt;
      TextFigure name;

      /**
       * Lets TreeMenuItem build its own container from a different panel.
       */
      MenuItem() {
      }
      MenuItem( String _name, int _id ) {
        id = _id;
        Library lib = srt.getLibrary();
        // Each row is a new container built from the "e:menuitem" panel in the popup's library,
        // sized by that panel's bounds.
        ContainerData cd = (ContainerData)lib.getPanel( "e:menuitem" );
        cnt = (Container)cd.createContainer( HelpPopup.this.srt.getLibrary(), new MenuItemContainer() );
        cnt.bnd.set( cd.bnd );
        cnt.setCursor( KWTManager.getLibrary().getCursor( "finger" ) );
        name = (TextFigure)findNamedFigure( "name", cnt );
        name.setText( _name );
        cnt.addMouseListener( this );
      }

      public String getName() {
        return name.getText();
      }

      public void mousePressed(MouseEvent e) {
        Object src = e.getSource();
        if (src == cnt) {
          // Parent rows of a tree cannot be selected; they are forced back to frame 0.
          if ( isTreeItemParent( id ) ) {
            cnt.skipFrameTo( 0 );
          }
          else
          {
            itemStateChanged( id );
            cnt.skipFrameTo( 2.0f );
            presseItemName = getName();
          }
        } else {
          cnt.skipFrameTo( 0 );
        }
      }
      public void mouseExited(MouseEvent e)
      {
        Object src = e.getSource();
        if (src == cnt) {
          // Parent rows ignore hover, and the selected row keeps frame 2.
          if ( isTreeItemParent( id ) ) return;

          String name = getName();
          if ( !name.equals( presseItemName) ) {
            cnt.skipFrameTo( 0 );
          }
        }
      }
      public void mouseEntered(MouseEvent e)
      {
        Object src = e.getSource();
        if (src == cnt) {
          if ( isTreeItemParent( id ) ) return;

          String name = getName();
          if ( !name.equals( presseItemName) ) {
            cnt.skipFrameTo( 1.0f );
          }
        }
      }

    }

    /**
     * Indented child row built from the "e:menuitem_tree" panel; unlike a plain row it is always
     * selectable, since it is never a TREE_ parent.
     */
    class TreeMenuItem extends MenuItem {
      TreeMenuItem( String _name, int _id ) {
        id = _id;
        Library lib = srt.getLibrary();
        ContainerData cd = (ContainerData)lib.getPanel( "e:menuitem_tree" );
        cnt = (Container)cd.createContainer( srt.getLibrary(), new MenuItemContainer() );
        cnt.bnd.set( cd.bnd );
        cnt.setCursor( KWTManager.getLibrary().getCursor( "finger" ) );
        name = (TextFigure)findNamedFigure( "name", cnt );
        name.setText( _name );
        cnt.addMouseListener( this );
      }
      public void mousePressed(MouseEvent e) {
        Object src = e.getSource();
        if (src == cnt) {
          itemStateChanged( id );
          cnt.skipFrameTo( 2.0f );
          presseItemName = getName();
        } else {
          cnt.skipFrameTo( 0 );
        }
      }
      public void mouseExited(MouseEvent e)
      {
        Object src = e.getSource();
        if (src == cnt) {
          String name = getName();
          if ( !name.equals( presseItemName) ) {
            cnt.skipFrameTo( 0 );
          }
        }
      }
      public void mouseEntered(MouseEvent e)
      {
        Object src = e.getSource();
        if (src == cnt) {
          String name = getName();
          if ( !name.equals( presseItemName) ) {
            cnt.skipFrameTo( 1.0f );
          }
        }
      }

    }

    class MenuItemContainer extends Container {
      public MenuItemContainer() {
      }

      /**
       * Controller anchor point: local (2, 0) of the row, mapped to global coordinates.
       */
      public Vector2D getControlPos(Vector2D result, KWTMatrix tmpm) {
        return result.set(2.0f, 0).transform(getGlobalMatrix(tmpm.init()));
      }
    }

    class HelpComponentList extends ComponentList {
      /**
       * Controller focus may land only on menu rows that are not tree parents; any other child is
       * skipped.
       */
      public boolean isControllerTarget(Component child) {
        for(MenuItem mi : menuitems) {
          if(child == mi.cnt) {
            return !isTreeItemParent( mi.id );
          }
        }
        return false;
      }
    }

    @Override
    public Component getCurrentControlComponent(int check) {
      // For checks 4100 and 4101 the popup itself takes control, so the L1 and R1 handlers below
      // receive them.
      if(check == 4100
          || check == 4101) {
        return this;
      } else {
        return super.getCurrentControlComponent(check);
      }
    }

    @Override
    public void controlL1() {
      // L1 steps back in history, R1 forward.
      menuBack();
    }

    @Override
    public void controlR1() {
      menuNext();
    }

  }
}
