/*
 * Checks that NodeList keeps nodes in the order they were added and that unlinking removes a node.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class NodeListTest {
    static List<LinkedNode> iterate(NodeList list) {
        List<LinkedNode> nodes = new ArrayList<>();
        // Walks the list with its cursor, calling iterateFirst and then iterateNext until it
        // returns null.
        for (LinkedNode node = list.iterateFirst(); node != null; node = list.iterateNext()) {
            nodes.add(node);
        }
        return nodes;
    }

    @Test
    void keepsNodesInOrderOfAdding() {
        NodeList list = new NodeList();
        LinkedNode a = new LinkedNode();
        LinkedNode b = new LinkedNode();
        LinkedNode c = new LinkedNode();
        list.addLast(a);
        list.addLast(b);
        list.addLast(c);
        assertEquals(List.of(a, b, c), iterate(list));
        // Adding a node that is already in the list moves it to the end instead of listing it
        // twice.
        list.addLast(a);
        assertEquals(List.of(b, c, a), iterate(list));
        c.unlink();
        assertFalse(c.isLinked());
        assertTrue(a.isLinked());
        // Unlinking the same node a second time changes nothing.
        c.unlink();
        assertEquals(List.of(b, a), iterate(list));
    }
}
