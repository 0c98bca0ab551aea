/*
 * Builds a spin-box style number input from three named children: an "inc" button, a "dec" button
 * and a "value" text figure, which finishContainerData resolves once the container's contents are
 * loaded. The constructor registers the component as its own action listener, so clicks on either
 * button reach actionPerformed. That method reads the displayed number, steps it by one and writes
 * it back only if the result stays within min..max. The range is offered to the editor as a
 * parameter through a shared ParamDesc.
 */
package raldelin.kwt;

import raldelin.kwt.event.ActionEvent;

public class NumberInput extends Container{
	Button inc,dec;
	TextFigure value;
	/**
	 * Default range. setRange replaces it without touching the text already shown.
	 */
	private int min=1,max=99;
	static final int PARAM_RANGE=33;
	static ParamDesc rangeDesc=new ParamDesc("VALUE RANGE",PARAM_RANGE,ParamDesc.TYPE_INTARRAY,true,true,new Object[]{new String[]{"MIN","MAX"} , new int[]{ 0, 9999, 0 ,9999  } }  );
	public NumberInput(){
		addActionListener(this);
	}
	protected void finishContainerData() {
		Library lib=KWTManager.getLibrary();
		inc=(Button)findNamedComponent("inc",this);
		dec=(Button)findNamedComponent("dec",this);
		value=(TextFigure)findNamedFigure("value",this);
		// Collects the names of missing parts for the error messages below.
		String need="";
		if(inc==null){
			need+=" inc";
			if( ContainerAccessorForBuilder.isBuilderMode() ) {
				try{
					Library.UIClass ui=lib.getUI("BasicButton");
					inc=(Button)ui.createComponent();
					inc.setText("inc");
					Entry e=add(inc);
					e.setName("inc");
				}catch(Exception e){ e.printStackTrace();
					throw new RuntimeException( "ERROR making NumberInput. "+need+" inc" );
				}
			}
		}
		if(dec==null){
			need+=" dec";
			if( ContainerAccessorForBuilder.isBuilderMode() ) {
				try{
					Library.UIClass ui=lib.getUI("BasicButton");
					dec=(Button)ui.createComponent();
					dec.setText("dec");
					Entry e=add(dec);
					e.setName("dec");
				}catch(Exception e){ e.printStackTrace();
					throw new RuntimeException( "ERROR making NumberInput. "+need+" dec" );
				}
			}
		}
		// The value figure is created whenever it is missing, in any mode, before the builder-mode
		// check below.
		if(value==null){
			need+=" value";
			value=new TextFigure("99");
			value.setRect(0,0,30,14);
			Entry e=addFigure(value);
			e.setName("value");
		}
		// Outside builder mode any missing part aborts construction. In builder mode the gaps have
		// already been filled with defaults.
		if(need.length()>0){
			if( !ContainerAccessorForBuilder.isBuilderMode() )
				throw new RuntimeException( "ERROR making NumberInput. "+need+" needed" );
		}
		inc.setRepeatState(true);
		dec.setRepeatState(true);
	}
	public int getParamDescList(ParamDesc[] buf){
		int c=super.getParamDescList(buf);
		buf[c++]=rangeDesc;
		return c;
	}
	public void setParam(int id, Object o){
		switch(id){
		case PARAM_RANGE:
			setRange(((int[])o)[0],((int[])o)[1]);
			break;
		default:
			super.setParam(id,o);
		}
	}
	public Object getParam(int id){
		switch(id){
		case PARAM_RANGE:
			return new int[]{min,max};
		default:
			return super.getParam(id);
		}
	}
	public void setRange(int min,int max){
		this.min=min;
		this.max=max;
	}
	/**
	 * Reads only leading ASCII digits: "42" gives 42 and "7x" gives 7, while empty text or a
	 * leading sign gives 0.
	 */
	public int getValue(){
		String text=value.getText();
		int len=text.length();
		int v=0;
		for(int i=0;i<len;i++){
			char c=text.charAt(i);
			if(c>=0x30 && c<=0x39)
				v=v*10+(( (int)c)-0x30);
			else break;
		}
		return v;
	}
	public boolean setValue(int v){
		// Out-of-range values are rejected and leave the text unchanged, so at max an inc click
		// has no effect.
		if(v<min || v>max)return false;
		value.setText(String.valueOf(v));
		return true;
	}
	public void actionPerformed(ActionEvent e){
		if(e.getSource()==inc){
			setValue(getValue()+1);
		} else if(e.getSource()==dec){
			setValue(getValue()-1);
		}
		// The event is consumed for every source, not only the two buttons.
		e.consume();
		repaint();	
	}
}
