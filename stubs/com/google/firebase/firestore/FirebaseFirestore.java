// Stand-in for Cloud Firestore (not served, and its server can't be had): a small document store
// kept in a JSON file, {collection: {document id: {field: value}}}, read at each query from the
// path in the system property firestore.data (default stubs/firestore.json).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Runs the function at once on the calling thread and returns a finished task, while Firestore
     * runs it off that thread and may retry it; here the whole file is rewritten, and nothing is
     * written if the function throws.
     */
    public synchronized <T> Task<T> runTransaction(Transaction.Function<T> function) {
        try {
            JSONObject root = read();
            T result = function.apply(new Transaction(root));
            Files.write(dataFile(), root.toString(2).getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    synchronized List<DocumentSnapshot> documents(String collectionPath) throws IOException, JSONException {
        return documents(read(), collectionPath);
    }

    static List<DocumentSnapshot> documents(JSONObject root, String collectionPath) throws JSONException {
        List<DocumentSnapshot> documents = new ArrayList<>();
        JSONObject collection = root.optJSONObject(collectionPath);
        if (collection != null) {
            for (Iterator<String> ids = collection.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject fields = collection.getJSONObject(id);
                Map<String, Object> data = new LinkedHashMap<>();
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, fields.isNull(key) ? null : fields.get(key));
                }
                documents.add(new DocumentSnapshot(id, data));
            }
        }
        return documents;
    }

    private static Path dataFile() {
        return Paths.get(System.getProperty("firestore.data", "stubs/firestore.json"));
    }

    private static JSONObject read() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8));
    }
}
