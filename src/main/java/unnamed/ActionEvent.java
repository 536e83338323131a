/*
 * Plain constants carrying no data, whose effect lies in the listeners that react to them.
 */
package unnamed;

/**
 * What changed in the board model; GridState sends it to each DataListener.
 */
public enum ActionEvent {
    SOLUTION, TIP, BAR_DATA, DRAG_MODE, BLOCK_SELECTION_METHOD, RECT_BLOCK_SELECTION, DPAD,
    REQUEST_LAYOUT, RECREATE_LAYOUT
}
