/*
 * Applies the shared emphasis pairing logic to underscore runs such as _ and __.
 */
package emphasis;

public class UnderscoreDelimiter extends EmphasisDelimiter {
    public UnderscoreDelimiter() {
        super('_');
    }
}
