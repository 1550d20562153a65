/*
 * Lists the chosen folder's ".bin" files into SoftwareManagerFragment's files and refreshes its
 * adapter. When nothing is found, it shows the empty view and a toast.
 */
package listener;

import android.content.DialogInterface;
import android.view.View;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;
import com.zalritra.radar.fragment.SoftwareManagerFragment;

import java.io.File;
import java.io.IOException;

import bean.DownloadFile;
import util.ToastUtil;

/**
 * The software tab's folder choice (the WeChat download folders 1 and 2, or the app's download
 * folder MyApplication.softDir): the list then shows that folder's ".bin" files.
 */
public class SelectDirListener implements DialogInterface.OnClickListener {
    public static final String WX_DIR_1 = "/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg/Download";
    public static final String WX_DIR_2 = "/storage/emulated/0/tencent/MicroMsg/Download";

    public final SoftwareManagerFragment fragment;

    public SelectDirListener(SoftwareManagerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Dialog items 0 and 1 map to the two fixed folders; any other index, 2 included, maps to
     * MyApplication.softDir.
     */
    public static String dirOf(int which) {
        return which == 0 ? WX_DIR_1 : which == 1 ? WX_DIR_2 : MyApplication.softDir;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File dir = new File(dirOf(which));
        // The list is cleared before reading the folder, so an unreadable folder ends with an
        // empty list rather than the previous folder's files.
        fragment.files.clear();
        // listFiles returns null when the path is not a readable directory, such as a missing
        // folder, and then nothing is added.
        File[] found = dir.listFiles();
        if (found != null) {
            for (File f : found) {
                // Only plain files count, so a directory named "x.bin" is skipped. The suffix test
                // is case-sensitive, so a file ending in ".BIN" is not listed.
                if (f.isFile() && f.getName().endsWith(".bin")) {
                    DownloadFile file = new DownloadFile();
                    file.fileName = f.getName();
                    file.dirPath = path(dir);
                    fragment.files.add(file);
                }
            }
        }
        fragment.adapter.notifyDataSetChanged();
        boolean none = fragment.files.isEmpty();
        fragment.noSoftwareView.setVisibility(none ? View.VISIBLE : View.GONE);
        if (none) {
            ToastUtil.show(fragment.getString(R.string.no_software_in_dir));
        }
    }

    /**
     * The canonical path resolves links and ".." parts; when resolving throws IOException, the
     * absolute path is kept instead.
     */
    private static String path(File dir) {
        try {
            return dir.getCanonicalPath();
        } catch (IOException e) {
            return dir.getAbsolutePath();
        }
    }
}
