/*
 * A container window that plays open and close sounds, runs optional named start and end methods,
 * and becomes visible in start. When modal, start blocks until the window is removed. On the
 * dispatch thread it runs a nested event loop; on other threads it waits on modallock until
 * removed clears modallocking and notifies. modal_count counts windows inside that block, which
 * onModal reports.
 */
package raldelin.kwt;

public class Window extends KeyFrameEventContainer{

public Window(){
  sounds[5]=0;
  sounds[3]=0;
}

KWTColor backc = null;
/**
 * Sound ids played by start and end.
 */
public int opensid=1022;
public int closesid=1023;

public String startmethod;
public String endmethod;

/**
 * Decides whether show(KWTManager) gives focus back to the previously focused component after a
 * modal window closes.
 */
boolean focusback = true;

//-------------------------------------------------------------

private static int modal_count = 0;
public static boolean onModal(){
	if ( modal_count > 0 ) return true;
	return false;
}

public void start(){
  // Set before startmethod runs, so a removal that comes first is still seen.
  synchronized(modallock){
    modallocking = true;
  }
  playSound(opensid);
  if(startmethod!=null){
    performMethod(startmethod);
  }
  setVisible(true);

  // The count is raised only around the blocking call, so onModal is true while some modal start
  // is waiting.
  if(isModal()){
    modal_count++;
    makeNewEventLoop();
    modal_count--;
  }
}

/**
 * With an endmethod set, hiding and removing the window are left to that method.
 */
public void end(){
  playSound(closesid);
  if(endmethod!=null){
    performMethod(endmethod);
  }else{
    setVisible(false);
    disappear();
  }
}

protected Component focusComponent(){
  return this;
}

// when this is modal, this method does not return until the window is removed
// default parameter
public void show(Container c, Container.Entry e){ show(c,e,true); }
/**
 * Insertion is done under PAINT_LOCK. Without a manager, start is never called. When focus is
 * grabbed, start blocks for a modal window, so the earlier focus is restored only after removal.
 */
public void show(Container c, Container.Entry e, boolean grabfocus){
  synchronized ( raldelin.kwt.KWTManager.PAINT_LOCK ){
    c.insert(this,e);
  }
  KWTManager m=getKWTManager();
  if(m==null){ return; }
  if(
    !grabfocus ||
    m.isFrontEnabled()
  ){
    start();
  }else{
    Component fc = m.getFocusedComponent();
    focusComponent().requestFocus();
    start();
    if(fc != null && isModal()){
      fc.requestFocus();
    }
  }
}

public void show(KWTManager m){ show(m,true); }
/**
 * With a front dialog enabled, the window goes beside it and no focus grab happens; otherwise it
 * joins the root container. It stays hidden until start.
 */
public void show(KWTManager m, boolean grabfocus){
  if(m == null){ return; }
  Container c;
  synchronized ( raldelin.kwt.KWTManager.PAINT_LOCK ){
    if (m.isFrontEnabled()) {
      c = m.frontofdialog.getParent();
      c.insert(this,m.frontofdialog.getEntry());
      grabfocus = false;
    } else {
      c = m.getRootContainer();
      c.add(this);
    }
    setVisible(false);
  }
  if(grabfocus){
    Component fc = m.getFocusedComponent();
    focusComponent().requestFocus();
    start();
    if(fc != null && isModal() && focusback){
      fc.requestFocus();
    }
  }else{
    start();
  }
}

public void setFocusBack(boolean f){
	focusback = f;
}

//-------------------------------------------------------------

private Object modallock = new Object();
private boolean modallocking = false;

/**
 * On the dispatch thread the current thread must be an EventDispatchThread. Other threads wait
 * until modallocking is cleared, and an interrupt ends the wait early.
 */
void makeNewEventLoop(){
  EventQueue eventQueue = KWTManager.getEventQueue();
  if(eventQueue.isDispatchThread()){
    Thread t=Thread.currentThread();
    EventDispatchThread currentDT=(EventDispatchThread)t;
    currentDT.eventLoop(-2121,this);
  }else{
    synchronized(modallock){
      while(modallocking){
        try{
          modallock.wait();
        }catch(InterruptedException e){
          break;
        }
      }
    }
  }
}

/**
 * Clears the flag and wakes every waiter, which ends the blocking in start.
 */
protected void removed(){
  super.removed();
  synchronized(modallock){
    modallocking=false;
    modallock.notifyAll();
  }
}
}
