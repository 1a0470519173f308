/*
 * Caches one movie loaded from a URL resolved against the player's baseUrl, with a reference
 * count. requestLoad starts a single load, and releaseReference tears everything down when the
 * count reaches zero. Nodes live in 64 buckets chosen by index & 63 and chained through linked.
 * Named nodes are also kept in a Hashtable under lowercased names. monitor guards starting a load
 * and the teardown, while node lookup and insertion lock the cache itself.
 */
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class UrlCache extends IndexedCache {
	int refCount;
	URL url;
	blaze3d player;
	DataReader loader;
	Signal pool;
	Texture[] buckets;
	Hashtable namedNodes;
	
	String path;
	int state;
	int mode;
	
	boolean loadRequested;
	boolean closed;
	
	Rect handle2;
	Object monitor;
	
	Vector children;
	UrlCache parent;
	public Container ownerClip;
	
	UrlCache(blaze3d owner, String path) {
		this.buckets = new Texture[64];
		this.monitor = new Object();
		this.namedNodes = new Hashtable(10, 0.5F);
		this.children = new Vector(10, 10);
		this.player = owner;
		this.path = path;
		try {
			// If the path cannot form a URL, the exception is dropped and url stays null.
			this.url = new URL(this.player.baseUrl, this.path);
		} catch (Exception ignored) {
			;
		}
		this.loader = new DataReader(owner, this);
		this.pool = new Signal(false);
		this.movie = this;
		this.loadRequested = false;
		this.refCount = 0;
	}
	void requestLoad() {
		// Every call counts as a reference even when the load was already requested, so each call
		// needs a matching releaseReference.
		++this.refCount;
		if (this.loadRequested) {
			;
		} else {
			synchronized(this.monitor) {
				this.loader.load(this.url);
				this.loadRequested = true;
			}
		}
	}
	/**
	 * Teardown runs only when the count reaches exactly zero, so releases that push it below zero
	 * skip it.
	 */
	void releaseReference() {
		--this.refCount;
		if (this.refCount != 0) {
			return;
		}
		this.loader.cancelled = true;
		synchronized(this.monitor) {
			this.loadRequested = false;
			this.loader.cancelled = false;
			this.head = null;
			this.tail = null;
			this.frameActions = null;
			this.initActions = null;
			this.loadedCount = -1;
			this.ownerClip = null;

			for (int slot = 0; slot < 64; slot++) {
				Texture node = this.buckets[slot & 63];
				while (node != null) {
					// The successor is read before release so the walk can go on after each node
					// is released.
					Texture next = node.linked;
					node.release();
					node = next;
				}
				this.buckets[slot & 63] = null;
			}

			for (int i = 0; i < this.children.size(); i++) {
				((CallHandler)this.children.elementAt(i)).dispose();
			}

			this.children.removeAllElements();
			this.namedNodes.clear();
			this.player.removeCache(this);
			this.release();
			this.buckets = null;
			this.loader.close();
			this.loader = null;
			this.parent = null;
		}
	}
	void forceRelease() {
		// Setting the count to 1 makes the next release reach zero whatever references are still
		// held.
		this.refCount = 1;
		this.releaseReference();
	}
	synchronized Texture findNode(int index) {
		// nothing is found once the movie is released (releaseReference drops the buckets without this lock)
		Texture[] buckets = this.buckets;
		if (buckets == null) {
			return null;
		}
		// Several indices share a bucket, so the chain is matched by exact index. For example, 5,
		// 69 and 133 all land in bucket 5.
		Texture node = buckets[index & 63];
		while (node != null && node.index != index) {
			node = node.linked;
		}

		if (node == null) {
			return node;
		}

		// type 17 nodes stand for another node, found by its exported name once that movie has loaded
		if (node.type == 17) {
			NodeReference reference = (NodeReference)node;
			// The target is looked up once the source movie reports every slot loaded, and the
			// result is cached. Until then, or if the name is not found, null is returned and the
			// lookup is tried again on a later call.
			if (reference.target == null && reference.source.loadedCount == reference.source.slotCount) {
				reference.target = reference.source.findByName(reference.name);
			}
			node = reference.target;
		}

		return node;
	}
	synchronized Texture findByName(String name) {
		if (name == null) {
			return null;
		} else {
			// Keys are lowercased, so lookups ignore case.
			return (Texture)this.namedNodes.get(name.toLowerCase());
		}
	}
	void putByName(String name, Texture node) {
		this.namedNodes.put(name.toLowerCase(), node);
	}
	void copyInto(UrlCache target) {
		for (int slot = 0; slot < 64; slot++) {
			Texture node = this.buckets[slot & 63];
			while (node != null) {
				// The same node objects are shared with target. Names target already holds are
				// left alone.
				if (node.name != null && target.findByName(node.name) == null) {
					target.putByName(node.name, node);
				}
				node = node.linked;
			}
		}
	}
	synchronized void addNode(int index, Texture node) {
		if (node != null) {
			// New nodes go to the front of their bucket, so findNode finds a later node with the
			// same index first. A repeated name replaces the earlier node in the name table, and a
			// null node is ignored.
			node.linked = this.buckets[index & 63];
			this.buckets[index & 63] = node;
			node.index = index;
			node.movie = this;
			if (node.name != null) {
				this.putByName(node.name, node);
			}
		}
	}
}
