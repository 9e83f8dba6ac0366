/*
 * Turns a swipe view into a cyclic selector over a list: swipes step a selected index by the sign
 * of the direction, wrapping at both ends, and report the new item to the listener. _LoadData
 * swaps the list while trying to keep the current selection, and _SetSelected changes it without
 * notifying.
 */
package au.ui;

import android.content.Context;
import android.view.View;

import java.util.Comparator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class AUSwipeSpinner<T> extends AUSwipe {

    private List<T> __data;
    private Integer __selectedIndex = null;
    private T __selectedItem;
    private AUISwipeSpinner<T> __selectedListener;
    private final Comparator<T> __comparator;

    public AUSwipeSpinner(Context context, View container, View label, Comparator<T> comparator) {
        super(context, container, null, label, null);
        __swListener = AUSwipeSpinner.this::OnSelected;
        __comparator = comparator;
        _SetToLeft(false);
        _SetToRight(false);
    }

    /**
     * With no index yet, any swipe selects item 0; with 3 items, +1 from index 2 wraps to 0 and -1
     * from 0 wraps to 2.
     */
    private void OnSelected(int direction) {
        if (__data != null && __data.size() != 0) {
            if (__selectedIndex != null) {
                __selectedIndex += Integer.signum(direction);
                if (__selectedIndex < 0) {
                    __selectedIndex = __data.size() - 1;
                } else if (__selectedIndex >= __data.size()) {
                    __selectedIndex = 0;
                }
            } else {
                __selectedIndex = 0;
            }


            __selectedItem = __data.get(__selectedIndex);
            NotifyChange();
        }
    }

    public void _LoadData(List<T> data) {
        __data = data;
        // An empty list clears the index but keeps the selected item and does not notify.
        if (__data == null || __data.size() < 1) {
            __selectedIndex = null;
            return;
        }

        if (__selectedItem != null) {
            if (Refresh()) NotifyChange();
        } else {
            __selectedIndex = 0;
            __selectedItem = __data.get(__selectedIndex);
            NotifyChange();
        }
    }

    /**
     * Returns true only when the index was unset and equals finds the item, so _LoadData notifies;
     * otherwise the first comparator match moves the index silently.
     */
    private boolean Refresh() {
        int i = __data.indexOf(__selectedItem);
        if (__selectedIndex == null && i > -1) {
            __selectedIndex = i;
            return true;
        }
        for (T item : __data) {
            if (__comparator.compare(item, __selectedItem) == 0) {
                __selectedIndex = __data.indexOf(item);
                break;
            }
        }
        return false;
    }

    public T _GetSelected() {
        return __selectedItem;
    }

    public void _SetSelected(T item) {
        if (__selectedIndex != null && __data != null && __data.size() > 0) {
            int i = __data.indexOf(item);
            // Clearing the index lets the next _LoadData locate the item through Refresh.
            if (__selectedIndex != i) __selectedIndex = null;
        }
        __selectedItem = item;
    }

    public void _SetOnSelectedListener(AUISwipeSpinner<T> listener) {
        __selectedListener = listener;
    }

    private void NotifyChange() {
        if (__selectedListener != null) {
            __selectedListener._OnSelected(__selectedItem);
        }
    }
}
