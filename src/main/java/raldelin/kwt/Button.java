/*
 * Abstract push button that adds an icon figure and optional auto-repeat to AbstractButton. With
 * repeat off, one action event is posted on release if the pointer is still over the button. With
 * repeat on, one event is posted on press, and needsRepaint posts more each time it finds the
 * clock past the deadline, first firstwait and then every repeatwait time units later. The icon is
 * painted under the inherited painting, and its image, blend, colour and icon-text gap are reached
 * through the numbered parameter interface.
 */
package raldelin.kwt;

import raldelin.kwt.event.MouseEvent;

public abstract class Button extends AbstractButton
{
	public static final int DEFAULT_FIRST_WAIT=450;
	public static final int DEFAULT_REPEAT_WAIT=50;

	public static final int PARAM_ICON_IMGNAME=51;
	public static final int PARAM_ICON_BLEND=52;
	public static final int PARAM_ICON_COLOR=53;
	public static final int PARAM_ICON_TEXT_GAP=54;

	static final ParamDesc blenddesc=new ParamDesc("ICON BLEND",PARAM_ICON_BLEND,21,true,true);
	static final ParamDesc colordesc=new ParamDesc("ICON COLOR",PARAM_ICON_COLOR,9,true,true);
	static final ParamDesc imgnamedesc=new ParamDesc("ICON IMAGE",PARAM_ICON_IMGNAME,2,true,true);
	static final ParamDesc icontextgapdesc=new ParamDesc("ICON TEXT GAP",PARAM_ICON_TEXT_GAP,4,true,true);

	private boolean dorepeat=false;
    protected final ImageFigure icon;
    
    private int firstwait=DEFAULT_FIRST_WAIT;
    private int repeatwait=DEFAULT_REPEAT_WAIT;
	/**
	 * Clock time after which the next repeated action may fire; release sets it to Long.MAX_VALUE
	 * so polling stops firing.
	 */
	private long repeattime;

	public Button()
	{
		this("");
	}

	public Button(String label)
	{
		super(label);
		this.icon=new ImageFigure();

	}

	public void setRepeatState(boolean b)
	{
		dorepeat=b;
	}

	public boolean getRepeatState()
	{
		return dorepeat;
	}

	public boolean needsRepaint(Component[] buf,int[] bc)
	{
		long t=getClock().getTime();
		// while held down, fire repeated action events after the initial wait
		if(dorepeat && isPressed() && isRollover() && t>repeattime)
		{

			// Repeats are posted only while a manager is attached. With the defaults, a press at
			// t=1000 fires at once, the first repeat comes once t passes 1450, then 1500, 1550 and
			// so on while the button is held and hovered.
			if(getKWTManager()!=null)
			{
				repeattime=t+repeatwait;
				postActionEvent(getActionCommand(),modifiers);
			}

		}
		return super.needsRepaint(buf,bc);
		
	}
	/**
	 * Modifiers saved at press so that repeated events carry the same keys as the first one.
	 */
	private int modifiers;
	protected boolean processMouseEvent(MouseEvent e)
	{
		switch(e.getID())
		{
			case 501: // pressed
				if(dorepeat)
				{
					modifiers=e.getModifiers();
					repeattime=getClock().getTime()+firstwait;
					postActionEvent(getActionCommand(),modifiers);
				}
				e.consume();
				break;
			case 502: // released
				if(isRollover()==true)
				{
					// In repeat mode the action already fired on press, so release only stops the
					// repeating.
					if(!dorepeat) postActionEvent(getActionCommand(),e.getModifiers());
				}
				repeattime=Long.MAX_VALUE;
				e.consume();
				break;

		}
		return super.processMouseEvent(e);	
	}

    public void paint(KWTGraphics g)
	{
		icon.paint(g);
		super.paint(g);
	}


    /**
     * Appends the four icon descriptors after the superclass's entries and returns the new count;
     * buf must have room for all of them.
     */
    public int getParamDescList(ParamDesc[] buf)
    {
        int c=super.getParamDescList(buf);
        buf[c++]=imgnamedesc;
		buf[c++]=blenddesc;
		buf[c++]=colordesc;
		buf[c++]=icontextgapdesc;
		return c;
    }
	
	public Object getParam(int id)
	{
		switch(id)
		{
			case PARAM_ICON_IMGNAME:return icon.getImageName();
			// Numeric parameters travel as one-element int arrays, the same shape setParam
			// unpacks.
			case PARAM_ICON_BLEND:return new int[]{icon.getBlend()};
			case PARAM_ICON_COLOR:return icon.getColor();
			case PARAM_ICON_TEXT_GAP:return new int[]{getIconTextGap()};
			default:return super.getParam(id);
		}
	}	

	public void setParam(int id,Object o)
	{
		switch(id)
		{
			case PARAM_ICON_IMGNAME:
				icon.setImageName((String)o);
				// The image name and the gap change the space the button needs, so layout is
				// redone; blend and colour only affect drawing.
				updateLayout();
			break;
			case PARAM_ICON_BLEND:icon.setBlend(((int[])o)[0]);break;
			case PARAM_ICON_COLOR:icon.setColor((KWTColor)o);break;
			case PARAM_ICON_TEXT_GAP:
				setIconTextGap(((int[])o)[0]);
				updateLayout();
				break;
			default:super.setParam(id,o);break;
		}
	}	

	public boolean isControllerTarget()
	{
		if(isEnabled() && isVisible()) return true;
		else return false;
	}

}
