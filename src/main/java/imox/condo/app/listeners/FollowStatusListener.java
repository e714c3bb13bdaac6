/*
 * Callback for a follow lookup: following, not following, requested, or error.
 */
package imox.condo.app.listeners;

public interface FollowStatusListener {

    void onFollowing();
    void onNotFollowing();

    void onFollowRequest();
    void onError(Exception e);
}
