/*
 * Drives real downloads by hand: two downloader workers share one factory, and every z/x/y in the
 * tiles property is queued. The run then waits for as many completions as there were requests, and
 * prints each tile's coordinates, response type and cached file name. It needs the url property,
 * and subdomains defaults to empty.
 */
package us.ba3.me.virtualmaps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.ba3.me.MapView;

/**
 * Example: plays the map's part against a tile server. Run it as
 * mvn -q test -Dtest=TileExample -Durl=TEMPLATE -Dsubdomains=LIST -Dtiles=z/x/y,z/x/y,...
 */
@RunWith(RobolectricTestRunner.class)
public class TileExample
{
	@Test
	public void run() throws Exception
	{
		MapView mapView = new MapView();
		TileFactory factory = new TileFactory(mapView);
		for (int i = 0; i < 2; i++)
			factory.addWorker(new TileDownloader(new File("target"), "tile-cache", System.getProperty("url"), System.getProperty("subdomains", ""), true, false));

		List<TileProviderRequest> requests = new ArrayList<TileProviderRequest>();
		for (String zxy : System.getProperty("tiles").split(","))
		{
			// For example, "3/4/2" splits into z 3, x 4 and y 2.
			String[] parts = zxy.split("/");
			TileProviderRequest request = TileLibraryTest.request(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			requests.add(request);
			factory.requestTile(request);
		}

		for (int i = 0; i < requests.size(); i++)
		{
			// Each poll waits up to 30 seconds on its own, and it counts arrivals rather than
			// checking which request came back.
			if (mapView.loaded.poll(30, TimeUnit.SECONDS) == null)
				throw new AssertionError("A tile did not come back in 30 seconds");
		}
		for (TileProviderRequest request : requests)
		{
			SphericalMercatorRasterTile tile = request.sphericalMercatorRasterTiles[0];
			System.out.println(tile.slippyZ + "/" + tile.slippyX + "/" + tile.slippyY + " " + request.responseType + " " + tile.fileName);
		}
	}
}
