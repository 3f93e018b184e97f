/*
 * Connects the folder listing of FilePickerPresenter to a list view. On start it subscribes, then
 * asks for a listing once storage permission is held, either right away or when the permission
 * result comes back. Each FOLDER_LOADED event replaces the shown names and the path. Tapping a
 * folder lists that folder, and tapping a file returns its path and closes the screen.
 */
package com.lanvino.voip.ui.main.im;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.voip.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user walk the storage's folders; the file tapped goes back to the conversation under
 * FILES_TO_SEND (its path), which sends it.
 */
@Layout(R.layout.file_picker_screen)
public class FilePickerScreen extends AbstractScreen<FilePickerPresenter> implements AdapterView.OnItemClickListener {

    @Inject(id = R.id.file_picker_path, col = false)
    private TextView mPath;
    @Inject(id = R.id.file_picker_list, col = false)
    private ListView mList;
    @Inject(id = R.id.file_picker_empty, col = false)
    private TextView mEmpty;

    /**
     * Holds the entries of the last listing, in the same order as the adapter's names, so a tapped
     * position indexes both; it stays empty until the first event.
     */
    private List<File> mEntries = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle args) {
        super.onCreate(args);
        // The empty view shows until a listing arrives, which includes after a denied permission,
        // and also when a listing comes back with no entries.
        mList.setEmptyView(mEmpty);
        mList.setOnItemClickListener(this);
    }

    @Override
    public void onStart(@Nullable Bundle args) {
        super.onStart(args);
        // Subscribing before open means the event fired by the background listing has a receiver.
        getPresenter().subscribe(this);
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            getPresenter().open(null);
        } else {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, GlobalConstants.CP_PERMISSION_WRITE_EXTERNAL_STORAGE,
                    getString(R.string.tFileWritePermissionRequestExplanation));
        }
    }

    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        getPresenter().unsubscribe();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; on denial nothing is listed.
        if (requestCode == GlobalConstants.CP_PERMISSION_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getPresenter().open(null);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        if (event.getType() == FilePickerPresenter.Events.FOLDER_LOADED) {
            // The presenter sends this event with a List of File, so the cast holds.
            mEntries = (List<File>) event.getData();
            List<String> names = new ArrayList<>();
            for (File entry : mEntries) {
                // For example, inside a folder Music just below the storage root, the entries
                // [storage root, Albums folder, song.mp3] show as "..", "Albums/" and "song.mp3".
                names.add(getPresenter().isParentOf(entry) ? ".." : entry.isDirectory() ? entry.getName() + "/" : entry.getName());
            }
            // Read from the presenter, since open changes the current folder before the listing
            // runs.
            mPath.setText(getPresenter().getFolder().getAbsolutePath());
            mList.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.dialog_list_item, names));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File entry = mEntries.get(position);
        // Folders, including the ".." entry, open in place and the screen stays.
        if (entry.isDirectory()) {
            getPresenter().open(entry);
            return;
        }
        if (shouldPublishResult()) {
            Bundle result = new Bundle();
            // Sends a one-element array of the absolute path, under the key the conversation reads
            // for files to send.
            result.putStringArray(GlobalConstants.KEY_FILES_TO_SEND, new String[]{entry.getAbsolutePath()});
            publishResult(result);
        }
        dismissScreenHolderDialog();
    }

    @NonNull
    @Override
    protected Class<? extends FilePickerPresenter> getPresenterClass() {
        return FilePickerPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tSelectFile);
    }
}
