// Stand-in for the online ranking SDK's request result (the answer passed with every
// RankClient.onResponse call). Part of the OnlineController stand-in.
package app.online.data;

/**
 * Outcome of one request: code 0 means success; the message carries the reply text (an upload
 * confirmation, the rank rows, or an error).
 */
public final class RequestResult {
    private final int code;
    private final String message;

    public RequestResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
