/*
 * Queues tile requests and hands them to registered TileWorkers. requestTile drops requests the
 * map view no longer needs, appends the new one and starts idle workers. finishTile reports a
 * result back to the map view and then refills the workers. Requests are served newest first.
 */
package us.ba3.me.virtualmaps;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import us.ba3.me.MapView;

public class TileFactory implements BackgroundTileProvider
{
	private static String TAG = "TileFactory";

	protected MapView mapView;
		
	/**
	 * Every method that reads or changes this list is synchronized on the factory.
	 */
	volatile List<TileProviderRequest> tileRequests = new ArrayList<TileProviderRequest>();

	List<TileWorker> workers = new ArrayList<TileWorker>();

	public TileFactory(MapView mapView)
	{
		this.mapView = mapView;
	}

	public synchronized void deleteStaleRequests()
	{
		int count = 0;
		Iterator<TileProviderRequest> it = tileRequests.iterator();
		while (it.hasNext())
		{
			TileProviderRequest tpr = it.next();
			if (!mapView.tileIsNeeded(tpr))
			{
				it.remove();
				count++;
			}
			
		}
		if (count > 0)
			Log.w(TAG, "Deleted " + count + " stale requests.");

	}

	protected synchronized TileProviderRequest getNextRequest()
	{
		if (tileRequests.size() == 0)
			return null;

		try
		{
			// grab from end
			return tileRequests.remove(tileRequests.size() - 1);
		}
		catch (Exception e)
		{
			Log.w(TAG, "Exception occurred trying get next request on list!!!!!!!!!!!!!");
			return null;
		}
	}

	private synchronized void queueWork()
	{
		if (this.workers.size() == 0)
		{
			Log.w(TAG, "There are no TileWorkers");
		}

		if (tileRequests.size() == 0)
			return;

		Iterator<TileWorker> it = workers.iterator();
		while (it.hasNext())
		{
			TileWorker worker = it.next();

			// Each idle worker gets at most one request per pass. Busy workers are skipped and
			// receive more work when finishTile calls queueWork again.
			if (!worker.isBusy())
			{
				TileProviderRequest nextRequest = getNextRequest();
				if (nextRequest == null)
					return;

				worker.startTile(nextRequest);
			}
		}
	}

	@Override
	public synchronized void requestTile(TileProviderRequest tileProviderRequest)
	{
		this.deleteStaleRequests();		
		this.tileRequests.add(tileProviderRequest);
		queueWork();
	}

	public void addWorker(TileWorker worker)
	{
		worker.setFactory(this);
		this.workers.add(worker);
	}

	public void finishTile(TileProviderRequest tileProviderRequest)
	{
		mapView.tileLoadComplete(tileProviderRequest);
		queueWork();		
	}
}
