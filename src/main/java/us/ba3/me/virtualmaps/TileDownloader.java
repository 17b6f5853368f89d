/*
 * Fetches the tiles of a request from a URL template into an on-disk cache folder. doWork takes
 * the doWorkFile path, which records each tile's file path; doWorkMemory instead decodes each tile
 * into an image in memory. For each tile a cache file name is built from z/x/y. A cached file is
 * reused when caching is on and its header decodes to a non-zero size; otherwise the tile is
 * downloaded. The request's responseType is overwritten for each tile, and a failed download stops
 * the loop with kTileResponseNotAvailable.
 */
package us.ba3.me.virtualmaps;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

import us.ba3.me.util.FileDownloader;

public class TileDownloader extends TileWorker
{
	private static String TAG = "TileDownloader";
	
	File cacheDir;
	public File cacheFolder;
	String urlTemplate;
	String fileExtension;
	
	boolean useCache;
	boolean enableAlpha;
	
	/**
	 * Stays null when the subdomain string is empty, and nextSubDomain then returns "", so {s} is
	 * removed from the URL.
	 */
	String[] subDomains;
	int currentSubDomain;
	
	public TileDownloader(File cacheDir, String cacheFolderName, String urlTemplate, String subDomainStr, boolean useCache, boolean enableAlpha)
	{
		super();
		this.cacheDir = cacheDir;
		this.urlTemplate = urlTemplate;
		this.useCache = useCache;
		this.enableAlpha = enableAlpha;
		if (subDomainStr.length() > 0)
			subDomains = subDomainStr.split(",");
		currentSubDomain = 0;
		
		// The extension is whatever follows the template's last period; a template ending in
		// "/{y}.png" gives "png". It becomes the suffix of cache file names.
		int period = urlTemplate.lastIndexOf('.');
		if (period > 0)
			this.fileExtension = urlTemplate.substring(period+1);
		
		try
		{
			cacheFolder = new File(cacheDir, cacheFolderName);
			cacheFolder.mkdirs();
		}
		catch (Exception e)
		{
			Log.w(TAG, e.getMessage());			
		}
	}
	
	/**
	 * Round-robin that advances before reading. With "a,b,c", successive calls return b, c, a, b,
	 * and so on.
	 */
	protected String nextSubDomain()
	{
		if (subDomains == null)
			return "";
		
		currentSubDomain++;
		if (currentSubDomain > subDomains.length - 1)
			currentSubDomain = 0;
		return subDomains[currentSubDomain];
	}
	
	/**
	 * replaceAll substitutes every occurrence of each placeholder. nextSubDomain is called once
	 * per URL even when {s} is absent, so the rotation still advances.
	 */
	protected String urlForSMTile(SphericalMercatorRasterTile sphericalMercatorRasterTile)
	{
		String result = urlTemplate;
		result = result.replaceAll("\\{s\\}", nextSubDomain());
		result = result.replaceAll("\\{z\\}", Integer.toString(sphericalMercatorRasterTile.slippyZ));
		result = result.replaceAll("\\{x\\}", Integer.toString(sphericalMercatorRasterTile.slippyX));
		result = result.replaceAll("\\{y\\}", Integer.toString(sphericalMercatorRasterTile.slippyY));
		
		return result;
	}
	
	public String getTileFileName(SphericalMercatorRasterTile smTile)
	{
		// For example, z=3, x=5, y=2 with extension png gives "z3x5y2.png", which is unique per
		// tile within one cache folder.
		return "z" + smTile.slippyZ + "x" + smTile.slippyX + "y" + smTile.slippyY + "." + this.fileExtension;
	}
	
	public boolean existsInCache(String fileName)
	{
		File f = new File(cacheFolder, fileName);
		if (f.isFile() && f.canRead())
			return true;
		
		return false;
	}
	
	public boolean downloadFile(String url, String fullFileName)
	{
		try
		{
			Log.w(TAG, "Downloading " + url);
			FileDownloader.downloadFile(url, fullFileName);
			return true;
		}
		catch(Exception e)
		{
			Log.w(TAG, "Failed to download " + url + " " + e.getMessage());
			return false;
		}
	}
	
	public boolean bitmapFileHasNonZeroBounds(String fullFileName)
	{
		// this function will test to see if a bitmap has non-zero bounds without fully decoding the file
		
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fullFileName, options);
			
