/*
 * Lets the user browse folders under the external storage root, pick a file and return its path to
 * the caller. pathSegments holds the current location as segments, with the root first. buildPath
 * joins them, and FileStore lists that folder into fileList, which backs fileAdapter. onResume
 * resets the segments to the root plus the split "init_path" extra, so browsing restarts on every
 * resume. Tapping a folder adds a segment, and the parent button drops the last one but never the
 * root. Select returns "file_path" with RESULT_OK, otherwise the RESULT_CANCELED set in onCreate
 * stands. A long press on a file asks for confirmation, deletes it and lists the folder again.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.view.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UP_ActvFileSelect extends Activity {

    /**
     * Index 0 is always the storage root set in onResume. The parent button removes segments only
     * while more than one remains.
     */
    private ArrayList<String> pathSegments = new ArrayList<>();
    private String initPath;
    private String extensionFilter;
    /**
     * Filled in place by FileStore.listFiles and shared with fileAdapter, so the adapter needs
     * only a notify to show new entries.
     */
    private ArrayList<File> fileList = new ArrayList<>();
    private FileListAdapter fileAdapter;
    private TextView pathView;

    // リスト項目クリック
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File file = (File) parent.getAdapter().getItem(position);
            // A folder tap appends its name and relists. A file tap only marks it selected for the
            // Select button.
            if (file.isDirectory()) {
                // フォルダ
                pathSegments.add(file.getName());
                refreshFileList();
            } else {
                // ファイル
                fileAdapter.setSelectedPos(position);
                fileAdapter.notifyDataSetChanged();
            }
        } // onItemClick
    }; // OnItemClickListener

    // リスト項目ロングクリック
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // 削除処理
            File file = (File) parent.getAdapter().getItem(position);
            // Only files open the delete dialog, and a long press on a folder does nothing. The
            // file is highlighted first, so the dialog refers to the row on screen.
            if (file.isFile()) {
                fileAdapter.setSelectedPos(position);
                fileAdapter.notifyDataSetChanged();

                confirmDelete(file);
            }
            // Returns false, so the long press is reported as not consumed.
            return false;
        } // onItemLongClick
    }; // OnItemLongClickListener

    /**
     * Joins segments with "/" and adds no trailing separator. For example, ["/root", "a", "b"]
     * gives "/root/a/b". A null or empty list gives "".
     */
    private String buildPath(ArrayList<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String fragment = list.get(i);
                sb.append(fragment);
                if (i < list.size() - 1) {
                    sb.append("/");
                }
            }
        }
        return sb.toString();
    } // buildPath

    /**
     * The selection is cleared first, so a stale position cannot point into a different folder's
     * list.
     */
    private void refreshFileList() {
        // 選択状態をクリア
        fileAdapter.clearSelection();

        String path = buildPath(pathSegments);
        // An empty path leaves the list and the path label unchanged.
        if (!path.equals("")) {
            // The adapter is notified only when listFiles returns true, but the path label is
            // updated either way.
            if (FileStore.getInstance().listFiles(fileList, path, extensionFilter)) {
                fileAdapter.notifyDataSetChanged();
            }
            pathView.setText(path);
        }
    } // refreshFileList

    // 削除確認
    private void confirmDelete(File file) {
        HtLogger.logMethod();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.com_dlg_delete_title));
        // The file's name is substituted into the format string from resources.
        builder.setMessage(String.format(getString(R.string.com_dlg_delete_msg), file.getName()));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.cmn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the file has already gone, no toast is shown, but the list is still
                // refreshed.
                if (file.exists()) {
                    if (file.delete()) {
                        Toaster.showToast(
                                getApplicationContext(),
                                getString(R.string.com_dlg_delete_deleted), false);
                    } else {
                        Toaster.showToast(
                                getApplicationContext(),
                                getString(R.string.com_dlg_delete_deleteFail), false);
                    }
                }
                // Relisting also clears the selection made by the long press.
                refreshFileList();
            }
        });
        // Choosing No closes the dialog with no action and keeps the highlighted file selected.
        builder.setNegativeButton(getString(R.string.cmn_no), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // 選択
    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A negative position means nothing is selected, and the tap is ignored.
            if (fileAdapter.getSelectedPos() >= 0) {
                File file = (File) fileAdapter.getItem(fileAdapter.getSelectedPos());
                // The file must still exist on disk. Otherwise the screen stays open and nothing
                // is returned.
                if (file != null && file.exists()) {
                    Intent data = new Intent();
                    // The caller reads the chosen path under the "file_path" key.
                    data.putExtra("file_path", file.getPath());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        } // onClick
    }; // OnClickListener

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.up_actv_file_select);

        // Activity intent.
        Intent intent = getIntent();
        initPath = intent.getStringExtra("init_path");
        // The keys must match the ones the caller puts. A missing filter is passed on to FileStore
        // as null, and a missing init_path means browsing starts at the root. RESULT_CANCELED is
        // then set as the default result, so Back or leaving the screen reports a cancel.
        extensionFilter = intent.getStringExtra("extention_filter");
        // 初期値
        setResult(RESULT_CANCELED);

        // obtain interactive components.
        ListView listView = (ListView) findViewById(R.id.lvFileList);
        // The adapter wraps fileList itself, which refreshFileList and onResume change in place.
        fileAdapter = new FileListAdapter(getApplicationContext(), R.layout.up_row_item_file, fileList);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        pathView = (TextView) findViewById(R.id.tvPath);

        Button button = (Button) findViewById(R.id.btnParent);
        button.setOnClickListener(v -> {
            // Stops at one segment so the root is never removed. At the root the button just
            // relists it.
            if (pathSegments != null && pathSegments.size() > 1) {
                pathSegments.remove(pathSegments.size() - 1);
            }
            refreshFileList();
        });

        button = (Button) findViewById(R.id.back);
        button.setOnClickListener(v -> finish());

        button = (Button) findViewById(R.id.btnSelect);
        button.setOnClickListener(selectClickListener);
    } // onCreate

    @Override
    protected void onPause() {
        super.onPause();
        // Uses a fade-out exit animation on every pause.
        overridePendingTransition(0, R.anim.fade_out);
    } // onPause

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_UP_FILESELECT);

        // List clear.
        if (pathSegments != null) {
            pathSegments.clear();
            // Starts from the storage root, then appends each part of init_path. For example,
            // "a/b" gives root, "a", "b".
            pathSegments.add(Environment.getExternalStorageDirectory().getPath());
            if (initPath != null) {
                String[] arrayPaths = initPath.split("/");
                List<String> list = Arrays.asList(arrayPaths);
                pathSegments.addAll(list);
            }
        }
        // The old entries are cleared and shown as gone before relisting, so they do not linger if
        // listFiles returns false.
        if (fileList != null) {
            fileList.clear();
        }
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
        if (pathView != null) {
            // Shows the root until refreshFileList overwrites the label with the full path.
            pathView.setText(Environment.getExternalStorageDirectory().getPath());
        }

        refreshFileList();
    } // onResume

}
