/*
 * Opens the five shared image banks once, each with a preload count equal to its cache size, and
 * can empty all their caches together.
 */
package app.game;

import app.bin.BinResource;

public final class ImageBank {
    public static BinResource uiBank;
    public static BinResource blockBank;
    public static BinResource menuBank;
    public static BinResource toolsBank;
    public static BinResource bgBank;

    /**
     * The banks are static, so building an instance fills them. An exception leaves every bank not
     * yet opened null, which resetAll checks for.
     */
    public ImageBank() {
        try {
            uiBank = new BinResource("ui", 72, 72);
            uiBank.closeStream();
            blockBank = new BinResource("block", 33, 33);
            blockBank.closeStream();
            menuBank = new BinResource("menu", 138, 138);
            menuBank.closeStream();
            toolsBank = new BinResource("tools", 5, 5);
            toolsBank.closeStream();
            bgBank = new BinResource("bg", 4, 4);
            bgBank.closeStream();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void resetAll() {
        if(uiBank != null)
            uiBank.clearCache();
        if(blockBank != null)
            blockBank.clearCache();
        if(menuBank != null)
            menuBank.clearCache();
        if(toolsBank != null)
            toolsBank.clearCache();
        if(bgBank != null)
            bgBank.clearCache();
    }
}
