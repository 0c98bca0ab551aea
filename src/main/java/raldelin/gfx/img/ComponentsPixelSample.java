/*
 * Wraps another PixelSample chosen from a component count and an array's element type, and
 * forwards seek to it.
 */
package raldelin.gfx.img;

class ComponentsPixelSample extends PixelSample
{
	protected PixelSample sample;

	@SuppressWarnings("synthetic-access")
	ComponentsPixelSample(int count, Object data)
	{
		// An existing sample is reused; byte and short arrays get their matching reader, and
		// anything else is cast to int[], which throws for other array types. A count outside 1 to
		// 4 leaves sample null.
		if (data instanceof PixelSample)
			this.sample = (PixelSample) data;
		else if (data instanceof byte[])
		{
			switch (count)
			{
			case 1:
				this.sample = new Byte1PixelSample((byte[]) data);
				break;
			case 2:
				this.sample = new Bytes2PixelSample((byte[]) data);
				break;
			case 3:
				this.sample = new Bytes3PixelSample((byte[]) data);
				break;
			case 4:
				this.sample = new Bytes4PixelSample((byte[]) data);
				break;
			}
		}
		else if (data instanceof short[])
		{
			switch (count)
			{
			case 1:
				this.sample = new Short1PixelSample((short[]) data);
				break;
			case 2:
				this.sample = new Shorts2PixelSample((short[]) data);
				break;
			case 3:
				this.sample = new Shorts3PixelSample((short[]) data);
				break;
			case 4:
				this.sample = new Shorts4PixelSample((short[]) data);
				break;
			}
		}
		else
		{
			switch (count)
			{
			case 1:
				this.sample = new Int1PixelSample((int[]) data);
				break;
			case 2:
				this.sample = new Ints2PixelSample((int[]) data);
				break;
			case 3:
				this.sample = new Ints3PixelSample((int[]) data);
				break;
			case 4:
				this.sample = new Ints4PixelSample((int[]) data);
				break;
			}
		}

	}

	@SuppressWarnings("synthetic-access")
	ComponentsPixelSample(PixelSample source)
	{
		this.sample = source;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	final void seek(int pos)
	{
		// Positioning is delegated entirely to the wrapped sample.
		this.sample.seek(pos);
	}

}
