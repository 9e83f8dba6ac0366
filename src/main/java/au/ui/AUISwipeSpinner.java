package au.ui;

/**
 * Told the item that AUSwipeSpinner shows.
 */
public interface AUISwipeSpinner<T> {

    void _OnSelected(T item);
}
