/*
 * Declares one method through which a tile request is handed over to be filled.
 */
package us.ba3.me.virtualmaps;

public interface BackgroundTileProvider
{
	void requestTile(TileProviderRequest tileProviderRequest);
}
