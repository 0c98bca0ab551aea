package ga2.data;

/**
 * Chooses items out of a UserItems list.
 */
public abstract class ItemFilter
{
	public static final ItemFilter Privately = new ItemFilter() {
		public boolean accept(UserItems.Item i) {
			throw new UnsupportedOperationException("not written yet");
		}
	};

	public abstract boolean accept(UserItems.Item i);

	public ItemFilter not() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class Kind
			extends ItemFilter
	{
		public Kind(int kind) {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean accept(UserItems.Item i) {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class And
			extends ItemFilter
	{
		public And(ItemFilter a, ItemFilter b) {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean accept(UserItems.Item i) {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class Not
			extends ItemFilter
	{
		public Not(ItemFilter f) {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean accept(UserItems.Item i) {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class Equipable
			extends ItemFilter
	{
		public Equipable(UserInfo ui, UserItems items) {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean accept(UserItems.Item i) {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class SlotEquipable
			extends ItemFilter
	{
		public SlotEquipable(int style) {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean accept(UserItems.Item i) {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
