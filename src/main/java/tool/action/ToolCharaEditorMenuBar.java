/*
 * Builds and drives the character editor's menu bar, with FILE, SCRIPT, STAGE and VIEW menus.
 * Events are routed first by the menu that fired them and then by item label, and most of the work
 * goes to the script panel or the root panel. Up to five recent script files and five recent stage
 * files are read from the property manager at construction and shown as extra items.
 * updateFileHistory and updateStageFileHistory move a name to the front, write the list back to
 * the properties and rebuild the menu.
 */
package tool.action;

import raldelin.io.Resource;
import raldelin.kwt.ArchiveDialog;
import raldelin.kwt.Container;
import raldelin.kwt.ExtResourceFilter;
import raldelin.kwt.KeyStroke;
import raldelin.kwt.Menu;
import raldelin.kwt.MenuItem;
import raldelin.kwt.basic.BasicArchiveDialog;
import raldelin.kwt.basic.BasicMenuBar;
import raldelin.kwt.basic.OptionDialog;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.PropertyManager;
import raldelin.util.ResourceManager;

import tool.KWTApp;

public class ToolCharaEditorMenuBar extends BasicMenuBar {

	private Menu filemenu;
	private Menu scriptmenu;
	private Menu stagemenu;
	private Menu viewmenu;
	/**
	 * Stays null when no fileCount property exists; otherwise it holds the trimmed first history
	 * entry or a default script path.
	 */
	private String lastopenfile;
	private String lastopenstagefile;
	/**
	 * Most recent first: slot 0 is the newest, and the capacity of five caps both counts.
	 */
	private String historyFileName[]= new String[0x05];
	private String historyStageFileName[]= new String[0x05];
	/**
	 * Stays 0 when the property is absent, so every history loop then runs zero times.
	 */
	private int filecount=0;
	private int stagefilecount=0;
	private PropertyManager pr;
	private ToolCharaScriptPanel scripts;
	private String stagepath;
	private CharaActionEditor.RootPanel root;

	public
	ToolCharaEditorMenuBar( PropertyManager pr, CharaActionEditor.RootPanel root, ToolCharaScriptPanel scripts ) {
		this.pr=pr;
		this.scripts=scripts;
		this.root=root;
		// History must be loaded before the menus are built, because the item loops below read
		// filecount and the name arrays.
		initProperty();

		filemenu =new Menu( "FILE" );
		filemenu.addItem( new MenuItem( "NEW" , KeyStroke.getCommandKeyStroke( 78 ) ) );
		filemenu.addItem( new MenuItem( "OPEN" , KeyStroke.getCommandKeyStroke( 79 ) ) );
		filemenu.addSeparator();
		filemenu.addItem( new MenuItem( "SAVE" , KeyStroke.getCommandKeyStroke( 83 ) ) );
		filemenu.addItem( new MenuItem( "SAVE AS" , KeyStroke.getCommandKeyStroke( 83, 1 ) ) );
		filemenu.addSeparator();

		// key codes '1'..'5' for the history entries
		int keycode[]= new int[]{ 49,50,51,52,53};
		// Each history entry gets a numbered shortcut in order, so entry i takes keycode[i]; a
		// null entry is skipped but still uses up its index.
		for(int  i= 0; i< filecount; i++) 
		if( historyFileName[i]!=null )
		filemenu.addItem( new MenuItem( historyFileName[i] , KeyStroke.getCommandKeyStroke( keycode[i] ) ) );
		filemenu.addSeparator();
		filemenu.addItem( new MenuItem( "QUIT", KeyStroke.getCommandKeyStroke( 81 ) ) );
		filemenu.addActionListener( this );

		scriptmenu =new Menu( "SCRIPT" );
		scriptmenu.addItem( new MenuItem( "EDIT" , KeyStroke.getCommandKeyStroke( 69 ) ) );
		scriptmenu.addItem( new MenuItem( "RUN" ) );
		scriptmenu.addActionListener( this );
			
		stagemenu =new Menu( "STAGE" );
		stagemenu.addItem( new MenuItem( "OPEN" ) );
		stagemenu.addSeparator();
		stagemenu.addActionListener(this);
			
		// Stage history items get no shortcut and follow the separator after OPEN.
		for(int  i= 0; i< stagefilecount; i++) 
		if( historyStageFileName[i]!=null )
			stagemenu.addItem( new MenuItem( historyStageFileName[i]  ) );

		viewmenu =new Menu( "VIEW" );
		viewmenu.addItem( new MenuItem( "STAGE PREVIEW" ) );
		viewmenu.addItem( new MenuItem( "CHARA PREVIEW" ) );
		viewmenu.addActionListener( this );

		addItem( filemenu );
		addItem( scriptmenu );
		addItem( stagemenu );
		addItem( viewmenu );

	}

	
	private void initProperty(){
		String strcount=pr.getString("fileCount");
		if(strcount!=null){
			// The stored count is used as is, and exactly that many fileName keys are read; a
			// missing key leaves a null slot.
			filecount=Integer.parseInt(strcount);
			for( int i=0; i< filecount; i++ )
			historyFileName[i]=pr.getString("fileName"+ i);

			// Falls back to a default script path only when the count exists but the first entry
			// is missing.
			if(historyFileName[0]!=null) lastopenfile=historyFileName[0].trim();
			else lastopenfile="/action/base.scm";
		}
		
		strcount=pr.getString("stagefileCount");
		if(strcount!=null){
			stagefilecount=Integer.parseInt(strcount);
			for( int i=0; i< stagefilecount; i++ )
			historyStageFileName[i]=pr.getString("stagefileName"+ i);

			if(historyStageFileName[0]!=null) lastopenstagefile=historyStageFileName[0].trim();
			else lastopenstagefile="/stage/1.sd2";
		}
		
	}

