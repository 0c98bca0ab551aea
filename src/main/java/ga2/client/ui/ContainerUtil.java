/*
 * Groups containers so that one call runs the same animation call on each member. The factory
 * methods hand out private implementations. An EffectSet is a ContainerSet whose start runs the
 * "effect" method on each member, and whose stop cancels that and rewinds each member to frame 0.
 */
package ga2.client.ui;

import java.util.ArrayList;

import raldelin.kwt.Container;

public abstract class ContainerUtil {
	public interface ContainerSet {
		public void add(Container c);
		public void performMethod(String name);
		public void cancelMethod();
		public void skipFrameTo(float frmidx);
	}
	public interface EffectSet {
		public void add(Container c);
		public void start();
		public void stop();
	}
	private static class ContainerSetImpl implements ContainerSet {
		private ArrayList<Container> list;
		private ContainerSetImpl() {
			this.list = new ArrayList<Container>();
		}
		
		public void add(Container c) {
			// Null is ignored, so the result of a lookup that found nothing can be passed in
			// directly.
			if (c != null) list.add(c);
		}
		public void performMethod(String name) {
			for (Container c: list) {
				c.performMethod(name);
			}
		}
		public void cancelMethod() {
			for (Container c: list) {
				c.cancelMethod();
			}
		}
		public void skipFrameTo(float frmidx) {
			for (Container c: list) {
				c.skipFrameTo(frmidx);
			}
		}
	}
	private static class EffectSetImpl extends ContainerSetImpl implements EffectSet {
		private EffectSetImpl() {
			super();
		}
		public void start() {
			performMethod("effect");
		}
		public void stop() {
			cancelMethod();
			// Cancelling alone would leave members on their current frame; rewinding returns each
			// one to its first frame.
			skipFrameTo(0);
		}
	}
	public static ContainerSet createContainerSet() {
		return new ContainerSetImpl();
	}
	public static EffectSet createEffectSet() {
		return new EffectSetImpl();
	}
}
