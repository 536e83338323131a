/*
 * Holds a code, a message and lists of warnings and errors. The lists are stored as passed rather
 * than copied, so any later change by the caller shows through the getters.
 */
package unnamed;

import java.util.List;

public final class ParsedResult {
    public final int code;
    public final List errors;
    public final String message;
    public final List warnings;

    public ParsedResult(int code, String message, List warnings, List errors) {
        this.code = code;
        this.message = message;
        this.warnings = warnings;
        this.errors = errors;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getMessage() {
        return this.message;
    }

    public final List getWarnings() {
        return this.warnings;
    }

    public final List getErrors() {
        return this.errors;
    }
}
