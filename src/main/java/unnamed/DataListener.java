/*
 * Receives each change of the board model as an ActionEvent.
 */
package unnamed;

/**
 * Listens to changes of the board model.
 */
public interface DataListener {
    void onDataChanged(ActionEvent event);
}
