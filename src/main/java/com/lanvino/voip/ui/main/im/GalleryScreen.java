/*
 * Builds a thumbnail grid in onCreate, starts the image load from onStart once storage permission
 * is held, and fills the grid when the presenter's IMAGES_LOADED event arrives. ThumbnailAdapter
 * keeps the paths and asks ThumbnailLoader for each cell's image, which it decodes from the file
 * at a reduced size. A tap returns the chosen path and closes the screen.
 */
package com.lanvino.voip.ui.main.im;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device's images; the one tapped goes back to the conversation under IMAGES_TO_SEND
 * (its file path), which sends it. The title is the SENDER_NAME the conversation passes.
 */
@Layout(R.layout.gallery_screen)
public class GalleryScreen extends AbstractScreen<GalleryPresenter> implements AdapterView.OnItemClickListener {

    @Inject(id = R.id.gallery_grid, col = false)
    private GridView mGrid;
    @Inject(id = R.id.gallery_empty, col = false)
    private TextView mEmpty;

    /**
     * Created in onCreate. The event handler and the click handler both use it, so it must exist
     * before the load starts.
     */
    private ThumbnailAdapter mAdapter;
    private String mSenderName;

    @Override
    public void onCreate(@Nullable Bundle args) {
        super.onCreate(args);
        // Null arguments or a missing sender name leave the title null.
        mSenderName = args == null ? null : args.getString(GlobalConstants.KEY_SENDER_NAME);
        // The loader targets the same list_item_size dimension as each cell's height, so decoded
        // images come out close to the size they are drawn at.
        mAdapter = new ThumbnailAdapter(new ThumbnailLoader(getActivity(),
                getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_size)));
        mGrid.setAdapter(mAdapter);
        mGrid.setEmptyView(mEmpty);
        mGrid.setOnItemClickListener(this);
    }

    @Override
    public void onStart(@Nullable Bundle args) {
        super.onStart(args);
        // Subscribing before loadImages means the background result has a receiver.
        getPresenter().subscribe(this);
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Without the permission, the load waits for onRequestPermissionsResult, and a denial
            // leaves the empty view showing.
            getPresenter().loadImages();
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
        if (requestCode == GlobalConstants.CP_PERMISSION_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getPresenter().loadImages();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        if (event.getType() == GalleryPresenter.Events.IMAGES_LOADED) {
            // The presenter sends an ArrayList of String, so the cast holds. The adapter's list is
            // replaced and the grid is redrawn.
            mAdapter.setPaths((List<String>) event.getData());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (shouldPublishResult()) {
            Bundle result = new Bundle();
            // getItem returns the path at that position. It is sent as a one-element array under
            // the key the conversation reads for images to send.
            result.putStringArray(GlobalConstants.KEY_IMAGES_TO_SEND, new String[]{mAdapter.getItem(position)});
            publishResult(result);
        }
        dismissScreenHolderDialog();
    }

    @NonNull
    @Override
    protected Class<? extends GalleryPresenter> getPresenterClass() {
        return GalleryPresenter.class;
    }

    @Override
    public String getTitle() {
        return mSenderName;
    }

    /** One square thumbnail per image, loaded by the thumbnail loader. */
    private static class ThumbnailAdapter extends BaseAdapter {
        private final AbstractImageLoader mLoader;
        /**
         * Empty until the first load, so the grid has no cells and the empty view appears.
         */
        private List<String> mPaths = new ArrayList<>();

        ThumbnailAdapter(AbstractImageLoader loader) {
            mLoader = loader;
        }

        void setPaths(List<String> paths) {
            // Keeps the given list itself rather than a copy.
            mPaths = paths;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public String getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views can be cast because this adapter only ever creates ImageViews.
            ImageView view = (ImageView) convertView;
            if (view == null) {
                int size = parent.getResources().getDimensionPixelSize(R.dimen.list_item_size);
                view = new ImageView(parent.getContext());
                // The width fills the grid column and the height is the fixed item size, with the
                // image center-cropped into the cell.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // The path is passed as the load's data, which processBitmap expects to be a file
            // path.
            mLoader.loadImage(getItem(position), null, view);
            return view;
        }
    }

    /** Decodes each image off the main thread, at about the cell's size, through the app's image cache. */
    private static class ThumbnailLoader extends AbstractImageLoader {
        ThumbnailLoader(@NonNull Context context, int size) {
            super(context, size);
        }

        @Nullable
        @Override
        protected Bitmap processBitmap(@Nullable Object data) {
            // The data is the path string the adapter passed to loadImage.
            String path = String.valueOf(data);
            int size = getImageSize();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image's width and height, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = 1;
            // Doubles the sample size while one more halving still leaves both sides at least the
            // target size. For a 4000x3000 image and a size of 200, a sample size of 8 gives
            // 500x375, while 16 would give 250x187, below 200, so 8 is used. A file that cannot be
            // read has its bounds set to -1, so the loop is skipped.
            while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            // The second pass decodes the pixels at that sample size and returns null if the file
            // cannot be decoded.
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }
    }
}
