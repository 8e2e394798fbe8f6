package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file kept in one of the app's storage folders (FileUtil.FileType), shared with other apps
 * through the app's FileProvider.
 */
public class StoredFile implements Parcelable {
    private final File file;

    /** A new, uniquely named file with the given extension in the folder of fileType. */
    public StoredFile(Context context, FileUtil.FileType fileType, String extension) {
        this(FileUtil.getFileInDirectory(context, fileType, System.currentTimeMillis() + "." + extension));
    }

    private StoredFile(File file) {
        this.file = file;
    }

    public static StoredFile fromPath(String path) {
        return path == null ? null : new StoredFile(new File(path));
    }

    /** The stored file of the folder of fileType that the (FileProvider or file) uri names, or null. */
    public static StoredFile fromUri(Context context, FileUtil.FileType fileType, Uri uri) {
        if (uri == null || uri.getLastPathSegment() == null) {
            return null;
        }
        return new StoredFile(FileUtil.getFileInDirectory(context, fileType, new File(uri.getLastPathSegment()).getName()));
    }

    /** Copies the content the uri points to into a new file of the folder of fileType; null if it can't be read. */
    public static StoredFile createFromUri(Context context, FileUtil.FileType fileType, Uri uri) {
        String name = uri.getLastPathSegment() == null ? String.valueOf(System.currentTimeMillis()) : new File(uri.getLastPathSegment()).getName();
        StoredFile storedFile = new StoredFile(FileUtil.getFileInDirectory(context, fileType, name));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(storedFile.file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
        return storedFile;
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * @return true if the file can be created: its folder exists or can be made.
     */
    public boolean isAvailable() {
        File folder = file.getParentFile();
        return folder != null && (folder.isDirectory() || folder.mkdirs());
    }

    public boolean delete() {
        return file.delete();
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public Uri getUri(Context context) {
        return FileProvider.getUriForFile(context, FileUtil.getFileProviderAuthority(context), file);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file.getAbsolutePath());
    }

    public static final Parcelable.Creator<StoredFile> CREATOR = new Parcelable.Creator<StoredFile>() {
        @Override
        public StoredFile createFromParcel(Parcel source) {
            return new StoredFile(new File(source.readString()));
        }

        @Override
        public StoredFile[] newArray(int size) {
            return new StoredFile[size];
        }
    };
}
