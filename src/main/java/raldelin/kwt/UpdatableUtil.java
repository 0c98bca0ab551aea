/*
 * Helpers that move parameters between Updatable objects and id-keyed tables; the getStaticParams
 * and copy paths keep only descriptors flagged static, and skip null values.
 */
package raldelin.kwt;

import raldelin.util.Inttable;

public class UpdatableUtil{
  private UpdatableUtil(){}

  public static void setParams(Updatable destination, Inttable src){
    // keys fills the array sized from size() and returns how many ids it wrote.
    int[] ids=new int[src.size()];
    int n=src.keys(ids);
    for(int i=0; i<n; i++){
      destination.setParam(ids[i], src.get(ids[i]));
    }
  }

  public static Inttable getStaticParams(Updatable u){
    Inttable t=new Inttable();
    getStaticParams(u, t);
    return t;
  }
  static void getStaticParams(Updatable u, Inttable t){
    // Room for 30 descriptors, so the object must not report more than that.
    ParamDesc[] pd=new ParamDesc[30];
    int pc=u.getParamDescList(pd);
    for(int i=0; i<pc; i++){
      if(pd[i].isstatic){
        Object value=u.getParam(pd[i].paramid);
        // Null values are skipped, so they never reach the table.
        if(value!=null){
          t.put(pd[i].paramid, value);
        }
      }
    }
  }

  /**
   * Same filter as getStaticParams, but each value goes straight into dest through setParam.
   */
  public static void copyStaticParams(Updatable src, Updatable dest){
    ParamDesc[] pd=new ParamDesc[30];
    int pc=src.getParamDescList(pd);
    for(int i=0; i<pc; i++){
      if(pd[i].isStatic()){
        Object value=src.getParam(pd[i].getParamID());
        if(value!=null){
          dest.setParam(pd[i].getParamID(), value);
        }
      }
    }
  }
}
