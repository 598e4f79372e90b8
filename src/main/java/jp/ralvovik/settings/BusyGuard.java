/*
 * Reports busy while locked is set, or for one second after touch() last stored the time.
 */
package jp.ralvovik.settings;

public final class BusyGuard {

	public long lastActionMillis = 0;
	public boolean locked = false;

	public final boolean isBusy() {
		if (locked) {
			return true;
		}
		return System.currentTimeMillis() - lastActionMillis < 1000;
	}

	public final void touch() {
		lastActionMillis = System.currentTimeMillis();
	}

}
