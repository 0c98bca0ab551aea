// Stand-in for a sound card, which this machine does not have: a Java Sound mixer whose output
// lines (SourceDataLine, Clip) take the samples and play nothing, at the pace a card would, so
// the players that fill a line while it has room (KSGMixer.JS: the KSG tracker, KSGTrack, the
// drum machine) run in real time. Java Sound finds it through
// META-INF/services/javax.sound.sampled.spi.MixerProvider and uses it where no card answers.
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentSoundCard extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Silent sound card", "ga2", "plays nothing", "1") {};
	static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
		16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
	static final Line.Info[] LINES = {
		new DataLine.Info(SourceDataLine.class, ANY),
		new DataLine.Info(Clip.class, ANY)
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if(info != null && info != INFO) throw new IllegalArgumentException(String.valueOf(info));
		return (Mixer)Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { Mixer.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) throws Throwable {
				String n = m.getName();
				if(n.equals("getMixerInfo")) return INFO;
				if(n.equals("getSourceLineInfo")) return a == null ? LINES.clone() : supported((Line.Info)a[0]);
				if(n.equals("getTargetLineInfo")) return new Line.Info[0];
				if(n.equals("isLineSupported")) return supported((Line.Info)a[0]).length > 0;
				if(n.equals("getLine")) {
					if(supported((Line.Info)a[0]).length == 0) throw new IllegalArgumentException(String.valueOf(a[0]));
					return line();
				}
				if(n.equals("getMaxLines")) return AudioSystem.NOT_SPECIFIED;
				return other(p, m, a);
			}
		});
	}

	static Line.Info[] supported(Line.Info info) {
		for(int i = 0; i < LINES.length; i++)
			if(info.getLineClass().isAssignableFrom(LINES[i].getLineClass())) return new Line.Info[] { LINES[i] };
		return new Line.Info[0];
	}

	/** a line that counts the frames a card would have played since it started */
	static Line line() {
		return (Line)Proxy.newProxyInstance(Line.class.getClassLoader(), new Class[] { SourceDataLine.class, Clip.class }, new InvocationHandler() {
			AudioFormat format;
			int buffer, frames;
			long written, played, since = -1;

			synchronized long play() {
				if(since >= 0) {
					long now = System.nanoTime();
					long f = (long)((now-since)/1e9*format.getFrameRate());
					played = Math.min(written, played+f);
					since += (long)(f/format.getFrameRate()*1e9);
				}
				return played;
			}

			public Object invoke(Object p, Method m, Object[] a) throws Throwable {
				String n = m.getName();
				if(n.equals("open")) {
					format = a != null && a.length > 0 && a[0] instanceof AudioFormat ? (AudioFormat)a[0]
						: new AudioFormat(44100, 16, 2, true, false);
					int fs = format.getFrameSize();
					buffer = a != null && a.length == 2 ? (Integer)a[1] : (int)format.getFrameRate()*fs/2;
					if(a != null && a.length == 4) {
						// a clip holds its samples; it plays them once started
						frames = (Integer)a[3]/fs;
						buffer = (Integer)a[3];
						written = frames;
					}
					return null;
				}
				if(n.equals("start")) { synchronized(this) { if(since < 0) since = System.nanoTime(); } return null; }
				if(n.equals("stop")) { play(); synchronized(this) { since = -1; } return null; }
				if(n.equals("isRunning") || n.equals("isActive")) return since >= 0;
				if(n.equals("isOpen")) return format != null;
				if(n.equals("getFormat")) return format;
				if(n.equals("getBufferSize")) return buffer;
				if(n.equals("available")) return (int)(buffer-(written-play())*format.getFrameSize());
				if(n.equals("write")) {
					// blocks while the buffer is full, as a card's line does; a stopped line takes what fits
					int len = (Integer)a[2], fs = format.getFrameSize(), done = 0;
					while(done < len) {
						int room = (int)Math.min(len-done, buffer-(written-play())*fs)/fs*fs;
						if(room > 0) {
							synchronized(this) { written += room/fs; }
							done += room;
						} else if(since < 0) {
							break;
						} else {
							Thread.sleep(2);
						}
					}
					return done;
				}
				if(n.equals("drain")) { while(since >= 0 && play() < written) Thread.sleep(2); return null; }
				if(n.equals("flush")) { synchronized(this) { written = played; } return null; }
				if(n.equals("getFramePosition")) return (int)play();
				if(n.equals("getLongFramePosition")) return play();
				if(n.equals("getMicrosecondPosition")) return (long)(play()*1e6/format.getFrameRate());
				if(n.equals("getFrameLength")) return frames;
				if(n.equals("getLineInfo")) return LINES[p instanceof Clip && frames > 0 ? 1 : 0];
				if(n.equals("close")) { format = null; since = -1; return null; }
				return other(p, m, a);
			}
		});
	}

	/** Object's methods, and the plainest answer for the controls and listeners nothing here uses */
	static Object other(Object p, Method m, Object[] a) {
		String n = m.getName();
		if(n.equals("equals")) return p == a[0];
		if(n.equals("hashCode")) return System.identityHashCode(p);
		if(n.equals("toString")) return INFO.getName();
		if(n.equals("getControls")) return new javax.sound.sampled.Control[0];
		if(n.equals("isControlSupported")) return false;
		if(n.equals("getLevel")) return (float)AudioSystem.NOT_SPECIFIED;
		Class<?> r = m.getReturnType();
		if(r == boolean.class) return false;
		if(r == int.class) return 0;
		if(r == long.class) return 0L;
		if(r == float.class) return 0f;
		if(r.isArray()) return java.lang.reflect.Array.newInstance(r.getComponentType(), 0);
		if(n.equals("getControl")) throw new IllegalArgumentException(String.valueOf(a[0]));
		return null;
	}
}
