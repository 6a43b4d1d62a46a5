package app.game;

import app.base.rank.RankLoader;

/**
 * A paid SMS answer, for PurchaseTest only: the billing stand-in answering 1. PurchaseTest loads it
 * into the game's class loader and puts it into GameCanvas's rankLoader.
 */
public class PaidRankLoader extends RankLoader {
    public PaidRankLoader(GameCanvas canvas) {
        super(canvas);
    }

    protected int answer() {
        return 1;
    }
}
