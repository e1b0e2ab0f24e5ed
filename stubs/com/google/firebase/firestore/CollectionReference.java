// Stand-in for Cloud Firestore's CollectionReference: see FirebaseFirestore.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, documents -> documents);
    }

    public DocumentReference document(String documentPath) {
        // The whole path becomes the id; Firestore splits slash-separated paths.
        return new DocumentReference(collectionPath, documentPath);
    }
}
