/*
 * Queries an item's selection state and receives notice when it changes.
 */
package unnamed;

public interface SelectionListener {
    boolean isSelected(SelectableItem item);
    void onSelectionChanged(SelectableItem item, boolean isSelected);
}
