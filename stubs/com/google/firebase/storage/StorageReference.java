// Stand-in for Cloud Storage for Firebase's reference: one object path.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps bytes in FirebaseStorage's shared in-memory map under the raw path string, and does each
 * read, write or delete before returning an already finished task, unlike the real library, which
 * talks to the server asynchronously.
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path.replaceAll("/+$", "");
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString.replaceAll("^/+", ""));
    }

    /** Reads the file (file:// or content://) and keeps its bytes at this path. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            synchronized (FirebaseStorage.objects) {
                FirebaseStorage.objects.put(path, bytes.toByteArray());
            }
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException | RuntimeException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    public Task<Void> delete() {
        synchronized (FirebaseStorage.objects) {
            if (FirebaseStorage.objects.remove(path) == null) return Tasks.forException(notFound());
        }
        return Tasks.forResult(null);
    }

    /** Fails when the object is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes;
        synchronized (FirebaseStorage.objects) {
            bytes = FirebaseStorage.objects.get(path);
        }
        if (bytes == null) return Tasks.forException(notFound());
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new IOException("the maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(bytes.clone());
    }

    private Exception notFound() {
        // Failures here are plain IOExceptions, whereas the real library fails with a
        // StorageException.
        return new IOException("Object does not exist at location: " + path);
    }
}
