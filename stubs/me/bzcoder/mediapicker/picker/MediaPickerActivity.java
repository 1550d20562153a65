/*
 * Stands in for the media picker library's own album and camera screens (me.bzcoder.mediapicker,
 * not served by the registries). A plain replacement: it hands the choice to the platform's
 * document picker or camera and returns file paths the way the library does.
 */
package me.bzcoder.mediapicker.picker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.bzcoder.mediapicker.camera.CameraPickerLauncher;
import me.bzcoder.mediapicker.photo.PhotoPickerLauncher;

/**
 * Album ({@link #MODE_ALBUM}): the platform picker with the filter's MIME types (several files
 * when maxSelectCount is above 1); each picked file is copied into the cache and its path
 * returned in {@link PhotoPickerLauncher#EXTRA_PATHS}, at most maxSelectCount of them; pictures
 * over maxImageSizeMb and videos over maxVideoSizeMb or under minDuration are left out with a
 * toast. Camera ({@link #MODE_PICTURE}, {@link #MODE_VIDEO}): the platform camera writes into a
 * cache file (through the app's FileProvider, authority package + ".fileprovider"), returned in
 * {@link CameraPickerLauncher#EXTRA_PATHS}; with no camera or no camera permission the result is
 * {@link CameraPickerLauncher#RESULT_NO_CAMERA}. A cancel returns RESULT_CANCELED.
 */
public class MediaPickerActivity extends Activity {
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_ALBUM = 0;
    public static final int MODE_PICTURE = 1;
    public static final int MODE_VIDEO = 2;
    static final int PLATFORM_REQUEST = 1;

    PickerConfig config;
    int mode;
    /** Where the camera writes. */
    String outputPath;

    public static Intent intent(Context context, PickerConfig config, int mode) {
        return new Intent(context, MediaPickerActivity.class)
                .putExtra(EXTRA_CONFIG, config)
                .putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (PickerConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (config == null) {
            config = new PickerConfig();
        }
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_ALBUM);
        if (savedInstanceState != null) {
            outputPath = savedInstanceState.getString("outputPath");
            return;
        }
        if (mode != MODE_ALBUM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PLATFORM_REQUEST);
            return;
        }
        open();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            open();
        } else {
            unavailable();
        }
    }

    /** Starts the platform picker or camera; none there gives up. */
    void open() {
        Intent platform = mode == MODE_ALBUM ? albumIntent() : cameraIntent();
        try {
            if (platform != null) {
                startActivityForResult(platform, PLATFORM_REQUEST);
                return;
            }
        } catch (ActivityNotFoundException | SecurityException e) {
            // handled below
        }
        unavailable();
    }

    void unavailable() {
        if (mode == MODE_ALBUM) {
            Toast.makeText(this, "没有可用的相册", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        } else {
            setResult(CameraPickerLauncher.RESULT_NO_CAMERA);
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("outputPath", outputPath);
    }

    Intent albumIntent() {
        String[] types = config.filter == null ? new String[]{"image/*"} : config.filter.mimeTypes();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(types.length == 1 ? types[0] : "*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.maxSelectCount > 1);
        return intent;
    }

    Intent cameraIntent() {
        boolean video = mode == MODE_VIDEO;
        File dir = new File(getCacheDir(), "camera");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File out = new File(dir, (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        outputPath = out.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", out);
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (video && config.maxDuration > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, config.maxDuration / 1000);
        }
        if (video && config.maxVideoSizeMb > 0) {
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, config.maxVideoSizeMb * 1024L * 1024L);
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PLATFORM_REQUEST || resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        String extra;
        if (mode == MODE_ALBUM) {
            extra = PhotoPickerLauncher.EXTRA_PATHS;
            int max = config.maxSelectCount;
            for (Uri uri : uris(data)) {
                if (paths.size() >= max) {
                    Toast.makeText(this, "最多选择" + max + "个", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Each pick comes back as the path of a copy under the cache, where the library
                // hands back the picked file's own path. A caller that deletes or moves a returned
                // file therefore touches only the copy.
                String path = copyToCache(uri, paths.size());
                if (path != null && accept(path, uri)) {
                    paths.add(path);
                }
            }
        } else {
            extra = CameraPickerLauncher.EXTRA_PATHS;
            File out = outputPath == null ? null : new File(outputPath);
            if ((out == null || out.length() == 0) && data != null && data.getData() != null) {
                // a camera that ignored EXTRA_OUTPUT and answered with its own file
                String copied = copyToCache(data.getData(), 0);
                out = copied == null ? null : new File(copied);
            }
            if (out != null && out.length() > 0) {
                paths.add(out.getAbsolutePath());
            }
        }
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(extra, paths));
        }
        finish();
    }

    static List<Uri> uris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /** The size and length limits of the config; false (with a toast) when the file breaks one. */
    boolean accept(String path, Uri uri) {
        String type = getContentResolver().getType(uri);
        boolean video = type != null ? type.startsWith("video/") : path.toLowerCase().matches(".*\\.(mp4|3gp|mkv|webm|mov)$");
        long size = new File(path).length();
        int maxMb = video ? config.maxVideoSizeMb : config.maxImageSizeMb;
        String refused = null;
        if (maxMb > 0 && size > maxMb * 1024L * 1024L) {
            refused = "文件超过" + maxMb + "MB";
        } else if (video && config.minDuration > 0) {
            long ms = durationMs(path);
            if (ms >= 0 && ms < config.minDuration) {
                refused = "视频短于" + config.minDuration / 1000 + "秒";
            }
        }
        if (refused != null) {
            new File(path).delete();
            Toast.makeText(this, refused, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    static long durationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? -1 : Long.parseLong(d);
        } catch (RuntimeException e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // released anyway
            }
        }
    }

    /** Copies the content into cache/picked/ and returns the copy's path, null when it cannot be read. */
    String copyToCache(Uri uri, int index) {
        String name = null;
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // no name: one is made below
        }
        if (name == null) {
            name = uri.getLastPathSegment() == null ? "media" : uri.getLastPathSegment();
        }
        File dir = new File(getCacheDir(), "picked");
        dir.mkdirs();
        File out = new File(dir, System.currentTimeMillis() + "_" + index + "_" + new File(name).getName());
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream o = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buff = new byte[8192];
            int read;
            while ((read = in.read(buff)) != -1) {
                o.write(buff, 0, read);
            }
            return out.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            out.delete();
            return null;
        }
    }
}
