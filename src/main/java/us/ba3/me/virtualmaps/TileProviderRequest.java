/*
 * Carries one tile request and its result: the tiles to fetch, the result fields (file name,
 * image, cached name) and a responseType that stays kTileResponseUnknown until a worker sets it.
 * nativeHandle is private and is only read or replaced through its two accessors.
 */
package us.ba3.me.virtualmaps;

import us.ba3.me.BitmapSimple;
import us.ba3.me.CoordinateBounds;

public class TileProviderRequest
{
	public TileProviderResponse responseType;
	public String fileName;
	public SphericalMercatorRasterTile[] sphericalMercatorRasterTiles;
	public CoordinateBounds bounds;
	public BitmapSimple image;
	public String cachedImageName;
	public boolean compressTexture = false;
	public boolean isOpaque;
	
	private long nativeHandle;
	
	public TileProviderRequest()
	{
		this.responseType = TileProviderResponse.kTileResponseUnknown;
	}

	/**
	 * Copies each SphericalMercatorRasterTile into a new array so the copy's tiles can be changed
	 * on their own, while the image remains a shared reference. A null or empty tile array leaves
	 * the copy's array null.
	 */
	public TileProviderRequest(TileProviderRequest tileProviderRequest)
	{
		responseType = tileProviderRequest.responseType;
		fileName = tileProviderRequest.fileName;
		cachedImageName = tileProviderRequest.cachedImageName;
		nativeHandle = tileProviderRequest.nativeHandle;
		isOpaque = tileProviderRequest.isOpaque;
		image = tileProviderRequest.image; //reference copy
		
		if (tileProviderRequest.sphericalMercatorRasterTiles != null && tileProviderRequest.sphericalMercatorRasterTiles.length > 0)
		{
			sphericalMercatorRasterTiles = new SphericalMercatorRasterTile[tileProviderRequest.sphericalMercatorRasterTiles.length];
				
			for(int i = 0; i < tileProviderRequest.sphericalMercatorRasterTiles.length; i++)
				sphericalMercatorRasterTiles[i] = new SphericalMercatorRasterTile(tileProviderRequest.sphericalMercatorRasterTiles[i]);
		}
	}


	public long getNativeHandle()
	{
		return nativeHandle;
	}

	public void setNativeHandle(long nativeHandle)
	{
		this.nativeHandle = nativeHandle;
	}

}
