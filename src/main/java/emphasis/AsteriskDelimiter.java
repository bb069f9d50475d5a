/*
 * Applies the shared emphasis pairing logic to asterisk runs such as * and **.
 */
package emphasis;

public class AsteriskDelimiter extends EmphasisDelimiter {
    public AsteriskDelimiter() {
        super('*');
    }
}
