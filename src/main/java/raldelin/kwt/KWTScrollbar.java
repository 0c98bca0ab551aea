/*
 * A Scrollbar whose inc, dec and knob buttons and its bar come from named child components in
 * loaded container data instead of being built, and the create hooks just return those fields.
 * finishContainerData finds the parts by name. In builder mode it creates any missing part from a
 * library UI class; otherwise any missing part throws. It then lowers the bar to the bottom layer
 * and lays the parts out.
 */
package raldelin.kwt;

public class KWTScrollbar extends Scrollbar
{
  public KWTScrollbar()
  {
    this(1);
  }
  
  public KWTScrollbar(int orient)
  {
    super(orient);
  }

  /**
   * All four parts must be non-null; their place parameters are stripped before the superclass
   * extracts the data.
   */
  public ContainerData extractContainerData()
  {
    Motion.removePlaceParam(inc.getEntry().motion);
    Motion.removePlaceParam(dec.getEntry().motion);
    Motion.removePlaceParam(bar.getEntry().motion);
    Motion.removePlaceParam(knob.getEntry().motion);

    ContainerData cd=super.extractContainerData();
    return cd;
  }
  
  
  protected void finishContainerData()
  {
    //ライブラリを取得して
    Library lib=KWTManager.getLibrary();
    // Gathers the names of missing parts for the error messages and for the final check.
    String need="";
    //名前で子コンポーネントを探す
    Button inc=(Button)findNamedComponent("inc",this);
    Button dec=(Button)findNamedComponent("dec",this);
    Button knob=(Button)findNamedComponent("knob",this);
    bar=(Container)findNamedComponent("bar",this);
    if (bar==null)
    {
      need+=" bar";
      if (ContainerAccessorForBuilder.isBuilderMode()) 
      {
        try 
        {
          // The bar is made from "FlatButton" and cast to both Container and Button, so that UI
          // class must produce both.
          Library.UIClass ui=lib.getUI("FlatButton");
          bar=(Container)ui.createComponent();
          ((Button)bar).setText("bar");
          Entry e=add(bar);
          e.setName("bar");
        }
        catch (Exception e) 
        {
          e.printStackTrace();
          throw new RuntimeException
            ("ERROR making "+getClass().getName()+need+" bar");
        }
      }
    }
    if (inc==null)
    {
      need+=" inc";
      if (ContainerAccessorForBuilder.isBuilderMode())
      {
        try
        {
          Library.UIClass ui=lib.getUI("BasicButton");
          inc=(Button)ui.createComponent();
          inc.setText("inc");
          Entry e=add(inc);
          e.setName("inc");
        } catch (Exception e) {
          e.printStackTrace();
          throw new RuntimeException
            ("ERROR making "+getClass().getName()+need+" inc");
        }
      }
    }
    if (dec==null)
    {
      need+=" dec";
      if (ContainerAccessorForBuilder.isBuilderMode())
      {
        try
        {
          Library.UIClass ui=lib.getUI("BasicButton");
          dec=(Button)ui.createComponent();
          dec.setText("dec");
          Entry e=add(dec);
          e.setName("dec");
        }
         catch (Exception e)
         {
           e.printStackTrace();
           throw new RuntimeException
             ("ERROR making "+getClass().getName()+need+" dec");
         }
      }
    }
    if (knob==null) 
    {
      need+=" knob";
      if (ContainerAccessorForBuilder.isBuilderMode())
      {
        try
        {
          Library.UIClass ui=lib.getUI("BasicButton");
          knob=(Button)ui.createComponent();
          knob.setText("knob");
          Entry e=add(knob);
          e.setName("knob");
        }
         catch (Exception e)
         {
           e.printStackTrace();
           throw new RuntimeException
             ("ERROR making "+getClass().getName()+need+" knob");
         }
      }
    }

    // Outside builder mode, any missing part throws once all lookups are done; in builder mode the
    // missing parts were created above.
    if (need.length()>0 && !ContainerAccessorForBuilder.isBuilderMode())
      throw new RuntimeException
        ("ERROR making "+
         " "+getClass().getName()+need+" needed");

    inc.setRepeatState(true);
    dec.setRepeatState(true);
    // The bar repeats only when it is a Button; the knob and bar both report mouse events to this
    // scrollbar.
    if (bar instanceof Button)
      ((Button)bar).setRepeatState(true);
    knob.addMouseListener(this);
    bar.addMouseListener(this);
    
    setOrientation(orient);

    // The parts found above are stored only here; bar was stored earlier so arrangeLayout and the
    // hooks can see it.
    this.inc=inc;
    this.dec=dec;
    this.knob=knob;
    arrangeLayout();
  }
  
  /**
   * The entry named "bar" goes to the bottom layer, one toLower per position, so the buttons and
   * knob sit above it.
   */
  private void arrangeLayout()
  {
    ComponentEntry barContent=null;
    int pos=0;
    int cnt=getEntryCount();
    for (int i=0;i<cnt;++i)
    {
      Entry e=entryAt(i);
      
      if (e instanceof ComponentEntry)
      {
        Component c=(Component)e.obj;
        if ("bar".equals(e.getName()))
        {
          barContent=(ComponentEntry)e;
          pos=i;
        }
      }
    }
    for (int i=0;i<pos;++i)
      toLower(barContent);
    updateLayout();
  }

  protected void createComponents()
  {
    addActionListener(this);
  }
  
  protected Container createKnob(int ori)
  {
    return knob;
  }
  
  protected Container createBar(int ori)
  {
    return bar;
  }

  protected Container createInc(int ori)
  {
    return inc;
  }
  
  protected Container createDec(int ori)
  {
    return dec;
  }
  
  /**
   * Returns the bar's size across the scroll axis, truncated: the width when orient is 0 and the
   * height otherwise, so a bar 16.7 high gives 16.
   */
  public int getBarWidth()
  {
      if (orient==0)
          return (int)(((Container)bar).bnd.w);
      else
          return (int)(((Container)bar).bnd.h);
  }
  
  public int getButtonLength()
  {
    if (orient==0)
      return (int)((Container)inc).bnd.h;
    else
      return (int)((Container)inc).bnd.w;
  }
  public int getMinKnobLength()
  {
    return 24;
  }
}
