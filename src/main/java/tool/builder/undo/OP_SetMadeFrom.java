/*
 * Keeps its own copy of a creator info, and execute gives the component a fresh copy, so the two
 * never share the object. With a null info, execute does nothing.
 */
package tool.builder.undo;

import raldelin.kwt.Component;

public class OP_SetMadeFrom implements Operation  {
	Component c;
	Component.CreatorInfo info;

	public OP_SetMadeFrom(Component c, Component.CreatorInfo info){
		this.c = c;
		if( info != null ){
			this.info = new Component.CreatorInfo(
					info.getMadeFrom(),
					info.getSymbol(),
					info.getClassName(),
					info.getLibrary());
		}else{
			this.info = null;
		}
	}

	public void execute(){
		if( info != null ){
			c.setCreatorInfo(new Component.CreatorInfo(
					info.getMadeFrom(),
					info.getSymbol(),
					info.getClassName(),
					info.getLibrary()) );
		}
	}
}
