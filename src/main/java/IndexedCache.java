import java.util.Vector;

public class IndexedCache extends Texture {
	volatile int loadedCount;
	public int slotCount;
	Vector names;
	Vector nameIndices;
	ReflectiveFunction[] primaryChains;
	ReflectiveFunction[] secondaryChains;
	Bitmap tail;
	Bitmap head;
	
	IndexedCache() {
		this.loadedCount = 0;
		this.nameIndices = new Vector();
		this.names = new Vector();
		this.type = 6;
	}
	int estimateSize(DataReader reader) {
		this.index = reader.readUnsignedShort();
		this.allocateChains(reader.readUnsignedShort());
		reader.readDefinitions(this, new Bitmap[65536]);
		return this.index;
	}
	final void allocateChains(int count) {
		this.slotCount = count;
		this.primaryChains = new ReflectiveFunction[this.slotCount];
		this.secondaryChains = new ReflectiveFunction[this.slotCount];
	}
	/**
	 * Names are stored lower case, so lookups through indexOfName ignore case.
	 */
	final void addName(int index, String name) {
		name = name.toLowerCase();
		this.names.addElement(name);
		this.nameIndices.addElement(new Integer(index));
	}
	final int indexOfName(String name) {
		name = name.toLowerCase();
		int position = this.names.indexOf(name);
		if (position == -1) {
			return -1;
		} else {
			int index = (Integer)this.nameIndices.elementAt(position);
			return index;
		}
	}
	/**
	 * With the debug flag off the first function only fills the empty slot; otherwise it is
	 * appended to the end of the chain through the owner links.
	 */
	final void appendPrimary(int slot, ReflectiveFunction function) {
		if (this.primaryChains[slot] == null) {
			this.primaryChains[slot] = function;
			if (!ScriptObject.debugFlag) {
				return;
			}
		}
		ReflectiveFunction last = this.primaryChains[slot];
		while (last.owner != null) {
			last = last.owner;
		}

		last.owner = function;
	}
	final void appendSecondary(int slot, ReflectiveFunction function) {
		if (this.secondaryChains[slot] == null) {
			this.secondaryChains[slot] = function;
			if (!ScriptObject.debugFlag) {
				return;
			}
		}
		ReflectiveFunction last = this.secondaryChains[slot];
		while (last.owner != null) {
			last = last.owner;
		}

		last.owner = function;
	}
	void markAllLoaded() {
		this.loadedCount = this.slotCount;
	}
	/**
	 * Polls every 50 ms until all slots are loaded or the loaded count passes limit; a count of -1
	 * after release keeps waiting unless limit is below -1.
	 */
	void awaitLoaded(int limit) {
		while (this.loadedCount != this.slotCount && this.loadedCount <= limit) {
			try {
				Thread.sleep(50L);
			} catch (Exception ignored) {
				;
			}
		}
	}
	/**
	 * Each function is called on the container in chain order, then the whole slot is cleared.
	 */
	void removeFromChain(Container container, int slot) {
		ReflectiveFunction function = this.secondaryChains[slot];
		while (function != null) {
			ReflectiveFunction next = function.owner;
			function.applyDirect(container, null);
			function = next;
		}

		this.secondaryChains[slot] = null;
	}
	/**
	 * Keeps a doubly linked list; head is only set when the list was empty, except under the debug
	 * flag.
	 */
	void appendToList(Bitmap entry) {
		if (this.tail != null) {
			this.tail.next = entry;
			if (ScriptObject.debugFlag) {
				this.head = entry;
			}
		} else {
			this.head = entry;
		}

		entry.next = null;
		entry.parent = this.tail;
		this.tail = entry;
	}
}
