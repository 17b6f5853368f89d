package us.ba3.me;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import us.ba3.me.virtualmaps.TileProviderRequest;

/**
 * Stand-in for the mapping engine's map view, a native renderer that is not rebuilt here. It has
 * only the members that the tile library calls.
 */
public class MapView
{
	/** Requests that the map no longer needs. */
	public final Set<TileProviderRequest> dropped = ConcurrentHashMap.newKeySet();
	/** Finished requests, in the order they came back. */
	public final BlockingQueue<TileProviderRequest> loaded = new LinkedBlockingQueue<TileProviderRequest>();

	public boolean tileIsNeeded(TileProviderRequest tileProviderRequest)
	{
		return !dropped.contains(tileProviderRequest);
	}

	public void tileLoadComplete(TileProviderRequest tileProviderRequest)
	{
		loaded.add(tileProviderRequest);
	}
}
