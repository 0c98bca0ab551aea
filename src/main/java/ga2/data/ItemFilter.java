package ga2.data;

/**
 * Chooses items out of a UserItems list.
 */
public abstract class ItemFilter {
	/**
	 * Unreleased items.
	 */
	public static final ItemFilter Privately = new ItemFilter() {
		public boolean accept(UserItems.Item i) {
			AmpedItem ai = i.getAmpedItem();
			return ai != null && ai.isPrivately();
		}
	};

	public abstract boolean accept(UserItems.Item i);

	public ItemFilter not() {
		return new Not(this);
	}

	public static class Kind extends ItemFilter {
		int kind;
		public Kind(int kind) {
			this.kind = kind;
		}
		public boolean accept(UserItems.Item i) {
			return i.kind == kind;
		}
	}

	public static class And extends ItemFilter {
		ItemFilter a, b;
		public And(ItemFilter a, ItemFilter b) {
			this.a = a;
			this.b = b;
		}
		public boolean accept(UserItems.Item i) {
			return a.accept(i) && b.accept(i);
		}
	}

	public static class Not extends ItemFilter {
		ItemFilter f;
		public Not(ItemFilter f) {
			this.f = f;
		}
		public boolean accept(UserItems.Item i) {
			return !f.accept(i);
		}
	}

	/**
	 * Parts the user's style can wear and whose time has not run out.
	 */
	public static class Equipable extends ItemFilter {
		UserInfo ui;
		UserItems items;
		public Equipable(UserInfo ui, UserItems items) {
			this.ui = ui;
			this.items = items;
		}
		public boolean accept(UserItems.Item i) {
			return StyleData.isWearable(ui.style, i.kind, i.id) && !items.isExpired(i);
		}
	}

	/**
	 * Parts that go into a slot of the style.
	 */
	public static class SlotEquipable extends ItemFilter {
		int style;
		public SlotEquipable(int style) {
			this.style = style;
		}
		public boolean accept(UserItems.Item i) {
			AmpedItem ai = i.getAmpedItem();
			return ai instanceof StyleData.SlotItem && ((StyleData.SlotItem)ai).isSlotEquipable(style);
		}
	}
}
