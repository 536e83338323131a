package unnamed;

import java.util.List;

public final class ParsedResult {
    public final int code;
    public final List errors;
    public final String message;
    public final List warnings;

    public ParsedResult(int i, String str, List list, List list2) {
        this.code = i;
        this.message = str;
        this.warnings = list;
        this.errors = list2;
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
