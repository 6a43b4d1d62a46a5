/*
 * Runs as a background loop that checks every 100 ms and hands the stored message to
 * GameCanvas.playEffect whenever the pending flag is raised.
 */
package app.game;

public final class MessageSender implements Runnable {
    private String pendingMessage;
    private boolean pending;
    private boolean running;

    public MessageSender() {
        pending = false;
        running = true;
        pendingMessage = "";
    }

    private synchronized String takeMessage() {
        return pendingMessage;
    }

    public final synchronized void setMessage(String s) {
        pendingMessage = s;
    }

    private synchronized boolean isPending() {
        return pending;
    }

    public final synchronized void setPending(boolean value) {
        pending = value;
    }

    /**
     * Set the message before raising the flag. The flag is cleared before playback, and an
     * interrupted sleep ends the loop.
     */
    public final void run() {
        while(running)  {
            if(isPending()) {
                setPending(false);
                GameCanvas.playEffect(takeMessage());
            }
            try {
                Thread.sleep(100L);
            } catch(Exception ex) {
                ex.printStackTrace();
                running = false;
            }
        }
    }
}
