// Stand-in for the Realtime Database client's reference: a path in the DatabaseServer tree.
package com.google.firebase.database;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = TextUtils.join("/", DatabaseServer.split(path));
    }

    public DatabaseReference child(String pathString) {
        // Accepts any characters, unlike the real client, which throws on paths holding '.', '#',
        // '$', '[' or ']'.
        return new DatabaseReference(path + "/" + pathString);
    }

    /** A new child with a unique, time-ordered key; writes nothing. */
    public DatabaseReference push() {
        return child(DatabaseServer.pushKey());
    }

    public String getKey() {
        return DatabaseServer.key(path);
    }

    public Task<Void> setValue(Object value) {
        Map<String, Object> values = new HashMap<>();
        values.put(path, value);
        return write(values);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) values.put(path + "/" + e.getKey(), e.getValue());
        return write(values);
    }

    private static Task<Void> write(Map<String, Object> values) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            DatabaseServer.update(values);
            source.setResult(null);
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        DatabaseServer.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DatabaseServer.listen(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        DatabaseServer.unlisten(path, listener);
    }

    public void runTransaction(Transaction.Handler handler, boolean fireLocalEvents) {
        // fireLocalEvents is ignored here, unlike the real client, where it decides whether
        // interim transaction states raise local events.
        DatabaseServer.transact(path, handler);
    }
}
