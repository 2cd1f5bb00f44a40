package de.quavitec.fmg.mucapp.provider;

public interface OnFlightLoadingListener {

	/**
	 * Called before loading of a bunch of new flights begins. Allows
	 * the implementation of the interface to show up loading animations
	 * while waiting for done callback.
	 */
	public void onStartFlightLoading();
	
	/**
	 * Called after loading of a bunch of new flights has finished. This
	 * method is always called independently if exceptions occurred or not.
	 * In every case this method is called to allow the implementation of
	 * the interface to get informed about progress end.
	 */
	public void onFlightLoadingFinished();
	
}
