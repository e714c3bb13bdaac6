/*
 * Called by BaseAdapter's loading footer when the user taps retry.
 */
package imox.condo.app;

public interface PaginationAdapterCallback {
    void retryPageLoad();
}
