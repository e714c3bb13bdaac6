// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

/** Locally there is no server or cache, so all values read the same store. */
public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
