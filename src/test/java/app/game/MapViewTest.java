package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** MapView finds the 24 px tile under a pixel position in MapData; value 1 and places off the map are blocked. */
public class MapViewTest {
    @Test
    public void tileUnderPixelPositionTellsBlocked() {
        MapData.width = 3;
        MapData.length = 6;
        MapData.data = new int[] {1, 0, 0, 0, 0, 1};
        MapView map = new MapView(null);
        assertEquals(1, map.isBlocked(5, 7));
        assertEquals(0, map.isBlocked(24 + 5, 7));
        assertEquals(1, map.isBlocked(2 * 24 + 5, 24 + 7));
        assertEquals(1, map.isBlocked(3 * 24, 0));
        assertEquals(1, map.isBlocked(0, 2 * 24));
    }
}
