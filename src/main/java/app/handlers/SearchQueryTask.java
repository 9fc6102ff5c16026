/*
 * Runs a catalog search off the main thread and posts the matching channels back to the search
 * screen. Mode 0 only resubmits the same query as mode 1 on the activity's executor; mode 1 scans
 * the activity's cached entries, keeps those whose title contains the normalized query or fuzzily
 * matches each of its words, and stops early when the search is superseded. Results return through
 * the main handler as a NumberedUiTask tagged with this search's id.
 */
package app.handlers;

import com.fennevan.pxtvplayer.ui.SearchActivity;

import app.cache.Channel;
import app.catalog.NumberedUiTask;
import text.TextNormalizer;

import java.util.ArrayList;
import java.util.List;

// Background task for searching
public final class SearchQueryTask
implements Runnable {
    public final int mode;
    public final SearchActivity activity;
    public final String query;
    /**
     * Version of the search this task serves; it is compared with the activity's searchVersion to
     * detect that a newer search has started.
     */
    public final int searchId;

    public SearchQueryTask(SearchActivity searchActivity, String query, int searchId, int mode) {
        this.mode = mode;
        this.activity = searchActivity;
        this.query = query;
        this.searchId = searchId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                activity.executor.execute(new SearchQueryTask(activity, query, searchId, 1));
                return;
            }
            default: {
                String normalizedQuery = TextNormalizer.normalize(query);
                // A query that normalizes to nothing posts no results at all.
                if (normalizedQuery.isEmpty()) return;
                List<SearchEntry> cachedResults = activity.cachedResults;
                ArrayList<Channel> matches = new ArrayList<Channel>();
                entries: for (SearchEntry searchEntry : cachedResults) {
                    // An interrupt or a newer search version abandons the scan without posting
                    // anything.
                    if (Thread.currentThread().isInterrupted() || searchId != activity.searchVersion.get()) return;
                    String title = searchEntry.title;
                    String text = title == null ? "" : title;
                    if (!text.contains(normalizedQuery)) {
                        // Every query token must match some title word: equal, contained, or at most one edit apart
                        String[] words = text.split(" ");
                        tokens: for (String token : normalizedQuery.split(" ")) {
                            if (token.isEmpty()) continue;
                            candidates: for (String word : words) {
                                if (word.isEmpty()) continue;
                                String normalizedToken = TextNormalizer.normalizeToken(token);
                                String normalizedWord = TextNormalizer.normalizeToken(word);
                                if (normalizedToken.equals(normalizedWord) || normalizedWord.contains(normalizedToken)) continue tokens;
                                // Tokens or words shorter than four characters must match exactly
                                // or by containment; only longer ones get the one-edit tolerance.
                                if (normalizedToken.length() < 4 || normalizedWord.length() < 4) continue;
                                int tokenLength = normalizedToken.length();
                                int wordLength = normalizedWord.length();
                                if (Math.abs(tokenLength - wordLength) > 1) continue;
                                // Equal lengths allow one substituted character, for example
                                // batman against batmam; a second mismatch moves on to the next
                                // word.
                                if (tokenLength == wordLength) {
                                    int mismatches = 0;
                                    for (int i = 0; i < tokenLength; ++i) {
                                        if (normalizedToken.charAt(i) == normalizedWord.charAt(i)) continue;
                                        if ((mismatches += 1) > 1) continue candidates;
                                    }
                                    continue tokens;
                                }
                                String shorter;
                                String longer;
                                if (tokenLength < wordLength) {
                                    shorter = normalizedToken;
                                    longer = normalizedWord;
                                } else {
                                    shorter = normalizedWord;
                                    longer = normalizedToken;
                                }
                                // Lengths differ by one, so both strings are walked together,
                                // skipping at most one character of the longer. Example: matrx
                                // against matrix matches m, a, t, r, skips i, then matches x.
                                int shortIndex = 0;
                                int longIndex = 0;
                                int skips = 0;
                                while (true) {
                                    // Reaching the end of either string counts as a match, so one
                                    // trailing extra character in the longer string is accepted.
                                    if (shortIndex >= shorter.length() || longIndex >= longer.length()) continue tokens;
                                    if (shorter.charAt(shortIndex) == longer.charAt(longIndex)) {
                                        ++shortIndex;
                                        ++longIndex;
                                        continue;
                                    }
                                    if (skips != 0) break;
                                    ++longIndex;
                                    skips = 1;
                                }
                            }
                            // No word of the title matched this token, so the whole entry is
                            // rejected.
                            continue entries;
                        }
                    }
                    matches.add(searchEntry.channel);
                    // The scan stops once 98 matches are collected.
                    if (matches.size() < 98) continue;
                    break;
                }
                activity.mainHandler.post(new NumberedUiTask(activity, searchId, matches, 3));
                return;
            }
        }
    }
}
