/*
 * Tests the tile library against a local HTTP server. The server sends a small solid-colour PNG
 * for three tile paths, non-image bytes for a fourth and 404 for any other path, and it logs the
 * host and path of each hit. Each test gets a new server and a fresh temporary cache folder.
 */
package us.ba3.me.virtualmaps;

import static org.junit.Assert.*;
import static us.ba3.me.virtualmaps.TileProviderResponse.*;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.ba3.me.MapView;

@RunWith(RobolectricTestRunner.class)
public class TileLibraryTest
{
	/**
	 * An opaque colour (alpha 0xFF) painted over the whole served image; the memory test reads it
	 * back from one pixel.
	 */
	static final int COLOR = 0xFF336699;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;
	byte[] png;
	final Map<String, byte[]> served = new HashMap<String, byte[]>();
	/**
	 * The list is synchronized because the server's handler thread appends to it while the test
	 * thread reads it.
	 */
	final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startServer() throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(COLOR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		png = out.toByteArray();
		for (String tile : new String[] { "/0/0/0.png", "/1/0/0.png", "/1/1/0.png" })
			served.put(tile, png);
		served.put("/1/0/1.png", "not an image".getBytes());

		// Port 0 makes the system pick a free port, and port() reads it back for the URLs and the
		// Host header.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange exchange) ->
		{
			String path = exchange.getRequestURI().getPath();
			// The Host header includes ":port", and stripping it gives entries such as
			// "localhost/1/1/0.png", which show the subdomain used.
			hits.add(exchange.getRequestHeaders().getFirst("Host").replace(":" + port(), "") + path);
			byte[] body = served.get(path);
			// A length of -1 sends no body, as for the 404 on any unlisted path.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	int port()
	{
		return server.getAddress().getPort();
	}

	TileDownloader downloader(boolean enableAlpha)
	{
		// {s} takes one of the two host names, and both of them reach the local server.
		return new TileDownloader(tmp.getRoot(), "cache", "http://{s}:" + port() + "/{z}/{x}/{y}.png", "localhost,127.0.0.1", true, enableAlpha);
	}

	static TileProviderRequest request(int z, int x, int y)
	{
		SphericalMercatorRasterTile tile = new SphericalMercatorRasterTile();
		tile.slippyZ = z;
		tile.slippyX = x;
		tile.slippyY = y;
		TileProviderRequest request = new TileProviderRequest();
		request.sphericalMercatorRasterTiles = new SphericalMercatorRasterTile[] { tile };
		return request;
	}

	@Test
	public void factoryServesNewestNeededRequestsThroughWorkers() throws Exception
	{
		MapView mapView = new MapView();
		TileFactory factory = new TileFactory(mapView);
		TileProviderRequest dropped = request(1, 0, 1), older = request(1, 0, 0), newer = request(1, 1, 0), newest = request(0, 0, 0);
		factory.requestTile(dropped);
		factory.requestTile(older);
		// With no workers yet, the requests just wait in arrival order.
		assertEquals(Arrays.asList(dropped, older), factory.tileRequests);

		mapView.dropped.add(dropped);
		// The next request purges the ones the map calls unneeded, so dropped leaves the queue and
		// is never fetched.
		factory.requestTile(newer);
		assertEquals(Arrays.asList(older, newer), factory.tileRequests);

		TileDownloader downloader = downloader(false);
		factory.addWorker(downloader);
		factory.requestTile(newest);
		// A single worker serves the newest request first, so the order is newest, newer, then
		// older.
		for (TileProviderRequest expected : Arrays.asList(newest, newer, older))
			assertSame(expected, mapView.loaded.poll(10, TimeUnit.SECONDS));

		// Cache file names run z, x and y together, so tile 0/0/0 is stored as z0x0y0.png.
		File cached = new File(downloader.cacheFolder, "z0x0y0.png");
		assertEquals(kTileResponseRenderFilename, newest.responseType);
		assertEquals(cached.getAbsolutePath(), newest.sphericalMercatorRasterTiles[0].fileName);
		assertArrayEquals(png, Files.readAllBytes(cached.toPath()));
		assertFalse(hits.toString().contains("/1/0/1.png"));
	}

	@Test
	public void doWorkDownloadsFromTemplateAndReusesOnlyDecodableCache() throws Exception
	{
		TileDownloader downloader = downloader(false);
		TileProviderRequest first = request(0, 0, 0);
		downloader.doWork(first);
		assertEquals(kTileResponseRenderFilename, first.responseType);
		assertTrue(first.isOpaque);

		// A second request for a cached tile that decodes is served from disk; the hit log shows
		// only one fetch of 0/0/0.
		TileProviderRequest again = request(0, 0, 0);
		downloader.doWork(again);
		assertEquals(kTileResponseRenderFilename, again.responseType);

		File undecodable = new File(downloader.cacheFolder, "z1x1y0.png");
		// A cache file that does not decode is downloaded again and overwritten with the PNG.
		Files.write(undecodable.toPath(), "junk".getBytes());
		downloader.doWork(request(1, 1, 0));
		assertArrayEquals(png, Files.readAllBytes(undecodable.toPath()));

		assertEquals(Arrays.asList("127.0.0.1/0/0/0.png", "localhost/1/1/0.png"), hits);
	}

	@Test
	public void failedDownloadIsNotAvailableAndDeletesTheFile() throws Exception
	{
		TileDownloader downloader = downloader(true);
		// The server has nothing at 5/0/0, so the failed download gives NotAvailable and removes
		// the old cache file.
		File stale = new File(downloader.cacheFolder, "z5x0y0.png");
		Files.write(stale.toPath(), "junk".getBytes());
		TileProviderRequest missing = request(5, 0, 0);
		downloader.doWork(missing);
		assertEquals(kTileResponseNotAvailable, missing.responseType);
		assertFalse(missing.isOpaque);
		assertFalse(stale.exists());
	}

	@Test
	public void doWorkMemoryDecodesImagesAndDeletesUndecodableDownloads()
	{
		TileDownloader downloader = downloader(false);
		TileProviderRequest good = request(0, 0, 0);
		downloader.doWorkMemory(good);
		assertEquals(kTileResponseRenderImage, good.responseType);
		assertEquals(2, good.sphericalMercatorRasterTiles[0].image.width);
		// In a 2x2 image, index 3 is the bottom-right pixel, at row 1, column 1.
		assertEquals(COLOR, good.sphericalMercatorRasterTiles[0].image.pixels[3]);

		// The server sends text for 1/0/1, which fails to decode, so the response is NotAvailable
		// and the downloaded file is removed.
		TileProviderRequest bad = request(1, 0, 1);
		downloader.doWorkMemory(bad);
		assertEquals(kTileResponseNotAvailable, bad.responseType);
		assertFalse(new File(downloader.cacheFolder, "z1x0y1.png").exists());
	}

	@Test
	public void copyHasItsOwnTilesSharingImages()
	{
		TileProviderRequest source = request(3, 5, 2);
		source.sphericalMercatorRasterTiles[0].setImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), false);
		// The copy gets new tile objects with the same coordinates, but it shares the image by
		// reference.
		TileProviderRequest copy = new TileProviderRequest(source);
		assertNotSame(source.sphericalMercatorRasterTiles[0], copy.sphericalMercatorRasterTiles[0]);
		assertEquals(5, copy.sphericalMercatorRasterTiles[0].slippyX);
		assertSame(source.sphericalMercatorRasterTiles[0].image, copy.sphericalMercatorRasterTiles[0].image);

		// An empty tile array copies to null, not to an empty array.
		source.sphericalMercatorRasterTiles = new SphericalMercatorRasterTile[0];
		assertNull(new TileProviderRequest(source).sphericalMercatorRasterTiles);
	}
}
