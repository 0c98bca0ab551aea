/*
 * Base event holding an ID, a creation time taken from the console clock, an optional source and a
 * consumed flag. Subclasses add fields and override paramString, which toString wraps with the
 * short class name.
 */
package raldelin.kwt.event;

import raldelin.app.Console;

public class Event implements Cloneable{
  int id;
  long createdtime;
  protected transient Object source=null;
  /**
   * Every public constructor chains here through this(), so each event records when it was
   * created.
   */
  Event(){
    createdtime=Console.getConsole().getTimeMillis();
  }
  boolean consumed=false;
  public Event(int _id){
    this();
    id=_id;
  }
  /**
   * Shallow copy; if cloning fails, this returns null instead of throwing.
   */
  public Object clone(){
    try{
      return super.clone();
    }catch(Exception e){
    }
    return null;
  }
  public int getID(){
    return id;
  }
  public Object getSource(){
    return source;
  }
  public void setSource(Object obj){
    source=obj;
  }
  public long getCreatedTime(){
    return createdtime;
  }
  public void consume(){
    consumed=true;
  }
  public boolean isConsumed(){
    return consumed;
  }
  public String toString(){
    String cls=getClass().getName();
    // Strips the package, so an ItemEvent prints as "ItemEvent[" + paramString() + "]".
    return cls.substring(cls.lastIndexOf('.')+1)+"["+paramString()+"]";
  }
  public String paramString(){
    return "";
  }
}
