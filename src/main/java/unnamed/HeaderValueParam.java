/*
 * Immutable header parameter made of a name, a value and an escape flag. equals compares name and
 * value with equalsIgnoreCase and ignores escapeValue. hashCode hashes the Locale.ROOT lower-cased
 * forms to follow that case-insensitive comparison.
 */
package unnamed;

import java.util.Locale;

public final class HeaderValueParam {
    public final boolean escapeValue;
    public final String name;
    public final String value;

    public HeaderValueParam(String name, String value, boolean escapeValue) {
        // getClass() throws NullPointerException for a null name or value before any field is
        // assigned.
        name.getClass();
        value.getClass();
        this.name = name;
        this.value = value;
        this.escapeValue = escapeValue;
    }

    /**
     * Get the param name.
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Get the param value.
     */
    public final String getValue() {
        return this.value;
    }

    /**
     * Returns the stored name unchanged; it is the same field that getName returns.
     */
    public final String getRawName() {
        return this.name;
    }

    public final String getRawValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object other) {
        if ((((other instanceof HeaderValueParam)) && ((HeaderValueParam) other).name.equalsIgnoreCase(this.name) && ((HeaderValueParam) other).value.equalsIgnoreCase(this.value))) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        String name_lower = this.name.toLowerCase(Locale.ROOT);
        name_lower.getClass();
        int name_hash_code = name_lower.hashCode();
        String value_lower = this.value.toLowerCase(Locale.ROOT);
        value_lower.getClass();
        int value_hash_code = value_lower.hashCode();
        int hash_code = name_hash_code;
        // The result is name + 31*name + value. For example, hashes 2 and 5 give 2 + 62 + 5 = 69.
        hash_code += hash_code * 31 + value_hash_code;
        return hash_code;
    }

    @Override
    public String toString() {
        return "HeaderValueParam(name=" + this.name + ", value=" + this.value + ", escapeValue=" + this.escapeValue + ')';
    }

    /**
     * The two-argument form sets escapeValue to false.
     */
    public HeaderValueParam(String name, String value) {
        this(name, value, false);
    }
}
