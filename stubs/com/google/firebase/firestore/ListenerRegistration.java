// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /** Stops further callbacks, including ones already queued on the main looper. */
    void remove();
}
