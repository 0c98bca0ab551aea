/*
 * Records what a variable reference points to, with two options, and derives vid from the
 * referenced type.
 */
package raldelin.tool.scp;

import raldelin.scp.CPValue;
import raldelin.scp.KField;

class VariableType{
  int type=-1;
  int option1;
  int option2;
  Object ref;
  int vid;
  
  /**
   * vid is KcMethod.vidx of the referenced JField's field type, KField type or LocalVar type for
   * codes 0, 1 and 2; every other code sets 4.
   */
  void set(int newType,int newOption1,int newOption2,Object newRef){
    this.type = newType;
    this.option1 = newOption1;
    this.option2 = newOption2;
    this.ref = newRef;
    
    switch(type){
    case 0:
      vid = KcMethod.vidx(((CPValue.JField)newRef).f.getType());
      break;
    case 1://Field
      vid = KcMethod.vidx(((KField)newRef).type);
      break;
    case 2://Local
      vid = KcMethod.vidx(((LocalVar)newRef).type);
      break;
      default:
        vid = 4;
    }
  }
  
  public String toString(){
    return "VariableType[ type:"+type+" o1:"+option1+" o2:"+option2+" ref:"+ref;
  }
}