	public void actionPerformed( ActionEvent e ) {
		Object src =e.getSource();

		// Menus are matched by identity, so only the four menus built in the constructor are
		// routed and any other source is ignored.
		if( src == filemenu )
		processFileMenu( e );
		else if( src == scriptmenu )
		processScriptMenu( e );
		else if( src == viewmenu )
		processViewMenu( e );
		else if( src == stagemenu )
		processStageMenu( e );

		return;
	}
	
	// filemenu action
	private void processFileMenu( ActionEvent e ) {
		MenuItem item =(MenuItem)e.getArgument();
		String s =item.getLabel();
		// Any label other than the fixed items is taken to be a history file name and passed to
		// openFilehistory.
		if( s.equals( "NEW" ) )
		createNewFile();
		else if( s.equals( "OPEN" ) )
		openFile();
		else if( s.equals( "SAVE" ) )
		scripts.quickSaveData();
		else if( s.equals( "SAVE AS" ) )
		scripts.asSaveData();
		else if( s.equals( "QUIT" ) )
		quit();
		else
		openFilehistory( s );

	}

	private void createNewFile() {
		scripts.createNewFile();
	}
	public String getLastOpenFile() {
		return lastopenfile;
	}
	/**
	 * Opens only when the script panel reports a resource name to load.
	 */
	private void openFile() {
		if( scripts.getResourceNameToLoad() != null )
		scripts.openFile();
	}
	private void openFilehistory( String s ) {
		boolean b_open =false;
		for( int i=0; i< filecount; i++ ){
			// The flag limits loading to the first matching entry, even if the same name appears
			// twice.
			if( s.equals( historyFileName[i] ) && !b_open ){
				scripts.openFile( historyFileName[i] ,true);
				b_open =true;
			}
		}
	}
	
