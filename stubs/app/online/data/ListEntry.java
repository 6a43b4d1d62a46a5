// Stand-in for the online ranking SDK's ranking list entry (one row of a requested page).
// Part of the OnlineController stand-in.
package app.online.data;

/**
 * One uploaded score. extra is "maxCombo|amount|time|" (RankingScreen.drawRow reads the first two
 * fields as numbers, an empty field as 0). id is what challenge takes back.
 */
public final class ListEntry {
    public int id;
    public String extra;
    public int score;
    public String nickname;
    public int gender;
}
