/*
 * Handle for one playing instance. The context and reference are fixed at construction, and every
 * operation forwards itself to the owning SoundContext, which interprets getReference(). Release
 * is done in finalize through context.disposeSound, when the handle is collected, not at stop().
 */
package raldelin.app;

/**
 *  再生インスタンス。
 */
public class Sound
{
	private SoundContext context;
	private long ref;
	
	public Sound(SoundContext ctx, long ref)
	{ context = ctx; this.ref = ref; }
	
	public SoundContext getSoundContext() { return context; }
	public final long getReference(){ return ref; }
	
	//操作はすべてContextへ委譲する。
	public boolean play(boolean loop)
	{ return context.play(this, loop); }
	public void stop()
	{ context.stop(this); }
	public boolean playing()
	{ return context.playing(this); }
	
	public boolean setParamf(int pid, float v)
	{ return context.setParamf(this, pid, v); }
	public boolean setParamv(int pid, Object v)
	{ return context.setParamv(this, pid, v); }
	public float getParamf(int pid, float default_v)
	{ return context.getParamf(this, pid, default_v); }
	public Object getParamv(int pid, Object default_v)
	{ return context.getParamv(this, pid, default_v); }

	protected void finalize()
	{ context.disposeSound(this); }
}