			// A file the decoder cannot read leaves a non-positive width or height, so it counts
			// as a cache miss and the tile is downloaded again.
			if (options.outWidth > 0 && options.outHeight > 0)
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
			Log.w("Bitmapfactory failed", e.getMessage());
			return false;
		}
	}	
	
	@Override
	public void doWork(TileProviderRequest tileProviderRequest)
	{
		// Opacity follows enableAlpha, so a source configured with alpha reports its tiles as not
		// opaque.
		tileProviderRequest.isOpaque = !enableAlpha;
		
		doWorkFile(tileProviderRequest);
	}

	
	public void doWorkFile(TileProviderRequest tileProviderRequest)
	{
		boolean cacheHit;
		
		if (tileProviderRequest.sphericalMercatorRasterTiles == null)
		{
			Log.w(TAG,"No sm tiles");
			return;
		}
		for (int i = 0; i < tileProviderRequest.sphericalMercatorRasterTiles.length; i++)
		{
			SphericalMercatorRasterTile sphericalMercatorRasterTile = tileProviderRequest.sphericalMercatorRasterTiles[i];
			
			String smFilename = getTileFileName(sphericalMercatorRasterTile);
			String fullFileName = cacheFolder.getAbsolutePath() + File.separator + smFilename;
			
			cacheHit = false;
			// The cache is consulted only when useCache is on. Otherwise every tile is downloaded
			// again to the same path, overwriting the old file.
			if (useCache && existsInCache(smFilename))
			{
				// check to see if file can be decoded into a bitmap
				if (bitmapFileHasNonZeroBounds(fullFileName)) 
				{
					cacheHit = true;
					sphericalMercatorRasterTile.fileName = fullFileName;
					tileProviderRequest.responseType = TileProviderResponse.kTileResponseRenderFilename;
				}
			}
			if (!cacheHit)
			{
				String url = urlForSMTile(sphericalMercatorRasterTile);
						
				// The download writes straight to the cache path, so later lookups find it. On
				// failure the partial file is deleted so it is not taken for a cached tile, and
				// any remaining tiles are skipped.
				if (!downloadFile(url, fullFileName))
				{
					
					Log.w(TAG, "Download failed from " + url);
					FileDownloader.DeleteFile(fullFileName);
					tileProviderRequest.responseType = TileProviderResponse.kTileResponseNotAvailable;
					return;
				}
				
				tileProviderRequest.responseType = TileProviderResponse.kTileResponseRenderFilename;
				sphericalMercatorRasterTile.fileName = fullFileName;				
			}
		}
	}
	
	/**
	 * Follows the same cache-then-download flow as doWorkFile but decodes each tile into its
	 * in-memory image and reports kTileResponseRenderImage. A cached file that fails to decode is
	 * deleted and downloaded again in the same pass.
	 */
	public void doWorkMemory(TileProviderRequest tileProviderRequest)
	{
		boolean cacheHit;
		
		if (tileProviderRequest.sphericalMercatorRasterTiles == null)
		{
			Log.w(TAG,"No sm tiles");
			return;
		}
		for (int i = 0; i < tileProviderRequest.sphericalMercatorRasterTiles.length; i++)
		{
			SphericalMercatorRasterTile sphericalMercatorRasterTile = tileProviderRequest.sphericalMercatorRasterTiles[i];
			
			String smFilename = getTileFileName(sphericalMercatorRasterTile);
			String fullFileName = cacheFolder.getAbsolutePath() + File.separator + smFilename;
			
			cacheHit = false;
			if (useCache && existsInCache(smFilename))
			{
				// decompress the file, see if it fails.  If so, delete and try to redownload.
				if (bitmapFileHasNonZeroBounds(fullFileName)) 
				{
					try
					{				
						if (sphericalMercatorRasterTile.setImageFile(fullFileName, false))
						{
							cacheHit = true;
							tileProviderRequest.responseType = TileProviderResponse.kTileResponseRenderImage;
						}
						else
						{
							Log.w(TAG, "Could not decode image: " + fullFileName + ". Deleting bad file.");
							FileDownloader.DeleteFile(fullFileName);
							cacheHit = false;								
						}
					}
					catch (Exception e)
					{
						Log.w(TAG, "Exception occured trying to decompress " + fullFileName);
						// An exception ends the whole request with kTileResponseUnknown, which is
						// distinct from the NotAvailable used for download or decode failures.
						tileProviderRequest.responseType = TileProviderResponse.kTileResponseUnknown;
						return;
					}
				}
			}
			if (!cacheHit)
			{
				String url = urlForSMTile(sphericalMercatorRasterTile);
				
				if (!downloadFile(url, fullFileName))
				{
					Log.w(TAG, "Download failed from " + url);
					FileDownloader.DeleteFile(fullFileName);
					tileProviderRequest.responseType = TileProviderResponse.kTileResponseNotAvailable;
					return;
				}
				
				try
				{				
					if (sphericalMercatorRasterTile.setImageFile(fullFileName, false))
					{
						tileProviderRequest.responseType = TileProviderResponse.kTileResponseRenderImage;
					}
					else
					{
						Log.w(TAG, "Could not decode image: " + fullFileName + ". Deleting bad file.");
						FileDownloader.DeleteFile(fullFileName);
						tileProviderRequest.responseType = TileProviderResponse.kTileResponseNotAvailable;
						return;
					}
				}
				catch (Exception e)
				{
					Log.w(TAG, "Exception occured trying to decompress read " + fullFileName);
					tileProviderRequest.responseType = TileProviderResponse.kTileResponseUnknown;
					return;
				}				
			}
		}
	}
}
