/*
 * Holds one slippy-map tile's z/x/y address and its projected bounds, together with one image
 * source: a file path set by the downloader, an in-memory BitmapSimple, or a cached image name.
 * The two setImage overloads exclude each other. Setting a bitmap clears the cached name, and
 * setting a name clears the bitmap and the compression flag. setImageFile decodes a file from disk
 * and passes the result to the bitmap overload.
 */
package us.ba3.me.virtualmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import us.ba3.me.BitmapSimple;

public class SphericalMercatorRasterTile
{
	static String TAG = "SperhicalMercatorRasterTile";
	
	public int slippyZ;
	public int slippyX;
	public int slippyY;
		
	public double minX;
	public double minY;
	public double maxX;
	public double maxY;
	
	public String fileName;
	public String cachedImageName;
	public BitmapSimple image;
	public boolean compressTexture;
		
	public SphericalMercatorRasterTile(){};
	
	/**
	 * Copies the address, bounds, file name and image reference, so the copy and the source share
	 * the same BitmapSimple object.
	 */
	public SphericalMercatorRasterTile(SphericalMercatorRasterTile sphericalMercatorRasterTile)
	{
		slippyX = sphericalMercatorRasterTile.slippyX;
		slippyY = sphericalMercatorRasterTile.slippyY;
		slippyZ = sphericalMercatorRasterTile.slippyZ;
		minX = sphericalMercatorRasterTile.minX;
		minY = sphericalMercatorRasterTile.minY;
		maxX = sphericalMercatorRasterTile.maxX;
		maxY = sphericalMercatorRasterTile.maxY;
		fileName = sphericalMercatorRasterTile.fileName;
		image = sphericalMercatorRasterTile.image;
	}
	
	public void setImage(Bitmap bitmap, boolean compressTexture)
	{
		image = new BitmapSimple(bitmap);
		this.compressTexture = compressTexture;
		cachedImageName = "";
	}
	
	public void setImage(String name)
	{
		this.cachedImageName = name;
		this.image = null;
		this.compressTexture = false;
	}
	
	/**
	 * Reports failure by returning false rather than throwing. If decodeFile returns null, the
	 * recycle call throws and the catch turns that into false.
	 */
	public boolean setImageFile(String fullFileName, boolean compress)
	{	
		Bitmap bitmap = null;	
		try
		{
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	
	        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        bitmapOptions.inPurgeable = true;
	        bitmapOptions.inInputShareable = false;
	        bitmapOptions.inMutable = false;
	        bitmapOptions.inPreferQualityOverSpeed = true;
	        
	        bitmap = BitmapFactory.decodeFile(fullFileName, bitmapOptions);
	        
	        setImage(bitmap, compress);
	        
	        bitmap.recycle();
	        bitmap = null;
	        System.gc();
	        
	        return true;
		}
		catch (Exception e)
		{
			String msg = "";			
			// The message lookup is wrapped so that building the log line cannot raise a second
			// exception out of the catch block.
			try {msg = e.getLocalizedMessage();}
			catch (Exception e2){}
			
			Log.w(TAG, "Exception loading image:" + fullFileName + " " + msg);			
			return false;
		}		
	}
}