	private void quit() {
		if( scripts.isSave() == false ){
			// Asked only when the script panel has unsaved changes: option 1 saves and then exits,
			// option 2 exits without saving, and any other result returns and keeps the editor
			// open.
			OptionDialog option =new OptionDialog( "save changes?" );
			getParent().add( option );
			switch( option.getOption() ){
				case 1: 
				scripts.quickSaveData();
				System.out.println( "Quiting..." );
				System.exit( 0 );
				break;
			case 2: 
				System.out.println( "Quiting..." );
				System.exit( 0 );
				break;
			default: 
				return;
			}
		}else{
			System.out.println( "Quiting..." );
			System.exit( 0 );
		}
	}

	public void updateFileHistory(String name){
		// A snapshot of the list taken before shifting, so each entry can move down one slot
		// without reading a value that has already been overwritten.
		Object history=historyFileName.clone();
		String []fileFistory=new String[0x05];
		int listno=-1;

		if( history instanceof String[] )
		fileFistory=(String[])history;

		for(int  i= 0; i< filecount; i++)
		if( name.equals(historyFileName[i]) ){
			listno=i;
			break;
		}
		
		if(listno==-1){
			// A new name pushes every entry down one slot, and the length bound drops the oldest
			// when all five are used; for example, a full [a,b,c,d,e] with f gives [f,a,b,c,d] and
			// the count stays 5.
			for(int  i= 0; i< filecount && i+1< historyFileName.length; i++)
			historyFileName[i+1]=fileFistory[i];
		}else{
			// A known name at listno moves only the entries above it down, overwriting its old
			// slot; for example, [a,b,c] with c gives [c,a,b] and the count is unchanged.
			for(int  i= 0; i< listno; i++)
			historyFileName[i+1]=fileFistory[i];
		}
		
		historyFileName[0]=name;
		// The count grows only for a new name and never passes five.
		if(listno==-1 && filecount<5) filecount++;

		// Writes entries up to the first null slot, then writes the count and saves before the
		// menu is rebuilt.
		for(int  i= 0; i< historyFileName.length && historyFileName[i]!=null; i++)
				pr.put("fileName"+i,historyFileName[i]);

		String count=Integer.toString(filecount);
		pr.put("fileCount",count);
		pr.save();
		setNewFileMenuItem();

	}


	private void setNewFileMenuItem(){
		// The whole menu is cleared and rebuilt in the constructor's layout, so history items
		// appear in their new order with shortcuts renumbered.
		filemenu.removeAllItems();
		filemenu.addItem( new MenuItem( "NEW" , KeyStroke.getCommandKeyStroke( 78 ) ) );
		filemenu.addItem( new MenuItem( "OPEN" , KeyStroke.getCommandKeyStroke( 79 ) ) );
		filemenu.addSeparator();
		filemenu.addItem( new MenuItem( "SAVE" , KeyStroke.getCommandKeyStroke( 83 ) ) );
		filemenu.addItem( new MenuItem( "SAVE AS" , KeyStroke.getCommandKeyStroke( 83, 1 ) ) );
		filemenu.addSeparator();

		int keycode[]= new int[]{ 49,50,51,52,53};
		for(int  i= 0; i< filecount; i++) 
		if( historyFileName[i]!=null )
		filemenu.addItem( new MenuItem( historyFileName[i] , KeyStroke.getCommandKeyStroke( keycode[i] ) ) );
		filemenu.addSeparator();
		filemenu.addItem( new MenuItem( "QUIT", KeyStroke.getCommandKeyStroke( 81 ) ) );

		// Resets the bar to its current width and a height of 20 after the items change.
		setRect(0f,0f,bnd.w,20.0f);
	}

	// stagemenu action
	public void setStagePath(Object data){
		// Calls toString on data, so a null argument throws.
		this.stagepath=data.toString();
	}

	private void processStageMenu( ActionEvent e ) {
		MenuItem item =(MenuItem)e.getArgument();
		String s =item.getLabel();
		if( s.equals( "OPEN" ) )
		openStageFile();
		else
		openStageFilehistory( s );
	}

	public String getLastStageFile() {
		return lastopenstagefile;
	}

