/*
 * Checks and reads the callback settings that the app keeps in the default shared preferences,
 * using keys from string resources. validate() gates on the required values and shows a toast for
 * the first one that is missing or out of range. normalizeNumber() strips punctuation from a
 * dialled number and passes it to rewriteNumber(), which applies the best-ranked of three pattern
 * rules. getErrorMessage() and isStateEnabled() look up the same comma-separated state-code
 * resource array.
 */
package com.drabenia.iqall.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drabenia.iqall.R;

public class CallbackSettings {
    Context context;
    private SharedPreferences preferences;

    public CallbackSettings(Context context) {
        this.context = context;
        preferences =
            PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Checks run in a fixed order (callback number, server, user, poll period, failure timeout),
     * and only the first failure is reported; returns true only when every check passes.
     */
    public boolean validate() {
        final String number =
            preferences.getString(context.getString(R.string.key_callback), "");
        String message = null;

        if(number.length() == 0) {
            message = "Callback number not specified";
        } else {
            final String server =
                preferences.getString(context.getString(R.string.key_ip_address), "");

            if(server.length() == 0) {
                message = "Server address not specified";
            } else {
                final String user =
                    preferences.getString(context.getString(R.string.key_user_name), "");

                if(user.length() == 0) {
                    message = "User name not specified";
                } else {
                    final String period =
                        preferences.getString(context.getString(R.string.key_poll_period), "2");

                    // Unset period and timeout fall back to "2" and "30", which pass; a stored
                    // value that is not an integer makes parseInt throw NumberFormatException
                    // instead of returning false.
                    if(1 > Integer.parseInt(period)) {
                        message = "Poll period must be ≥ 1 second";
                    } else {
                        final String timeout =
                            preferences.getString(context.getString(R.string.key_failure_timeout), "30");

                        if(10 > Integer.parseInt(timeout)) {
                            message = "Fail timeout must be ≥ 10 seconds";
                        }
                    }
                }
            }
        }

        if(message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;

        }
    }

    /**
     * Tries three rule slots, each with a wildcard pattern, a count of leading characters to
     * remove and a prefix to add. Among the rules that match, the highest-ranked one supplies the
     * result; if none match, the input comes back unchanged. Example: toNumber "0123456", pattern
     * "0*", remove "1", prefix "44" gives "44123456".
     */
    String rewriteNumber(String toNumber) {
        String number = toNumber;
        final String pattern[] = {
            preferences.getString(context.getString(R.string.key_pattern_1), ""),
            preferences.getString(context.getString(R.string.key_pattern_2), ""),
            preferences.getString(context.getString(R.string.key_pattern_3), "")};
        final String remove[] = {
            preferences.getString(context.getString(R.string.key_remove_1), ""),
            preferences.getString(context.getString(R.string.key_remove_2), ""),
            preferences.getString(context.getString(R.string.key_remove_3), "")};
        final String prefix[] = {
            preferences.getString(context.getString(R.string.key_prefix_1), ""),
            preferences.getString(context.getString(R.string.key_prefix_2), ""),
            preferences.getString(context.getString(R.string.key_prefix_3), "")};
        int maxRank = -1;

        // A slot is ignored when its pattern is empty or when it has neither a remove count nor a
        // prefix, since it would change nothing.
        for(int i = 0; i < pattern.length; i++)	{
            if(pattern[i].length() == 0)
                continue;

            if(remove[i].length() == 0 && prefix[i].length() == 0)
                continue;

            // need to escape a few characters before matching
            if(!toNumber.matches(pattern[i].replace("*", ".*").
                    replace("?", ".").
                    replace("+", "\\+")))
                continue;

            // Each rewrite starts from the original input, so rules never build on one another;
            // the pattern must match the whole string, and a remove count beyond its length
            // throws.
            String rewrite = toNumber;

            // expand remove rule
            if(remove[i].length() != 0)
                rewrite = toNumber.substring(Integer.parseInt(remove[i]), toNumber.length());

            // expand prefix rule
            if(prefix[i].length() != 0)
                rewrite = prefix[i] + rewrite;

            // count characters (excluding *) in original rule
            final String rankPattern = pattern[i].replace("*", "");
            // Ranking example for pattern "12?4*": rankPattern "12?4" gives wildcard 4,
            // exactMatchCount 3*10 = 30, wildcardCount 4-3 = 1, verifyCount 5-4 = 1 (one '*'), so
            // rank = 30 + 1 - 1 = 30.
            final int wildcard = rankPattern.length();
            // award 10 points for exact character match
            final int exactMatchCount = rankPattern.replace("?", "").length() * 10;
            // award 1 point for each wildcard character
            final int wildcardCount = wildcard - rankPattern.replace("?", "").length();
            // deduct 1 point for each character not matched by pattern (that won't be verified)
            final int verifyCount = pattern[i].length() - wildcard;

            final int rank = exactMatchCount  + wildcardCount - verifyCount;

            // if we have a winner
            if(maxRank < rank) {
                // The comparison is strict, so on equal rank the earlier slot keeps the win.
                number = rewrite;
                maxRank = rank;
            }
        }

        return number;
    }

    /**
     * Each array entry is "message,yes-flag,code"; the first entry whose trimmed third field
     * equals the code supplies its first field. Entries with fewer than three fields throw
     * ArrayIndexOutOfBoundsException.
     */
    public String getErrorMessage(int stateCode) {
        final String codes[] =
            context.getResources().getStringArray(R.array.iqall_state_codes);

        for(int i = 0; i < codes.length; i++) {
            final String data[] = codes[i].split(",");

            if(data[2].trim().equals(String.valueOf(stateCode).trim()))
                return data[0];
        }

        return "Undefined error code";
	}

    /**
     * Removes spaces, hyphens, plus signs and parentheses, so "+1 (555) 12-34" becomes "15551234"
     * before the rewrite rules see it.
     */
    public String normalizeNumber(String number) {
        number = number.replace(" ", "").
            replace("-", "").
            replace("+", "").
            replace("(", "").
            replace(")", "");

        return rewriteNumber(number);
	}

    /**
     * Uses the same entry format as getErrorMessage; the second field must be exactly "yes" after
     * trimming, and unknown codes count as disabled.
     */
    public boolean isStateEnabled(int stateCode) {
        boolean enabled = false;

        final String codes[] =
            context.getResources().getStringArray(R.array.iqall_state_codes);

        for(int i = 0; i < codes.length; i++) {
            final String data[] = codes[i].split(",");

            if(data[2].trim().equals(String.valueOf(stateCode).trim())) {
				enabled = data[1].trim().equals("yes");
                break;
            }
        }

        return enabled;
    }
}
