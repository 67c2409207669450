/**
 * Node of a circular doubly linked list; a null next means detached, and unlink restores that
 * state.
 */
class LinkedNode {
  LinkedNode next;
  LinkedNode prev;
  public static int counter;

  public LinkedNode() {
  }

  final void unlink() {
    if (next == null) {
      return;
    }

    next.prev = prev;
    prev.next = next;
    prev = null;
    next = null;
  }

  final boolean isLinked() {
    return next != null;
  }
}