	private void openStageFilehistory( String s ) {
		boolean b_open =false;
		for( int i=0; i< stagefilecount; i++ ){
			if( s.equals( historyStageFileName[i] ) && !b_open ){
				loadStageData( s );
				b_open =true;
			}
		}
	}

	/**
	 * Applies the same move-to-front rule as updateFileHistory to the stage list and its
	 * stagefileName and stagefileCount keys.
	 */
	public void updateStageFileHistory(String name){
		Object history=historyStageFileName.clone();
		String []fileFistory=new String[0x05];
		int listno=-1;

		if( history instanceof String[] )
		fileFistory=(String[])history;

		for(int  i= 0; i< stagefilecount; i++)
		if( name.equals(historyStageFileName[i]) ){
			listno=i;
			break;
		}
		
		if(listno==-1){
			for(int  i= 0; i< stagefilecount && i+1< historyStageFileName.length; i++)
			historyStageFileName[i+1]=fileFistory[i];
		}else{
			for(int  i= 0; i< listno; i++)
			historyStageFileName[i+1]=fileFistory[i];
		}
		
		historyStageFileName[0]=name;
		if(listno==-1 && stagefilecount<5) stagefilecount++;

		for(int  i= 0; i< historyStageFileName.length && historyStageFileName[i]!=null; i++)
				pr.put("stagefileName"+i,historyStageFileName[i]);

		String count=Integer.toString(stagefilecount);
		pr.put("stagefileCount",count);
		pr.save();
		updateStageFileMenuItem();
	}

	private void updateStageFileMenuItem(){
		stagemenu.removeAllItems();
		stagemenu.addItem( new MenuItem( "OPEN" ) );
		stagemenu.addSeparator();

		for(int  i= 0; i< stagefilecount; i++) 
		if( historyStageFileName[i]!=null )
		stagemenu.addItem( new MenuItem( historyStageFileName[i] ) );
		setRect(0f,0f,bnd.w,20.0f);
	}

	public void openStageFile() {
		ArchiveDialog dialog = new BasicArchiveDialog( "OPEN STAGE FILE" , KWTApp.res.getRoot(), 1 );
		dialog.setBranch(".sd2");
		dialog.setResourceFilter( new ExtResourceFilter(new String[]{".sd2",".kmd",".mot"}) );
		
		// When stagepath resolves to a resource, the dialog opens at it with its name preselected.
		Resource resource =ResourceManager.getResource( stagepath );
		if( resource != null ){
			dialog.setDir( resource );
			dialog.setFile( resource.getName() );
		}
		dialog.show( (Container)getRootContainer(), null );
		
		// A null directory or file means nothing was chosen, so neither the stage nor the history
		// changes.
		if(dialog.getSelectedDir() ==null)return;
		if(dialog.getSelectedFile() ==null)return;

		// For example, a directory path /stage and a file 1.sd2 give /stage/1.sd2.
		String path =dialog.getSelectedDir().getPath()+"/"+ dialog.getSelectedFile() ;
		loadStageData( path );
		updateStageFileHistory(path);
	}

	private void loadStageData(String path) {
		Resource resource =ResourceManager.getResource( path );
		// A missing resource only prints a notice; stage setup still runs and stagepath still
		// takes the new path.
		if(resource ==null)System.out.println( path+"  開けません" );
		root.setUpStageData(path);
		stagepath=path;
	}

	// scriptmenu action
	private void processScriptMenu( ActionEvent e ) {
		MenuItem item =(MenuItem)e.getArgument();
		String s =item.getLabel();
		if( s.equals( "EDIT" ) )
		scripts.editScript();
		else if( s.equals( "RUN" ) )
		scripts.runScript();
	}
	
	// viewmenu action
	private void processViewMenu( ActionEvent e ) {
		MenuItem item =(MenuItem)e.getArgument();
		String s =item.getLabel();

		if( s.equals( "STAGE PREVIEW" ) )
			root.selectStagePreview();
		else if( s.equals( "CHARA PREVIEW" ) )
			root.selectCharaPreview();
	}


}
