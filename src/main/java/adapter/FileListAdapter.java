/*
 * Shows the caller's list of DownloadFile entries without copying it, so changes to that list
 * appear after the caller notifies the adapter. Each row shows the file's name and folder. Its two
 * buttons report the row's position, the action constant and the file to the listener given at
 * construction, which decides what selecting or deleting means.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalritra.radar.R;

import java.util.List;

import bean.DownloadFile;

/** The software tab's firmware files: name and folder, with "select" (action 0) and "delete" (action 1). */
public class FileListAdapter extends BaseAdapter {
    /**
     * These are the action codes passed to onItemAction.
     */
    public static final int SELECT = 0;
    public static final int DELETE = 1;

    /** Told which row's button was tapped. */
    public interface OnItemActionListener {
        void onItemAction(int index, int action, DownloadFile data);
    }

    public final List<DownloadFile> files;
    public final Context context;
    /**
     * Must not be null, because both buttons call it without a check.
     */
    public final OnItemActionListener listener;

    public FileListAdapter(List<DownloadFile> files, Context context, OnItemActionListener listener) {
        this.files = files;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public DownloadFile getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_soft_file, parent, false);
        final DownloadFile file = files.get(position);
        ((TextView) row.findViewById(R.id.tvFileName)).setText(file.fileName);
        ((TextView) row.findViewById(R.id.tvFilePath)).setText(file.dirPath);
        // The listeners are set again on every bind because recycled rows reuse their views, so
        // the captured position and file always belong to the row now shown.
        row.findViewById(R.id.btnSelectFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemAction(position, SELECT, file);
            }
        });
        row.findViewById(R.id.btnDeleteFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemAction(position, DELETE, file);
            }
        });
        return row;
    }
}
