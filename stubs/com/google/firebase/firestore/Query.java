// Stand-in for Cloud Firestore's Query: see FirebaseFirestore. Each call returns a new query that
// filters or sorts what the one before it gives.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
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
        Query present = keep(document -> document.get(field) != null);
        return new Query(firestore, collectionPath, documents -> {
            List<DocumentSnapshot> sorted = present.steps.apply(documents);
            // Values of mixed types make this cast or compare throw, where Firestore orders them
            // by type.
            sorted.sort((a, b) -> ((Comparable) a.get(field)).compareTo(b.get(field)));
            return sorted;
        });
    }

    public Query whereEqualTo(String field, Object value) {
        return keep(document -> Objects.equals(document.get(field), value));
    }

    private Query keep(Predicate<DocumentSnapshot> condition) {
        return new Query(firestore, collectionPath, documents -> {
            List<DocumentSnapshot> kept = new ArrayList<>();
            for (DocumentSnapshot document : steps.apply(documents)) {
                if (condition.test(document)) {
                    kept.add(document);
                }
            }
            return kept;
        });
    }

    public Task<QuerySnapshot> get() {
        try {
            // The task is already complete when returned, unlike Firestore's, which completes
            // later.
            return Tasks.forResult(new QuerySnapshot(steps.apply(firestore.documents(collectionPath))));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
