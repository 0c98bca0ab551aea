/*
 * Edits a fixed-length int array parameter as a row of labelled DragFields, one per label. Each
 * field gets its own range from the descriptor argument but shares one step setting. setParam
 * loads the fields from the stored array and updateParam truncates each field value to an int.
 */
package tool.builder.param;

import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Updatable;
import raldelin.kwt.event.ActionEvent;

import tool.DragField;
import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class IntArrayParamBody extends ParamBody{
  DragField df[];
  IntArrayParamBody(ParamPanel.ParamC paramc, ParamDesc desc){
    super(paramc, desc);
    Object[] args = (Object[])(desc.getArgument());
    String[] labels = (String[])(args[0]);
    // Holds one pair per field, e.g. {0,10,-5,5} makes field 0 range 0..10 and field 1 range
    // -5..5.
    int[] params = (int[])(args[1]);
    df = new DragField[labels.length];
    for(int l = 0; l < labels.length; l++){
      TextFigure label = new TextFigure(labels[l]);
      label.setAlignment(4);
      label.setRect(l*96, 3, 32, 14);
      addFigure(label);
      df[l] = new DragField(true);
      // Every field uses step 0.5 and quantum 1; only the range comes from the pair for that
      // field.
      df[l].setFixParam(0.5f, 1, params[l*2], params[l*2+1]);
      df[l].setValue(0);
      df[l].setRect(32+l*96, 3, 64, 14);
      df[l].dynamicChange(true);
      add(df[l]);
      df[l].addActionListener(this);
    }
  }
  public void setParam(Updatable val){
    int[] values = ((int[])(val.getParam(desc.getParamID())));
    for(int l = 0; l < df.length; l++){
      df[l].setValue(values[l]);
    }
  }
  public boolean updateParam(LayoutingSheet.Selected selected){
    return updateParam(selected, true);
  }
  public boolean updateParam(LayoutingSheet.Selected selected, boolean update){
    int[] values = new int[df.length];
    for(int l = 0; l < df.length; l++){
      // The cast truncates toward zero, so a value of -2.7 is stored as -2.
      values[l] = (int)(df[l].getValue());
    }
    selected.setParam(desc.getParamID(), values, update, !desc.isStatic());
    return true;
  }
  public void actionPerformed(ActionEvent e){
  	paramc.updateParam("released".equals(e.getActionCommand()));
  	e.consume();
  }
}
