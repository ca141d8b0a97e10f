// Stand-in for Firebase Realtime Database (com.google.firebase.database), written from its callers:
// a path in the in-memory tree; writes apply at once, their Tasks succeed once applied.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private static long lastMillis, counter;
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, String.join("/", FirebaseDatabase.segments(this.path + "/" + path)));
    }

    /** A new child with a unique key; later keys sort after earlier ones. */
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            long now = Math.max(System.currentTimeMillis(), lastMillis);
            counter = now == lastMillis ? counter + 1 : 0;
            lastMillis = now;
            return child(String.format("-%013d%06d", now, counter));
        }
    }

    public String getKey() {
        List<String> segs = FirebaseDatabase.segments(path);
        return segs.isEmpty() ? null : segs.get(segs.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap("", value));
    }

    /** Values may be null (removes that child); keys may be paths below this node. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return write(update);
    }

    private Task<Void> write(Map<String, Object> updates) {
        db.write(path, updates);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        done.setResult(null);
        return done.getTask();
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(path, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) { db.unlisten(path, listener); }

    public void removeEventListener(ChildEventListener listener) { db.unlisten(path, listener); }
}
