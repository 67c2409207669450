/**
 * Circular list anchored on a sentinel that links to itself when empty. addLast first unlinks an
 * already linked node, then inserts it right after the sentinel. Iteration walks prev links from
 * sentinel.prev, so nodes come back in the order they were added. iterateFirst must be called
 * before iterateNext, since iterateNext reads the cursor it sets.
 */
final class NodeList {
  private LinkedNode sentinel = new LinkedNode();
  private LinkedNode cursor;

  public NodeList() {
    this.sentinel.prev = this.sentinel;
    this.sentinel.next = this.sentinel;
  }

  final void addLast(LinkedNode node) {
    if (node.next != null) {
      node.unlink();
    }

    node.next = sentinel.next;
    node.prev = sentinel;
    node.next.prev = node;
    node.prev.next = node;
  }

  final LinkedNode iterateFirst() {
    LinkedNode node = this.sentinel.prev;
    if (node == this.sentinel) {
      cursor = null;
      return null;
    }
    cursor = node.prev;
    return node;
  }

  final LinkedNode iterateNext() {
    LinkedNode node = cursor;
    if (node == sentinel) {
      this.cursor = null;
      return null;
    }
    this.cursor = node.prev;
    return node;
  }
}
