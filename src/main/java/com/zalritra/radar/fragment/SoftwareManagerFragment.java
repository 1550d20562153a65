/*
 * Lists update .bin files found in two fixed download directories, lets the user pick one from
 * that list or from a file-picker result, and starts an update for the picked file after a
 * device-connection check and a confirm dialog. The picked file is kept as a DownloadFile in the
 * select button's tag; the list callback and onActivityResult write it, onClick reads it, and
 * UpdateHandler clears it after an update. Update progress reaches the screen through the
 * UpdateHandler held in handler. loadFileList refills files in place, so the adapter built in
 * onViewCreated keeps showing the current list.
 */
package com.zalritra.radar.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalritra.radar.R;

import adapter.FileListAdapter;
import bean.DownloadFile;
import ble.BleSender;
import dialog.DialogHelper;
import listener.SelectDirListener;
import listener.UpdateCancelListener;
import listener.UpdateConfirmListener;
import util.Logger;
import util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SoftwareManagerFragment extends BaseFragment implements View.OnClickListener {
    public ListView softwareListView;
    /**
     * Backing list of the adapter; loadFileList clears and refills this same instance rather than
     * reassigning it, which is what keeps the adapter in step.
     */
    public List<DownloadFile> files = new ArrayList<>();
    public FileListAdapter adapter;
    public TextView noSoftwareView;
    public Button selectButton;
    /**
     * Static so that UpdateHandler's version-reply callback can set the text without a fragment
     * reference; it holds the view from the most recent onViewCreated.
     */
    public static TextView softwareVersionView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_software, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("onResume");
    }

    /**
     * Handler whose message codes drive the progress dialog, toasts and post-update reset; it is
     * built with the fragment, so it exists before any view callback runs.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new UpdateHandler(this);

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        softwareVersionView = view.findViewById(R.id.tvSoftwareVer);
        Button updateSoftwareButton = view.findViewById(R.id.updateSoftware);
        updateSoftwareButton.setOnClickListener(this);
        selectButton = view.findViewById(R.id.btnSelectSoft);
        selectButton.setOnClickListener(this);
        noSoftwareView = view.findViewById(R.id.tvNoSoftware);
        Button refreshListButton = view.findViewById(R.id.refreshList);
        refreshListButton.setOnClickListener(this);
        softwareListView = view.findViewById(R.id.softwareList);

        // The adapter reports row actions: SELECT stores the row as the chosen file in the button
        // text and tag, while DELETE removes the file only after the user confirms.
        adapter = new FileListAdapter(files, getActivity(), new FileListAdapter.OnItemActionListener() {
            @Override
            public void onItemAction(int index, int action, DownloadFile data) {
                if (action == FileListAdapter.SELECT) {
                    selectButton.setText(data.fileName);
                    selectButton.setTag(data);
                } else if (action == FileListAdapter.DELETE) {
                    // The message is the notice text plus the file name, a newline, the path
                    // label, a full-width colon and the directory, so the user sees exactly which
                    // file will go.
                    String message = getString(R.string.file_delete_confirm_notice) + data.fileName + "\n" + getString(R.string.file_path) + "：" + data.dirPath;
                    DialogHelper.showConfirm(getActivity(), getString(R.string.notice), message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            File file = new File(data.dirPath, data.fileName);
                            // A successful delete reloads the list from disk so the row
                            // disappears, while a failure leaves the list unchanged; the select
                            // button's tag is not touched, so a deleted selection is caught later
                            // by the existence check in onClick.
                            boolean result = file.delete();
                            if (result) {
                                ToastUtil.show(getString(R.string.delete_sucess));
                                loadFileList();
                            } else {
                                ToastUtil.show(getString(R.string.delete_fail));
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            }
        });
        softwareListView.setAdapter(adapter);
        loadFileList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //选择文件回调
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // Runs only for request code 1000 with RESULT_OK; just the first returned path is
            // used, and an empty list leaves the current selection as it was.
            List<String> pathList = data.getStringArrayListExtra("paths");
            if (pathList.size() > 0) {
                // The raw path is toasted before its existence is checked.
                ToastUtil.show("" + pathList.get(0));
                File file = new File(pathList.get(0));
                // A selection is stored only if the file exists; its dirPath and fileName later
                // rebuild the same File in onClick.
                if (file.exists()) {
                    DownloadFile downloadFile = new DownloadFile();
                    downloadFile.dirPath = file.getParent();
                    downloadFile.fileName = file.getName();
                    selectButton.setText(downloadFile.fileName);
                    selectButton.setTag(downloadFile);
                } else {
                    ToastUtil.show(getString(R.string.file_no_exist));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Update path: the checks run in order (a selection in the tag, the file still on disk, a
        // non-null BleSender.connection), and any failed check toasts and returns before a dialog
        // opens.
        if (v.getId() == R.id.updateSoftware) {
            if (selectButton.getTag() == null) {
                ToastUtil.show(getString(R.string.please_select_software));
                return;
            }
            DownloadFile data = (DownloadFile) selectButton.getTag();
            File file = new File(data.dirPath, data.fileName);
            if (file.exists()) {
                String path = file.getAbsolutePath();
                // The file is rebuilt from its absolute path and checked again before the
                // connection check.
                File file1 = new File(path);
                if (file1.exists()) {
                    if (BleSender.connection == null) {
                        ToastUtil.show(getString(R.string.please_connect_device));
                        return;
                    }
                    //提示更新确定框
                    DialogInterface.OnClickListener listener1 = new UpdateConfirmListener(this, file1);
                    //用户取消确认框
                    DialogInterface.OnClickListener listener2 = new UpdateCancelListener(this);
                    // The confirm dialog shows the absolute path as its message;
                    // UpdateConfirmListener receives the fragment and file, UpdateCancelListener
                    // only the fragment.
                    DialogHelper.showConfirm(getActivity(), getString(R.string.confirm_update), path, listener1, listener2);
                } else {
                    ToastUtil.show(getString(R.string.software_no_exsit_select_again));
                }
            } else {
                ToastUtil.show(getString(R.string.software_no_exsit_select_again));
            }
        } else if (v.getId() == R.id.refreshList) {
            // The refresh toast reports success even when no files are found.
            loadFileList();
            ToastUtil.show(getString(R.string.refresh_success));
        } else if (v.getId() == R.id.btnSelectSoft) {
            //选择初始目录
            List<String> dirs = new ArrayList<>();
            // Offers three starting directories, two built from wx_dir with the suffixes 1 and 2
            // plus file_down_dir; SelectDirListener gets the fragment to act on the choice.
            dirs.add(getString(R.string.wx_dir) + "1");
            dirs.add(getString(R.string.wx_dir) + "2");
            dirs.add(getString(R.string.file_down_dir));
            ArrayAdapter<String> arrayAdapter =new ArrayAdapter<>(getActivity(),R.layout.item_listview,dirs);
            DialogHelper.showListDialog(getActivity(), getString(R.string.please_select_init_dir), arrayAdapter, new SelectDirListener(this));
        }
    }

    /**
     * Rebuilds files from the two directories below, first directory's entries first and each in
     * listFiles order. A missing directory or a null or empty listing is skipped, so if neither
     * directory exists the list ends empty and the empty-state text is shown.
     */
    public final void loadFileList() {
        files.clear();
        File file0 = new File("/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg/Download");
        if (file0.exists()) {
            File[] files1 = file0.listFiles();
            if (files1 != null && files1.length > 0) {
                for (File file1 : files1
                ) {
                    // The match is a case-sensitive suffix test on the name only, with no
                    // recursion and no check that the entry is a regular file, so a folder named
                    // x.bin is listed too.
                    if (file1.getName().endsWith(".bin")) {
                        DownloadFile downloadFile = new DownloadFile();
                        downloadFile.fileName = file1.getName();
                        downloadFile.dirPath = file1.getParent();
                        files.add(downloadFile);
                    }
                }
            }
        }
        File file1 = new File("/storage/emulated/0/tencent/MicroMsg/Download");
        if (file1.exists()) {
            File[] files1 = file1.listFiles();
            if (files1 != null && files1.length > 0) {
                for (File file2 : files1
                ) {
                    if (file2.getName().endsWith(".bin")) {
                        DownloadFile downloadFile = new DownloadFile();
                        downloadFile.fileName = file2.getName();
                        downloadFile.dirPath = file2.getParent();
                        files.add(downloadFile);
                    }
                }
            }
        }

        // Notified for an empty list too, so deleted entries leave the list view.
        adapter.notifyDataSetChanged();
        // The empty-state text depends only on the count after both scans, for example hidden when
        // one .bin is found and shown when none is.
        if (files.size() > 0) {
            noSoftwareView.setVisibility(View.GONE);
        } else {
            noSoftwareView.setVisibility(View.VISIBLE);
        }
    }
}
