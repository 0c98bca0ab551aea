/*
 * Tracks objects that own graphics-side resources and runs their registration on one designated
 * thread. Objects are held through RegisterableReference entries tied to refqueue, and
 * processReferenceQueue drops entries whose referent has been collected. Calls made on the thread
 * set by setThread act immediately; calls from other threads are queued in proc. update, given a
 * GLGraphics, unregisters released objects, runs the queue, wakes waiters and periodically
 * compacts GLArray storage. Every method is synchronized on the class, and the waiting methods
 * release that lock while they wait so update can proceed.
 */
package raldelin.gfx;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import raldelin.app.Console;
import raldelin.util.Clock;

public class GLRegistry{
  /**
   * At level 1 or above, update prints batch statistics. At level 2 or above, cleared references
   * and cleanups are printed too.
   */
  static int debuglevel=0;
  static ReferenceQueue refqueue = new ReferenceQueue();
  
  /**
   * registered holds reference wrappers, while released and releasepool hold the objects
   * themselves. Objects in those two sets therefore stay reachable until update unregisters them.
   */
  static HashSet registered  = new HashSet(100);
  static HashSet released    = new HashSet(100);
  static HashSet releasepool = new HashSet(100);
  
  static Thread thread;
  public synchronized static void setThread( Thread t ){
    thread = t;
  }
  
  public synchronized static void addRegisterable( Registerable r ){
    registered.add( new RegisterableReference(r,refqueue) );
  }
  
  public synchronized static void removeRegisterable( Registerable r ){
    // Removal works only if a fresh wrapper around r equals the one stored by addRegisterable,
    // which depends on RegisterableReference's equality.
    registered.remove( new RegisterableReference(r) );
  }
  
  static int compactTicks;
  
  public synchronized static void processReferenceQueue(){
    for( RegisterableReference rr; (rr=(RegisterableReference)refqueue.poll()) != null; ){
      if( debuglevel >= 2 ) System.out.println("reference cleared :"+rr+" "+rr.s);
      registered.remove(rr);
    }
  }
  
  /**
   * 
   * @param buf should be size > max(registered)
   */
  public synchronized static int getRegisterables( Registerable[] buf ){
    // Collected entries are cleared first. Returns the number of live objects written from index
    // 0; buf must have room for all of them.
    processReferenceQueue();
    int c=0;
    for( Iterator i=registered.iterator(); i.hasNext(); ){
      Registerable r = (Registerable)((RegisterableReference)i.next()).get();
      if( r != null ) buf[c++] = r;
    }
    return c;
  }
  
  public synchronized static void registerAll(GLGraphics g){
    processReferenceQueue();
    for(Iterator i=registered.iterator();i.hasNext();){
      Registerable r = (Registerable)((RegisterableReference)i.next()).get();
      if( r != null ){
        try{
          r.register(g);
        }
        catch( Exception e ){e.printStackTrace();}
      }
    }
    // Re-registering everything discards pending releases, including those still in the pool, so
    // the next update does not unregister them.
    released.clear();
    releasepool.clear();
  }
  
  public synchronized static void unregisterAll(GLGraphics g){
    processReferenceQueue();
    for(Iterator i=registered.iterator();i.hasNext();){
      Registerable r = (Registerable)((RegisterableReference)i.next()).get();
      if( r != null ){
        try{
          r.unregister(g);
        }
        catch( Exception e ){e.printStackTrace();}
      }
    }
  }
  
  /**
   * will never unregister
   */
  public synchronized static void retain( Registerable r ){
    // Cancels a pending release from either set. Nothing happens if r is in neither set.
    released.remove( r );
    releasepool.remove( r );
  }
  
  /**
   * register and called cleanup
   */
  public synchronized static void release( Registerable r ){
    // r is unregistered at the next update.
    released.add(r);
  }
  
  public synchronized static void releasePool( Registerable r ){
    // Pooled objects are unregistered only after clearReleasePool moves them into released.
    releasepool.add( r );
  }
  
