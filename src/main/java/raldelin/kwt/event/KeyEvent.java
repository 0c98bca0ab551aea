package raldelin.kwt.event;

public class KeyEvent extends InputEvent implements KeyCode{
	/**
	 * Key codes are the java.awt.event.KeyEvent values (see KeyCode).
	 */
	public static final int KEY_TYPED=400;
	public static final int KEY_PRESSED=401;
	public static final int KEY_RELEASED=402;
	int keycode;
	char keychar;
	public KeyEvent(int id, int modif, int keyCode, char keyChar){
		super(id,modif);
		keycode=keyCode;
		keychar=keyChar;
	}
	public int getKeyCode(){
		return keycode;
	}
	public char getKeyChar(){
		return keychar;
	}
	public String paramString(){
		return "id="+id+",keyCode="+keycode+",keyChar="+(int)keychar+",modifiers="+modifiers;
	}
}
