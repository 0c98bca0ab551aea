/*
 * Plain data for one local variable: name, slot index, type.
 */
package raldelin.tool.scp;

class LocalVar {

  String name;
  int    idx;
  Class  type;

}
