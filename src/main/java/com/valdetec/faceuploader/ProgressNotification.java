package com.valdetec.faceuploader;

public interface ProgressNotification
{

	/**
	 * Your logic for starting the progress notification
	 * 
	 */
	public void start();

	/**
	 * When you want to finish, you pass False if you want FAILURE
	 * 
	 * @param success
	 */
	public void finish(boolean success);

	/**
	 * Typically progress notifications are completion, not request time
	 * 
	 * @param totalPixels
	 */
	public void setPercentComplete(int totalPixels);

	/**
	 * For notifying the user of something that is going on, but not necessarily
	 * with completion stats
	 * 
	 * @param somethingDesc
	 */
	public void setMessage(String somethingDesc);

}
