// Stand-in for Cloud Firestore's Transaction: see FirebaseFirestore. It reads and changes the data
// file's contents, which runTransaction writes back once the function returns.
package com.google.firebase.firestore;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final JSONObject root;

    Transaction(JSONObject root) {
        this.root = root;
    }

    public DocumentSnapshot get(DocumentReference documentRef) {
        try {
            for (DocumentSnapshot document : FirebaseFirestore.documents(root, documentRef.collectionPath)) {
                if (document.getId().equals(documentRef.id)) {
                    return document;
                }
            }
            return new DocumentSnapshot(documentRef.id, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nothing stops a read after this write here; Firestore fails a transaction that reads after
     * writing.
     */
    public Transaction update(DocumentReference documentRef, String field, Object value) {
        try {
            root.getJSONObject(documentRef.collectionPath).getJSONObject(documentRef.id).put(field, value);
            return this;
        } catch (JSONException e) {
            throw new IllegalStateException("No document " + documentRef.id + " to update", e);
        }
    }
}
