package velrifen.client.helpers;

/**
 * A screen that follows the progress of a server task.
 */
public interface IProgressListener {
	void updateProgress(long current, long max);
	
	void onCompleted();
}
