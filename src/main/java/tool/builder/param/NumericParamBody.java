/*
 * Edits a single numeric parameter with one DragField, stored either as a one-element float array
 * or, for an integer body, a one-element int array. The descriptor argument, if given, holds four
 * floats for the field's setFixParam; otherwise defaults apply. Field changes go through
 * paramc.updateParam and then updateParam writes the value to the selection.
 */
package tool.builder.param;

import raldelin.kwt.ParamDesc;
import raldelin.kwt.Updatable;
import raldelin.kwt.event.ActionEvent;

import tool.DragField;
import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class NumericParamBody extends ParamBody{
  DragField x;
  boolean integer;
  NumericParamBody(ParamPanel.ParamC paramc, ParamDesc desc){
    super(paramc, desc);
    // Argument order matches setFixParam: step, quantum, minimum, maximum.
    float[] args = (float[])(desc.getArgument());
    if(args != null){
      // A quantum of exactly 1 makes the field's boolean argument true.
      x = new DragField(args[1] == 1);
      x.setFixParam(args[0], (int)args[1], args[2], args[3]);
    }else{
      x = new DragField(false);
      // Default field: step 0.05, quantum 10, range 0..1000.
      x.setFixParam(0.05f, 10, 0, 1000);
    }
    x.setValue(0);
    x.setRect(32, 3, 64, 14);
    x.dynamicChange(true);
    add(x);
    x.addActionListener(this);
  }
  NumericParamBody(ParamPanel.ParamC paramc, ParamDesc desc, boolean integer){
    this(paramc, desc);
    // The integer flag is only set after the delegated constructor has run, so that constructor
    // always sets up the field for the non-integer case.
    this.integer = integer;
    // An integer body without a descriptor argument switches to step 0.1 and quantum 1.
    if(integer && desc.getArgument() == null)x.setFixParam(0.1f, 1, 0, 1000);
  }
  public void setFixParam(float s, int q, float mi, float ma){
    if(integer){
      // Integer bodies always force quantum 1, whatever the caller passes.
      q = 1;
    }
    x.setFixParam(s, q, mi, ma);
  }
  public void setParam(Updatable val){
    if(integer){
      int[] values = ((int[])(val.getParam(desc.getParamID())));
      x.setValue(values[0]);
    }else{
      float[] values = ((float[])(val.getParam(desc.getParamID())));
      x.setValue(values[0]);
    }
    
    repaint();
  }
  public boolean updateParam(LayoutingSheet.Selected selected){
    return updateParam(selected, true);
  }
  public boolean updateParam(LayoutingSheet.Selected selected, boolean update){
    if(integer){
      // The float field value is truncated to an int before being stored.
      selected.setParam(desc.getParamID(), new int[]{(int)(x.getValue())}, update, !desc.isStatic());
    }else{
      selected.setParam(desc.getParamID(), new float[]{x.getValue()}, update, !desc.isStatic());
    }
    return true;
  }
  public void actionPerformed(ActionEvent e){
  	paramc.updateParam("released".equals(e.getActionCommand()));
  	e.consume();
  }
}
