/*
 * Callback for one Firestore document read: found, failed, or not found.
 */
package imox.condo.app.listeners;

import com.google.firebase.firestore.DocumentSnapshot;

public interface FirestoreReadDataListener {

    void onSuccess(DocumentSnapshot profileDocument);
    void onError(Exception e);
    void onNotFound();
}
