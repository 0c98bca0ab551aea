/*
 * Modal window that closes on Enter, Escape, a click, or an action from one of its components,
 * unless onlybutton limits closing to action events. end acts only on its first call: it plays the
 * close sound, cancels any running method, and calls super.end only when performMethod("hide")
 * reports false. Container components named yes, ok or starting with select play a sound and blink
 * before the window closes.
 */
package raldelin.kwt;

import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

//Window
//basic popup: okボタンをもち、それを押しても消える。
//両方のキーボードのENTERで消える。
public class PopupWindow extends Window{
    public PopupWindow(){
	setModal( true); //modalはデフォルトらしい。
	closesid= -1;
    }
    public PopupWindow( KWTStruct srt){
	setStruct( srt);
	bnd.set( srt.bnd);
	updateMatrix();
	setModal( true); //modalはデフォルトらしい。
    }
    public PopupWindow( ContainerData cd, Library lib){
	setContainerData( cd, lib);
	bnd.set( cd.bnd);
	updateMatrix();
	setModal( true); //modalはデフォルトらしい。
    }
    protected void finishContainerData(){
    }
    public void start(){
	if( !containsFocused()) requestFocus();
	performMethod( "show");
	super.start();
    }
    boolean done; //ENDを発生させるのが一度だけ
    public void end(){
	if( done) return;
	done= true;
	playSound( closesid);
	cancelMethod();
	if( !performMethod( "hide")){
	    super.end();
	}
    }
    public String getActionName(){
	String s= actionc != null ? actionc.getEntry().getName() : null;
	return s == null ? "" : s;
    }
    public Component getActionComponent(){
	return actionc;
    }
    Component actionc;
    public int oksound= 0x405; //サウンドエントリcontents
    public boolean onlybutton; //ボタン押下でのみ終了。
    /**
     * With onlybutton set, only action events may close the window, so key and mouse events return
     * false here.
     */
    protected boolean checkEnd( Event e){
	if( onlybutton){
	    if( e instanceof ActionEvent){
		return true;
	    }else{
		return false;
	    }
	}else{
	    return true;
	}
    }
    protected boolean processKeyEvent( KeyEvent e){
	switch( e.getID()){
	// Enter closes the window even with onlybutton set, because it skips checkEnd. Every key event
	// is consumed, so none reaches other components.
	case 401: //キー押下
	    switch( e.getKeyCode()){
	    case 10: //ENTER best for non-editors
		end();
		e.consume(); //ENTERで押されたボタン以外が実行されてしまうので
		return super.processKeyEvent( e);
	    case 27: //ESCAPE
		if( checkEnd( e)) end();
		e.consume(); //キャンセルにつき、他へわたらないように
		//ENTERで押されたボタンがキャンセルだが
		//↑のend()でボタン選択中にならないのでこうしている。
		return super.processKeyEvent( e);
	    default:
		//ほかのキーは受け付けない
		e.consume();
		return super.processKeyEvent( e);
	    }
	default:
	    break;
	}
	e.consume();
	return super.processKeyEvent( e);
    }
    protected boolean processMouseEvent( MouseEvent e){
	switch( e.getID()){
	case 501:
	    if( e.getSource() == this){
		if( checkEnd( e)) end(); //どこでも押したら押したではだめ
	    }
	    break;
	case 16385:
	    if( checkEnd( e)) end(); //どこでも押したら押したでよい
	    break;
	default:
	    break;
	}
	e.consume();
	return super.processMouseEvent( e);
    }
    protected boolean processActionEvent( ActionEvent e){
	// Always returns true; only actions that super leaves unhandled record their source and may
	// close the window.
	boolean b= super.processActionEvent( e);
	if( !b){
	    actionc= (Component)e.getSource(); //コンポーネント決まる
	    if( actionc != null) actionComponent( actionc);
	    if( checkEnd( e)) end();
	}
	return true;
    }
    protected void actionComponent( Component c){
	//動作のない状態でウィンドウ閉じた時 仕様的に決めること
	String s= actionc.getEntry().getName();
	//別の識別がいる 個別に分ける工夫が必要
	//２つ以上ContainerのボタンがContentsにいるとおかしい
	if( actionc instanceof Container){ //Container.performMethod()のあるもの
	    if( "yes".equals( s) || "ok".equals( s)
		|| s != null && s.startsWith( "select")){
		playSound( oksound);
		((Container)actionc).performMethod( "blink");
		// Sleeps 300 ms on the calling thread so the blink can show before end runs.
		try{
		    Thread.sleep( 300);
		}catch( Exception e){
		}
	    }
	}
    }
}