  public synchronized static int getUsingVRAM(){
    processReferenceQueue();
    int using = 0;
    for(Iterator i=registered.iterator();i.hasNext();){
      Registerable r = (Registerable)((RegisterableReference)i.next()).get();
      if( r != null ) try{
        using += r.getUsingVRAM();
      }
      catch( AbstractMethodError e ){
        System.err.println(r);
        throw e;
      }
    }
    return using;
  }
  
  static final ArrayList proc = new ArrayList();
  public synchronized static void update(GLGraphics g){
    processReferenceQueue();
    // Released objects are unregistered before queued procs run. Each failure is printed and
    // skipped.
    if( released.size() > 0 ){// release unused
      for(Iterator i=released.iterator();i.hasNext();){
        try{
          Registerable r = (Registerable)i.next();
          r.unregister(g);
          if( debuglevel >= 2 ) System.out.println("cleanUp :"+r);
        }
        catch(Exception e){e.printStackTrace();}
      }
      released.clear();
    }
    if( proc.isEmpty() == false ){
      // VRAM use is measured before the batch, so the debug line can report the change the batch
      // caused.
      int t = Clock.time();
      int vram = getUsingVRAM();
      for( int l=0; l<proc.size(); l++){
        GLRunnable gl = (GLRunnable)proc.get(l);
        try{
          gl.run(g);
        }
        catch(Exception e){e.printStackTrace();}
      }
      if( debuglevel >= 1 ){
        System.out.println(" register num:"+proc.size()
                         +" : vram "+(getUsingVRAM()-vram)
                         +" : time "+(Clock.time()-t)
          );
      }
      proc.clear();
      // Wakes threads blocked in registerAndWait or waitForProc, which then recheck whether proc
      // is empty.
      GLRegistry.class.notifyAll();
    }
    // GLArray.compact runs on every 51st call to update.
    if( ++compactTicks > 50 ){
      GLArray.compact(true);
      compactTicks = 0;
    }
  }
  
  public synchronized static void clearReleasePool(){
    if( releasepool.isEmpty() ) return;
    released.addAll(releasepool);
    releasepool.clear();
  }
  
  public synchronized static void register( final Registerable r ){
    Thread th = Thread.currentThread();
    // On the designated thread, registration happens at once against the console's graphics. On
    // other threads it is queued, and errors in the queued call are printed along with the object
    // instead of being thrown.
    if( thread == th ){
      r.register(Console.getConsole().getGLGraphics());
    }
    else{
      proc.add( new GLRunnable(){ public void run( GLGraphics g ){
        try{
          r.register(g);
          g.kglCheckError();
        }
        catch( Exception e ){
          e.printStackTrace();
          System.out.println("REGISTER ERROR : "+r);
        }
      }
      public String toString(){ return "register( "+r+" ) thread:"+th; } });
    }
  }
  
  public synchronized static void registerAndWait( final Registerable r ){
    if( thread == Thread.currentThread() ){
      r.register(Console.getConsole().getGLGraphics());
    }
    else{
      proc.add( new GLRunnable(){ public void run( GLGraphics g ){ r.register(g); } });
      boolean interrupted = false;
      // Waits until the whole queue is empty, not just this entry. An interrupt is remembered and
      // restored afterwards, so it does not cut the wait short.
      while( proc.isEmpty() == false ){
        try{
          GLRegistry.class.wait();
        }
        catch( InterruptedException e ){ interrupted = true; }
      }
      if( interrupted ) Thread.currentThread().interrupt();
    }
  }
  
  public synchronized static void registerProc( GLRunnable r ){
    // Runs immediately on the designated thread; otherwise the runnable is queued for the next
    // update.
    if( thread == Thread.currentThread() ) r.run(Console.getConsole().getGLGraphics());
    else                                   proc.add(r);
  }
  public synchronized static void waitForProc(){
    // An interrupt ends the wait early without restoring the interrupt status.
    try{
      while( proc.isEmpty() == false ) GLRegistry.class.wait();
    }
    catch( InterruptedException e ){}
  }
  
}
