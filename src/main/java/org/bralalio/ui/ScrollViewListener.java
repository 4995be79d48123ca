package org.bralalio.ui;

/**
 * Callback for scroll-to-top events.
 */
public interface ScrollViewListener {
    /**
     * Implementations must match this capitalised method name exactly.
     */
    void OnScrollToTop(int position);
}
