package unnamed;

/** An item whose selection a SelectionListener tracks. */
public interface SelectableItem {
}
