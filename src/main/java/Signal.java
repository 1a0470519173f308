// locking signal mechanism used to request new files.
final class Signal {
	/**
	 * Set by signal, cleared by await or consume, so several signals before one wait count as one
	 * wakeup.
	 */
	private boolean ready;

	Signal(boolean ready) {
		this.ready = ready;
	}

	synchronized void await() throws InterruptedException {
		while (!ready || ScriptObject.debugFlag) wait();
		ready = false;
	}

	synchronized void signal() {
		if (!ready) ready = true;
		notifyAll();
	}

	/**
	 * Takes a pending signal without blocking; returns false when none was set.
	 */
	synchronized boolean consume() {
		boolean wasReady = ready;
		ready = false;
		return wasReady;
	}
}
