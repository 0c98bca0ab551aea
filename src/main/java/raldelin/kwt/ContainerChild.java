/*
 * Base for anything placed in a Container. It holds the Entry that links it to its owner, a
 * visibility flag and a layer key. It also provides the numbered parameter interface:
 * getParamDescList fills the start of the buffer and returns the count so subclasses can append
 * after it. getParam and setParam answer null or do nothing for unknown ids.
 */
package raldelin.kwt;

public abstract class ContainerChild implements Updatable
{
	public static final int PARAM_VISIBLE = 1;
	public static final int PARAM_DOCUMENT = 5;

	protected static ParamDesc[] paramdescs =
	{
		new ParamDesc("VISIBLE",PARAM_VISIBLE,3,false,true)
	};

    public Container.Entry getEntry() 
	{
		return myentry;
	}

    void setEntry(Container.Entry entry) 
	{
        this.myentry=entry;
    }

	public Container getParent() 
	{
		Container.Entry e = myentry;
		// A child with no entry has no parent.
		return e != null ? e.getOwner() : null;
	}

	public boolean isVisible() 
	{
		return visible;
	}

	public void setVisible(boolean b) 
	{
		this.visible = b;
	}

	public int getParamDescList(ParamDesc[] buf)
	{
		int c;
		for (c = 0 ; c < paramdescs.length; c++)buf[c]=paramdescs[c];
		return c;
	}

	public Object getParam(int id)
	{
		switch(id)
		{
			case PARAM_VISIBLE: return new boolean[]{isVisible()};
			case PARAM_DOCUMENT: return getDocumentData();
			default: return null;
		}
	}

	public void setParam(int id,Object o)
	{
		// Null values are ignored for every id, so no parameter can be cleared through this
		// method.
		if(o!=null) switch(id)
		{
			case PARAM_VISIBLE:this.setVisible(((boolean[])o)[0]);break;
			case PARAM_DOCUMENT: setDocumentData(o);break;
			default:break;
		}
	}
	public Object getDocumentData()
	{
		return null;
	}
	public void setDocumentData(Object o)
	{
	}

	public static boolean  isAcceptableObject(Object object)
	{
		return true;
	}

	public void setLayerKey(int key)
	{
		layerkey=key;
	}

	public int getLayerKey()
	{
		return layerkey;
	}

	Container.Entry myentry;
	int layerkey;
	
	boolean visible=true;
	
}
