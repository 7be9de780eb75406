package com.dormelio.groupware.transfer;

/**
 * The party a loader asks before and while it reads its source into its stream cache.
 */
public interface LoaderListener
{
	/**
	 * The source is open and its cache made; false ends the load.
	 */
	public boolean startingLoad(AbstractLoader loader);

	/**
	 * Called before the data is read; false ends the load.
	 */
	public boolean mayTransmit(AbstractLoader loader);

	/**
	 * Called as a source of unknown length is spooled; false ends the load.
	 */
	public boolean quotaCheck(AbstractLoader loader);
}
