// Stand-in for the online ranking SDK's rank list object (the answer to request 1002). Part of
// the OnlineController stand-in.
package app.online.data;

/**
 * The callers only store it (RankClient.rankList), so it carries no members of its own.
 */
public final class RankList {
}
