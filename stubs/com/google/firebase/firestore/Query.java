// Stand-in for Cloud Firestore's Query: see FirebaseFirestore. Each call returns a new query that
// filters or sorts what the one before it gives.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final UnaryOperator<List<DocumentSnapshot>> steps;

    Query(FirebaseFirestore firestore, String collectionPath, UnaryOperator<List<DocumentSnapshot>> steps) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.steps = steps;
    }

    /** Sorts by the field, leaving out the documents that lack it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Query orderBy(String field) {
        return new Query(firestore, collectionPath, documents -> {
            List<DocumentSnapshot> kept = new ArrayList<>();
            for (DocumentSnapshot document : steps.apply(documents)) {
                if (document.get(field) != null) {
                    kept.add(document);
                }
            }
            kept.sort((a, b) -> ((Comparable) a.get(field)).compareTo(b.get(field)));
            return kept;
        });
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(firestore, collectionPath, documents -> {
            List<DocumentSnapshot> kept = new ArrayList<>();
            for (DocumentSnapshot document : steps.apply(documents)) {
                if (Objects.equals(document.get(field), value)) {
                    kept.add(document);
                }
            }
            return kept;
        });
    }

    public Task<QuerySnapshot> get() {
        try {
            return Tasks.forResult(new QuerySnapshot(steps.apply(firestore.documents(collectionPath))));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
