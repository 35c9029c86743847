/*
 * Stand-in for the phone's media library (the MediaStore provider, part of the device): a
 * ContentProvider over a folder, registered under authority "media" (Robolectric here). Its query
 * on .../images/... or .../video/... gives the folder's image or video files (by extension) with
 * _id, _display_name, _data ("/storage/emulated/0/" + the path in the folder), _size and
 * date_modified (seconds); opening content://media/.../<_id> reads that file.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MediaLibrary extends ContentProvider {
    /** The folder that stands for /storage/emulated/0/. */
    public static File folder;
    private static final List<String> IMAGES = List.of("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp");
    private static final List<String> VIDEOS = List.of("mp4", "3gp", "mkv", "mov", "webm", "avi");

    /** Every file under the folder, sorted; its _id is its place in this list plus one. */
    private static List<Path> files() {
        try (Stream<Path> s = Files.walk(folder.toPath())) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    private static String extension(Path p) {
        String n = p.getFileName().toString();
        return n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean onCreate() { return true; }

    /**
     * Selection, its arguments and sort order are ignored here, unlike MediaStore, which filters
     * and orders rows by them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> kind = uri.getPathSegments().contains("video") ? VIDEOS : IMAGES;
        MatrixCursor c = new MatrixCursor(projection);
        List<Path> files = files();
        for (int i = 0; i < files.size(); i++) {
            Path p = files.get(i);
            if (!kind.contains(extension(p))) continue;
            File f = p.toFile();
            Object[] row = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) {
                switch (projection[k]) {
                    // This _id shifts whenever files are added or removed, unlike MediaStore,
                    // whose ids stay fixed for each item.
                    case "_id": row[k] = i + 1; break;
                    case "_display_name": row[k] = f.getName(); break;
                    case "_data": row[k] = "/storage/emulated/0/" + folder.toPath().relativize(p).toString().replace('\\', '/'); break;
                    case "_size": row[k] = f.length(); break;
                    case "date_modified": row[k] = f.lastModified() / 1000; break;
                    default: row[k] = null;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Path> files = files();
        int i = (int) ContentUris.parseId(uri) - 1;
        if (i < 0 || i >= files.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files.get(i).toFile(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * No MIME type is given in this stub, unlike MediaStore, which returns one such as image/jpeg.
     */
    @Override
    public String getType(Uri uri) { return null; }

    /**
     * Nothing is stored here, unlike MediaStore, which inserts a row and returns its uri.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
