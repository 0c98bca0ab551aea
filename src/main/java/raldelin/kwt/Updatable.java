/*
 * Object whose parameters are set and read by numeric id, described by ParamDesc entries, and
 * styled from a library.
 */
package raldelin.kwt;

public interface Updatable{
  void setParam(int paramid, Object param);
  Object getParam(int paramid);
  int getParamDescList(ParamDesc[] buf);
  void setStyle(Object style, Library lib);
}
