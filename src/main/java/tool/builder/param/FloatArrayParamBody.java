/*
 * Edits a fixed-length float array parameter as a row of labelled DragFields, one per label. The
 * descriptor argument supplies the labels and a single set of step settings shared by every field.
 * setParam copies array elements into the fields and updateParam collects them into a new array.
 */
package tool.builder.param;

import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Updatable;
import raldelin.kwt.event.ActionEvent;

import tool.DragField;
import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class FloatArrayParamBody extends ParamBody{
  DragField df[];
  FloatArrayParamBody(ParamPanel.ParamC paramc, ParamDesc desc){
    super(paramc, desc);
    Object[] args = (Object[])(desc.getArgument());
    // Argument layout: element 0 holds the labels and element 1 holds four floats passed to every
    // field's setFixParam in order.
    String[] labels = (String[])(args[0]);
    float[] params = (float[])(args[1]);
    df = new DragField[labels.length];
    for(int l = 0; l < labels.length; l++){
      TextFigure label = new TextFigure(labels[l]);
      label.setAlignment(4);
      // Each column is 96 pixels wide, a 32-pixel label then a 64-pixel field, e.g. column 1 puts
      // its label at x=96 and its field at x=128.
      label.setRect(l*96, 3, 32, 14);
      addFigure(label);
      df[l] = new DragField();
      df[l].setFixParam(params[0], (int)params[1], params[2], params[3]);
      df[l].setValue(0);
      df[l].setRect(32+l*96, 3, 64, 14);
      df[l].dynamicChange(true);
      add(df[l]);
      df[l].addActionListener(this);
    }
  }
  public void setParam(Updatable val){
    // The stored array must have at least one element per field, or indexing fails.
    float[] values = ((float[])(val.getParam(desc.getParamID())));
    for(int l = 0; l < df.length; l++){
      df[l].setValue(values[l]);
    }
  }
  public boolean updateParam(LayoutingSheet.Selected selected){
    return updateParam(selected, true);
  }
  public boolean updateParam(LayoutingSheet.Selected selected, boolean update){
    float[] values = new float[df.length];
    for(int l = 0; l < df.length; l++){
      values[l] = df[l].getValue();
    }
    selected.setParam(desc.getParamID(), values, update, !desc.isStatic());
    return true;
  }
  public void actionPerformed(ActionEvent e){
  	// A "released" action passes true; in-progress drag changes pass false.
  	paramc.updateParam("released".equals(e.getActionCommand()));
  	e.consume();
  }
}
