package emphasis;

import org.commonmark.parser.delimiter.DelimiterRun;

import org.commonmark.node.Emphasis;
import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.node.StrongEmphasis;

import org.commonmark.parser.delimiter.DelimiterProcessor;

/**
 * Shared pairing logic for one marker; opener and closer always use the same character.
 * The node, run and processor types are commonmark's (the parser markwon renders the chat with).
 */
public abstract class EmphasisDelimiter implements DelimiterProcessor {
    public final char marker;

    public EmphasisDelimiter(char marker) {
        this.marker = marker;
    }

    @Override
    public final char getOpeningCharacter() { return marker; }
    @Override
    public final int getMinLength() { return 1; }
    @Override
    public final char getClosingCharacter() { return marker; }

    @Override
    public final void process(Text opener, Text closer, int use) {
        String delimiter = String.valueOf(marker);
        // A use of 1 wraps the content in an Emphasis, any other use in a StrongEmphasis.
        Node container = use == 1 ? new Emphasis(delimiter) : new StrongEmphasis(delimiter + delimiter);
        Node nextNode, node = opener.getNext();
        // Moves every node strictly between opener and closer; if closer is never reached, this
        // runs to the end of the siblings.
        while (node != null && node != closer) {
            // Next is saved first because appendChild relinks the node into the container.
            nextNode = node.getNext();
            container.appendChild(node);
            node = nextNode;
        }
        opener.insertAfter(container);
    }

    @Override
    public final int getDelimiterUse(DelimiterRun opener, DelimiterRun closer) {
        // "三的倍数"规则：两端长度之和为 3 的倍数时不匹配
        if ((opener.canClose() || closer.canOpen()) && (closer.originalLength() % 3 != 0) && ((opener.originalLength() + closer.originalLength()) % 3 == 0))
            return 0;
        // Both runs need at least two markers for a use of 2; counts 3 and 1 give 1.
        return (opener.length() >= 2 && closer.length() >= 2) ? 2 : 1;
    }
}
