/*
 * Boots the phone, then drives StringUtil and the canvas by reflection to check the split by
 * separator and by width, and the line count of a loaded text block.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** StringUtil splits a text of the raw format into lines by separator and by width. */
public class StringUtilTest {
    @Test
    public void splitsOnSeparatorAndWrapsByWidth() throws Exception {
        Phone.boot();
        Object box = Phone.type("app.base.ui.StringUtil").newInstance();
        Object font = Phone.get("app.core.CanvasHelper", "font");
        // Measuring one glyph in the game's font makes the wrap width exactly four glyphs wide.
        int charWidth = ((Integer) Phone.call(font, "stringWidth", "连")).intValue();
        Phone.call(box, "setText", "连连看连连看|好");
        // The six glyphs before '|' overflow four, giving "连连看连" and "连看", then "好" follows the
        // separator: 3 lines; index 3 is past the end and reads "".
        Phone.call(box, "wrap", charWidth * 4, '|');
        assertEquals(3, Phone.get(box, "lineCount"));
        assertEquals("连连看连", Phone.call(box, "getLine", 0));
        assertEquals("连看", Phone.call(box, "getLine", 1));
        assertEquals("好", Phone.call(box, "getLine", 2));
        assertEquals("", Phone.call(box, "getLine", 3));
    }

    @Test
    public void rawBlockLoadsAsLines() throws Exception {
        Phone.boot();
        Object game = Phone.canvas();
        Phone.call(game, "loadText", 20);
        assertEquals(17, Phone.get(game, "messageBox.lineCount"));
    }
}
