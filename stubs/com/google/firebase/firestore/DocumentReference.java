// Stand-in for Cloud Firestore's DocumentReference: see FirebaseFirestore.
package com.google.firebase.firestore;

public class DocumentReference {

    final String collectionPath;
    final String id;

    DocumentReference(String collectionPath, String id) {
        this.collectionPath = collectionPath;
        this.id = id;
    }
}
