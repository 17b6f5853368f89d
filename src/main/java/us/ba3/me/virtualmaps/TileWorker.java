/*
 * Runs doWork for a request on a new thread, then hands the request back through the factory, so
 * the factory must be set first.
 */
package us.ba3.me.virtualmaps;

/**
 * Works on one request at a time, on a thread of its own, and hands it back to its factory.
 */
public abstract class TileWorker
{
	protected TileFactory factory;
	/**
	 * It is volatile so that a reader on another thread sees the change made by the worker thread.
	 */
	private volatile boolean busy;

	public void setFactory(TileFactory factory)
	{
		this.factory = factory;
	}

	public boolean isBusy()
	{
		return busy;
	}

	/**
	 * The worker is busy from this call until doWork returns; then the factory gets the request.
	 */
	public void startTile(final TileProviderRequest tileProviderRequest)
	{
		busy = true;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doWork(tileProviderRequest);
				// The flag is cleared first, so the worker already reads as free while finishTile
				// runs.
				busy = false;
				factory.finishTile(tileProviderRequest);
			}
		}).start();
	}

	public abstract void doWork(TileProviderRequest tileProviderRequest);
}
