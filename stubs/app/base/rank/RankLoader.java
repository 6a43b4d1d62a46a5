// Stand-in for the SMS billing channel (the purchase SMS the game sends through
// GameCanvas.sendRequest). No message is sent: every purchase is answered as unpaid.
package app.base.rank;

import app.core.CanvasHelper;
import app.game.GameCanvas;

import javax.microedition.midlet.MIDlet;

/**
 * Billing stand-in. send answers through GameCanvas.onSendResult, where -1 shows the failure tip
 * and grants nothing, and 1 shows the success tip and grants the purchase. This stand-in always
 * answers -1.
 *
 * The answer comes on a short thread, as a real send would, because the caller opens the
 * "sending" tip (27) only after send returns and relies on onSendResult replacing it later.
 *
 * answer() is the only place the result comes from. A test that needs a paid purchase overrides
 * it in a subclass and puts that instance into GameCanvas's static rankLoader field.
 */
public class RankLoader {
    /** Text logged with the unpaid answer. */
    private static final String FAILED = "发送失败！";
    /** How long the stand-in "sends" before it answers, in milliseconds. */
    private static final long SEND_DELAY = 50L;
    /** How long the game shows "发送中..." before the answer, in milliseconds. */
    private static final long ANSWER_DELAY = 600L;

    private final GameCanvas canvas;

    public RankLoader(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Called once with the MIDlet while loading. Nothing needs preparing here.
     */
    public void init(MIDlet midlet) {
    }

    /**
     * Pretends to send text to number and reports the outcome to the canvas a moment later.
     */
    public void send(final String number, final String text) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(SEND_DELAY);
                } catch (InterruptedException e) {
                    // answer at once
                }
                int result = answer();
                if (result == -1) {
                    System.out.println(new StringBuffer().append("send ").append(number)
                            .append(": ").append(FAILED).toString());
                }
                // The phone's SMS screen closes and the game comes back, showing its "sending"
                // tip (27) until the network's answer arrives a moment later.
                CanvasHelper.setActive(true);
                try {
                    Thread.sleep(ANSWER_DELAY);
                } catch (InterruptedException e) {
                    // answer at once
                }
                canvas.onSendResult(result);
            }
        }).start();
    }

    /**
     * The value passed to GameCanvas.onSendResult: -1 (unpaid) in the stand-in.
     */
    protected int answer() {
        return -1;
    }
}
