/*
 * Action event carrying a command string and an optional argument. When the static getsourcestack
 * flag is on, each new event also records the creating thread's stack trace, which dumpStack
 * prints one frame per line.
 */
package raldelin.kwt.event;

public class ActionEvent extends InputEvent{
	/**
	 * Read only at construction, so turning it on affects only events created afterwards.
	 */
	public static boolean getsourcestack=false;
  public static final int ACTION_PERFORMED=0x8100;
  String commandstr;
  Object arg;
  public StackTraceElement[] stack;
	public ActionEvent(int id, int modif) {
    // The two-argument form uses an empty command string, not null.
    this(id, modif,"");
  }
  public ActionEvent(int id, int modif, String command){
		super(id,modif);
		commandstr=command;
    if(getsourcestack){
      stack=Thread.currentThread().getStackTrace();
    }
  }
  public void dumpStack(){
    if(stack!=null){
      for(int l=0;l<stack.length;l++){
        System.out.println(stack[l]);
      }
    }
  }
  public void setArgument(Object o)
  {
    arg = o;
  }
  public Object getArgument(){
    return arg;
  }
  public String getActionCommand()
  {
    return commandstr;
  }
  public String paramString(){
    return "command=" + commandstr;
	}
}
