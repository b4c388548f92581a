/*
 * Callbacks from a ConnectionThread: the body with its valid byte count, progress, and errors.
 */
package app.forum;

public interface ConnectionListener {
	public void receiveData(byte[] result, int length);
	public void onProgress(int progress);
	public void onSize(int size);
	public void onError(int errorId, String errorMessage);
}
