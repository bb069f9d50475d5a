package emphasis;

import app.util.DelimiterRun;

import node.Group;
import node.MarkdownNode;
import node.Node;
import node.Paragraph;

import processor.DelimiterProcessor;

/**
 * Shared pairing logic for one marker; opener and closer always use the same character.
 */
public abstract class EmphasisDelimiter implements DelimiterProcessor {
    public final char marker;

    public EmphasisDelimiter(char marker) {
        this.marker = marker;
    }

    @Override
    public final char getMarker() { return marker; }
    @Override
    public final int minimumUse() { return 1; }
    @Override
    public final char getClosingChar() { return marker; }

    @Override
    public final void process(Node opener, Node closer, int use) {
        String.valueOf(marker);
        // A use of 1 wraps the content in a Group, any other use in a Paragraph.
        MarkdownNode container = use == 1 ? new Group(0) : new Paragraph(0);
        MarkdownNode nextNode, node = opener.getNext();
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
        if ((opener.canOpen || closer.canClose) && (closer.length % 3 != 0) && ((opener.length + closer.length) % 3 == 0))
            return 0;
        // Both runs need at least two markers for a use of 2; counts 3 and 1 give 1.
        return (opener.count >= 2 && closer.count >= 2) ? 2 : 1;
    }
}
