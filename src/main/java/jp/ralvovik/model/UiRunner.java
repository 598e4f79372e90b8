package jp.ralvovik.model;

/**
 * Posts work to the UI thread.
 */
public interface UiRunner {
	/**
	 * Runs the given action on the UI thread.
	 */
	void runOnUI(Runnable action);
}
