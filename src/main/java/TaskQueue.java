import java.util.Vector;

// a background thread that loads queued UrlCache entries one at a time.
public class TaskQueue extends Thread {

	// pending load requests
	private Vector queue = new Vector(2, 10);
	Signal wake = new Signal(false);

	// an infinite loop that processes queued requests
	public void run(){
		while(true){
			Object item;
			if (queue.isEmpty()){
				// In debug mode an empty queue falls through, and item is this Signal.
				item = wake;
				if (!ScriptObject.debugFlag) {
					// A signal that arrived before this point is consumed here, so no wait is
					// needed and the wakeup is not lost.
					if (!wake.consume()) {
						try {
							wake.await();
						} catch (InterruptedException e) {
							// check the queue again
						}
					}
					continue;
				}
			} else item = queue.firstElement();
			UrlCache cache = (UrlCache)item;
			cache.requestLoad();
			// The entry is removed only after loading, so enqueue ignores the same cache while it
			// is still being loaded.
			queue.removeElement(cache);
		}
	}

	// queue a load request unless it is already queued
	synchronized void enqueue(UrlCache cache){
		if (queue.indexOf(cache) == -1){
			queue.addElement(cache);
			wake.signal();
		}
	}
}
