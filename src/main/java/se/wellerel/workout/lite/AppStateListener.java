package se.wellerel.workout.lite;

/**
 * Package-private, so only classes in se.wellerel.workout.lite can implement it.
 */
interface AppStateListener {
	/**
	 * Receives the current adsInit flag as a plain boolean.
	 */
	public void adsInitUpdated(boolean adsInit);
	}
