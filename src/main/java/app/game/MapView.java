package app.game;

import app.bin.BinResource;
import engine.core.scene.map.TileMapBase;

/**
 * Tile map whose image packs are loaded lazily into static fields and shared by all instances.
 */
public final class MapView extends TileMapBase {

    /* the map tileset image */
    private static BinResource mapPics[] = new BinResource[8];
    private static BinResource mapPic0;

    /* the map tile attributes image */
    private static BinResource mapAttrPic;

    public MapView(GameCanvas canvas) {

        /* unused lookup tables */
        int frameWidths[] = { 65,29,29,29,33,41,32,30,26,33,34,34 };
        int imagePack2[] = { 291,335 };
        int imagePack3[] = { 153,384 };
    }

    /* get a map image pack */
    public final BinResource getBinPic(int index, int id) {
        switch (index) {
            case 0:
                if(mapPic0 == null)
                {
                    try
                    {
                        mapPic0 = new BinResource("mapdata", 1, 1);
                    }
                    catch(Exception exception2)
                    {
                        exception2.printStackTrace();
                    }

                    if(mapPic0 != null)
                        mapPic0.closeStream();
                }
                return mapPic0;
            case 2:
                // id must be 0..7, or an ArrayIndexOutOfBoundsException is thrown.
                return mapPics[id];
            case 4:
                try
                {
                    if(mapAttrPic == null)
                    {
                        mapAttrPic = new BinResource("mapattr", 101, 101);
                        mapAttrPic.closeStream();
                    }
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                return mapAttrPic;
            case 5:
                return null;
            case 6:
                try
                {
                    ((BinResource) null).closeStream();
                }
                catch(Exception exception1)
                {
                    System.out.println((new StringBuffer()).append("create bin map pic : ").append(id).toString());
                    exception1.printStackTrace();
                }
                return null;
            default:
                return null;
        }
    }

    public final int isBlocked(int mapX, int mapY) {
        int collision = 0;

        /* convert between pixel coordinates and map tile coordinates */
        int tileX = mapX / 24;
        int tileY = mapY / 24;

        /* tiles outside the checked range count as blocked */
        if((tileX < 0) || (tileY < 0))
            return 1;

        /* tiles outside the checked range count as blocked */
        if((tileX >= MapData.width) || (tileY >= MapData.length / MapData.width))
            return 1;

        /* calculate the offset of the current tile */
        int tileIndex = tileY * MapData.width + tileX;

        /* wrap on out-of-bound array subscription */
        tileIndex %= MapData.length;

        // Only tile value 1 counts as solid; every other value returns 0.
        switch(MapData.data[tileIndex]) {
            default:
                break;

            /* check whether collision happens with a solid tile */
            case 1:
                collision = 1;
                break;
        }
        return collision;
    }
}
