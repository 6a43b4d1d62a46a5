// Stand-in for the online ranking SDK's signed-in user record. Part of the OnlineController
// stand-in.
package app.online.data;

/**
 * The signed-in player. status 0 lets RankClient upload; 1 makes RankingScreen fetch the rank
 * list first. gender 1 is female, anything else male.
 */
public final class UserInfo {
    public int status;
    public String number;
    public String nickname;
    public int age;
    public int gender;
    public int score;
    public String title;
    public int level;
}
