/*
 * Keeps per-slot chains of frame and init actions, a case-insensitive table from names to indices,
 * and a doubly linked list of Bitmap entries. readDefinition reads an index and a slot count,
 * sizes both action arrays to that count, then passes itself to the reader for the rest of the
 * definition. loadedCount is volatile so that awaitLoaded can poll it from one thread while
 * another thread changes it.
 */
import java.util.Vector;

public class IndexedCache extends Texture {
	volatile int loadedCount;
	public int slotCount;
	Vector names;
	Vector nameIndices;
	ReflectiveFunction[] frameActions;
	ReflectiveFunction[] initActions;
	Bitmap tail;
	Bitmap head;
	
	IndexedCache() {
		this.loadedCount = 0;
		this.nameIndices = new Vector();
		this.names = new Vector();
		this.type = 6;
	}
	int readDefinition(DataReader reader) {
		// The index is read first and returned. The slot count read next sizes the action arrays
		// before the reader continues.
		this.index = reader.readUnsignedShort();
		this.allocateChains(reader.readUnsignedShort());
		reader.readDefinitions(this, new Bitmap[65536]);
		return this.index;
	}
	final void allocateChains(int count) {
		this.slotCount = count;
		this.frameActions = new ReflectiveFunction[this.slotCount];
		this.initActions = new ReflectiveFunction[this.slotCount];
	}
	final void addName(int index, String name) {
		// Names and indices sit at the same position in two parallel vectors. A duplicate name is
		// appended again, and indexOfName returns the one added first.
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
			return (Integer)this.nameIndices.elementAt(position);
		}
	}
	/**
	 * With the debug flag off the first function only fills the empty slot; otherwise it is
	 * appended to the end of the chain through the nextAction links.
	 */
	final void appendFrameAction(int slot, ReflectiveFunction function) {
		if (this.frameActions[slot] == null) {
			this.frameActions[slot] = function;
			if (!ScriptObject.debugFlag) {
				return;
			}
		}
		// Walking to the last link keeps functions in the order they were added.
		ReflectiveFunction last = this.frameActions[slot];
		while (last.nextAction != null) {
			last = last.nextAction;
		}

		last.nextAction = function;
	}
	final void appendInitAction(int slot, ReflectiveFunction function) {
		if (this.initActions[slot] == null) {
			this.initActions[slot] = function;
			if (!ScriptObject.debugFlag) {
				return;
			}
		}
		ReflectiveFunction last = this.initActions[slot];
		while (last.nextAction != null) {
			last = last.nextAction;
		}

		last.nextAction = function;
	}
	void markAllLoaded() {
		this.loadedCount = this.slotCount;
	}
	/**
	 * Polls every 50 ms until every slot is loaded or loadedCount passes limit. With limit 3, it
	 * returns once loadedCount reaches 4, and it returns at once if the count is already above the
	 * limit.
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
	void runInitActions(Container container, int slot) {
		ReflectiveFunction function = this.initActions[slot];
		while (function != null) {
			// The successor is taken before each function runs. Clearing the slot afterwards means
			// the chain runs only once.
			ReflectiveFunction next = function.nextAction;
			function.applyDirect(container, null);
			function = next;
		}

		this.initActions[slot] = null;
	}
	void appendToList(Bitmap entry) {
		if (this.tail != null) {
			this.tail.next = entry;
			if (ScriptObject.debugFlag) {
				this.head = entry;
			}
		} else {
			this.head = entry;
		}

		// Clearing next makes the entry the list's end even if it still held a link. head changes
		// only when the list was empty.
		entry.next = null;
		entry.previous = this.tail;
		this.tail = entry;
	}
}
