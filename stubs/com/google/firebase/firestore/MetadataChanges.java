// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

/** Locally there is no metadata, so both values behave alike. */
public enum MetadataChanges {
    EXCLUDE,
    INCLUDE
}
