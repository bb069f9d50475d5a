/*
 * A value fixed at true: every instance equals every other, hashes like Boolean true and prints as
 * BooleanValue(value=true).
 */
package cc.axyz.obrolio.mcp;

public final class TrueBooleanValue extends McpValue {

    public TrueBooleanValue() {
        super();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any TrueBooleanValue counts as equal, since no instance holds a field to compare.
        if (!(other instanceof TrueBooleanValue)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(true);
    }

    @Override
    public final String toString() {
        return "BooleanValue(value=true)";
    }
}
