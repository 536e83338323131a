/*
 * Adapts java.util.regex.Pattern to the RegexPattern and RegexMatcher types by delegation. matcher
 * wraps a fresh JDK Matcher for each input in JdkMatcher, and that class forwards end, find,
 * matches and start to it. Those calls therefore share one Matcher's state: start and end describe
 * the last successful find or matches, and they throw IllegalStateException before one.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JdkPattern extends RegexPattern implements Serializable {
    public final Pattern pattern;

    public JdkPattern(Pattern pattern) {
        this.pattern = (Pattern) Checks.notNull(pattern);
    }

    @Override
    public RegexMatcher matcher(CharSequence t) {
        return new JdkMatcher(this.pattern.matcher(t));
    }

    @Override
    public String toString() {
        return this.pattern.toString();
    }

    public static final class JdkMatcher extends RegexMatcher {
        public final Matcher matcher;

        public JdkMatcher(Matcher matcher) {
            this.matcher = (Matcher) Checks.notNull(matcher);
        }

        @Override
        public int end() {
            return this.matcher.end();
        }

        @Override
        public boolean find(int index) {
            return this.matcher.find(index);
        }

        @Override
        public boolean matches() {
            return this.matcher.matches();
        }

        @Override
        public int start() {
            return this.matcher.start();
        }
    }
}
