package com.lanvino.voip.ui.main.im;

import android.os.Environment;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Browses the device's storage, one folder at a time: folders first, then files, each by name.
 * A folder other than the storage root starts with its parent.
 */
public class FilePickerPresenter extends AbstractPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        /** data: the entries of the folder now shown (List of File) */
        FOLDER_LOADED;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    private final File mRoot = Environment.getExternalStorageDirectory();
    private File mFolder = mRoot;

    public File getFolder() {
        return mFolder;
    }

    /** The parent entry of a listing (shown as ".."). */
    public boolean isParentOf(File entry) {
        return !mFolder.equals(mRoot) && entry.equals(mFolder.getParentFile());
    }

    /** Shows the current folder again, or the given one. */
    public void open(File folder) {
        if (folder != null) {
            mFolder = folder;
        }
        final File current = mFolder;
        offloadLightWork(() -> {
            List<File> entries = new ArrayList<>();
            File[] children = current.listFiles();
            if (children != null) {
                Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory()
                        ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
                for (File child : children) {
                    if (child.canRead() && !child.isHidden()) {
                        entries.add(child);
                    }
                }
            }
            if (!current.equals(mRoot) && current.getParentFile() != null) {
                entries.add(0, current.getParentFile());
            }
            firePresenterEvent(Events.FOLDER_LOADED, Collections.unmodifiableList(entries));
        });
    }
}
