/*
 * Shows one floating call head per call as a window-manager overlay on top of other apps. A caller
 * passes update() a diff of added, deleted and unchanged CallHeadData plus a visibility flag.
 * update wraps each entry in a new CallHead view and reconciles the three sets against the views
 * already attached, then detaches obsolete heads, refreshes existing ones and attaches new ones.
 * mHeadImages tracks the attached views and is changed only through addViewWithoutCrashing and
 * removeViewWithoutCrashing. onCreate must run before update, since it sets up the window manager,
 * the view set and the static instance that get() returns.
 */
package com.lanvino.common.controller.callhead;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lanvino.common.R;
import com.lanvino.common.customelements.internal.views.CallHead;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;

import java.util.HashSet;
import java.util.Set;

public class CallHeadService extends Service {

    /**
     * Size in dp; getLayoutParamsForImageView multiplies it by the display density to get pixels.
     */
    public static final int HEAD_SIZE = 72;

    private static CallHeadService mThis;

    private final static String TAG = "CallHeadService";
    /**
     * Views currently attached to the window manager; a view enters only after addView succeeds
     * and leaves only after removeView succeeds.
     */
    private Set<CallHead> mHeadImages;
    private WindowManager mWindowManager;
    /**
     * Controller handed to every CallHead built here; it is replaced on each update and pushed to
     * the heads already attached.
     */
    private ICallHeadCtrlActions mCallHeadC;

    /**
     * Returns null until onCreate has run. After that it holds the latest created instance until it is destroyed.
     */
    public static CallHeadService get() { return mThis; }

    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;
        mWindowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        mHeadImages = new HashSet<>();
    }

    /**
     * Builds a fresh view for each data entry. An entry whose view cannot be built is logged and
     * skipped, so the result can be smaller than the input, and null input gives an empty set.
     */
    private Set<CallHead> createCallHeadImageSetFromCallHeads(Set<CallHeadData> aHeads) {
        if (aHeads == null) return new HashSet<>();
        Set<CallHead> ret = new HashSet<>();
        for (CallHeadData c : aHeads) {
            try {
                ret.add(new CallHead(this, c, mCallHeadC));
            } catch (Exception ex) {
                Log.w(TAG, "Error while creating a CallHead ", ex);
            }
        }
        return ret;
    }

    public synchronized void update(ICallHeadCtrlActions aConvActions, CallHeadsUpdateInfo aDiff){
        Log.d(TAG, "update()");
        mCallHeadC = aConvActions;
        // Default picture used for any head that has no image of its own; tablets and phones use
        // different drawables.
        int defaultPictureId = (AndroidUtils.Screen.isTablet(this)
                ? R.drawable.contact_default_picture
                : R.drawable.default_avatar);

        Set<CallHead> added = createCallHeadImageSetFromCallHeads(aDiff.added);
        Set<CallHead> deleted = createCallHeadImageSetFromCallHeads(aDiff.deleted);
        Set<CallHead> same = createCallHeadImageSetFromCallHeads(aDiff.same);
        boolean showHeads = aDiff.showHeads;

        // Must run before the loops below: it moves already attached heads from added into same
        // and drops deleted heads that are not attached.
        removeMaliciousData(added, deleted, same);
        
        for (CallHead h : mHeadImages) h.setController(mCallHeadC);

        // dispose OBSOLETE
        for (CallHead obsolete : deleted) {
            CallHead registered = null;
            // Matches by hashCode rather than identity, because the views in deleted are freshly
            // built and are not the attached instances.
            for (CallHead h : mHeadImages){
                if (obsolete.hashCode() == h.hashCode()) { registered = h;  break; }
            }
            if (registered == null) {
                // I can't believe it, we do not have a reference to it!
                Log.e(TAG, "Did not find a head reference!");
                added.add(obsolete); // Well, update is not possible only addition
            } else {
                // Listeners and image are cleared before the view is detached from the window.
                registered.setOnTouchListener(null);
                registered.setOnClickListener(null);
                registered.setHeadImage(null);
                registered.setVisibility(View.GONE);
                removeViewWithoutCrashing(mHeadImages, mWindowManager, registered);
            }
        }

        // update the EXISTED
        for (CallHead existed : same) {
            CallHead registered = null;
            for (CallHead h : mHeadImages){
                if (existed.hashCode() == h.hashCode()) { registered = h;  break; }
            }
            if (registered == null) {
                // I can't believe it, we do not have a reference to it!
                Log.e(TAG, "Did not find a head reference!");
                added.add(existed); // Well, update is not possible only addition
                continue;
            }
            
            // These params carry the head's current position, including any drag applied by its
            // touch listener.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams)registered.getLayoutParams();

            // A head with no params, or one sitting at 0,0, is skipped, so it keeps its old image,
            // visibility and alpha for this pass.
            if (params == null || (params.x == 0 && params.y == 0)) {
                Log.e(TAG, "Something is wrong, params do not exist");
                continue;
            }
        	
            // Falls back to the default drawable, applied only if it yields a bitmap with non-zero
            // size; if the drawable is not a BitmapDrawable, the cast error is caught and logged.
            if(registered.getHead().getImage() == null) {
                Bitmap facesHashHead = null;
                try {
                    Drawable d = AndroidUtils.getDrawable(this, defaultPictureId);
                    facesHashHead = d != null ? ((BitmapDrawable)d).getBitmap() : null;
                } catch(Throwable ex){ Log.e(TAG, "update: Error.", ex); }
                if (facesHashHead != null && facesHashHead.getWidth() > 0 && facesHashHead.getHeight() > 0) {
                	registered.setHeadImage(facesHashHead);
                }
            } else {
                registered.setHeadImage(registered.getHead().getImage());
            }

            registered.setVisibility(showHeads ? View.VISIBLE : View.GONE);
            
            // A call on hold, locally or remotely, is drawn at 60% opacity.
            if (registered.getHead().getCallData().getOnHold() || registered.getHead().getCallData().getRemoteHold()) {
                params.alpha = 0.6f;
            } else {
                params.alpha = 1.0f;
            }
            
            registered.setLayoutParams(params);

            // notify the view that the params updated
            registered.updateIcon();

            // Detaching and then re-attaching makes the window manager apply the new params; the
            // pair also takes the view out of mHeadImages and puts it back.
            removeViewWithoutCrashing(mHeadImages, mWindowManager, registered);

            addViewWithoutCrashing(mHeadImages, mWindowManager, registered, params);
        }
        
        // create NEW
        for (CallHead a : added) {
            Log.d(TAG, "Add head [" + a + "]");
            // The slot is the number of attached heads plus one, and it grows as each head is
            // added in this loop. For example, with two heads attached and density 2: width 144
            // px, so y = 24 + 144*3 = 456.
            WindowManager.LayoutParams params = getLayoutParamsForImageView(mHeadImages.size() + 1);
            Log.d(TAG, "Created head params ["+params.x+","+params.y+"]. Size is "+params.width+"px");
            // The listener shares this params object, so dragging moves the head by changing these
            // same params.
            a.setOnTouchListener(new CallHeadTouchListener(mWindowManager, params));
            
            if (a.getHead().getImage() == null) {
                Bitmap facesHashHead = null;
                try {
                    Drawable d = AndroidUtils.getDrawable(this, defaultPictureId);
                    facesHashHead = d != null ? ((BitmapDrawable)d).getBitmap() : null;
                } catch(Throwable ex){ Log.e(TAG, "update: Error.", ex); }
                if (facesHashHead != null && facesHashHead.getWidth() > 0 && facesHashHead.getHeight() > 0) {
                    a.setHeadImage(facesHashHead);
                }
            } else {
                a.setHeadImage(a.getHead().getImage());
            }
            
            a.setVisibility(showHeads ? View.VISIBLE : View.GONE);

            if (a.getHead().getCallData().getOnHold() || a.getHead().getCallData().getRemoteHold()) {
                params.alpha = 0.6f;
            } else {
                params.alpha = 1.0f;
            }

            a.setLayoutParams(params);
            
            addViewWithoutCrashing(mHeadImages, mWindowManager, a, params);
        }
    }
    
    /**
     * If addView throws, removal is tried to undo any partial attach, and the result of that
     * removal is returned.
     */
    private boolean addViewWithoutCrashing (Set<CallHead> headRefs, WindowManager aWindowManager, CallHead aView, WindowManager.LayoutParams params) {
        try {
            aWindowManager.addView(aView, params);
            mHeadImages.add(aView);
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Cannot add view "+aView+" to the window manager", ex);
            return removeViewWithoutCrashing(headRefs, aWindowManager, aView);
        }
    }

    private boolean removeViewWithoutCrashing (Set<CallHead> headRefs, WindowManager aWindowManager, CallHead aView) {
        try {
            aWindowManager.removeView(aView);
            // The set is only changed after the window manager call succeeds; if the call fails,
            // the view stays in the set.
            mHeadImages.remove(aView); // This should be alway here. If not then probably it never exited
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Cannot remove view "+aView+" from the window manager", ex);
            return false;
        }
    }
    
    /**
     * For example, if A is attached and arrives in added, A is moved to same. If D arrives in
     * deleted but is not attached, D is dropped. unified collects both cases so they can be
     * removed from added and deleted.
     */
    private void removeMaliciousData(Set<CallHead> added, Set<CallHead> deleted, Set<CallHead> same) {
        Set<CallHead> unified = new HashSet<>();

        for (CallHead a : added) { if (mHeadImages.contains(a)) { unified.add(a); same.add(a); } }
        for (CallHead d : deleted) { if (!mHeadImages.contains(d)) { unified.add(d); } }

        for (CallHead u : unified) {
            added.remove(u);
            deleted.remove(u);
        }
    }

    private WindowManager.LayoutParams getLayoutParamsForImageView(int aIndex) {
    	final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        
        final float scale = this.getResources().getDisplayMetrics().density;
        params.gravity = Gravity.TOP | Gravity.START;
        params.width = (int)Math.ceil((float)HEAD_SIZE * scale);
        params.height = params.width;
        // Margin (12dp) from the top 
        float marginTopY = 12f;        
        params.x = (int)((float)marginTopY * scale);
        // Indexes below 1 are treated as 1, so every head sits at least one head height below the
        // 12dp top margin.
        params.y = (int)((float)marginTopY * scale + params.height * (aIndex < 1 ? 1 : aIndex ));
        return params;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service does not support binding; it is only started and stopped.
        return null;
    }

    @Override
    public synchronized void onDestroy() {
        // Iterates over a copy because removeViewWithoutCrashing removes entries from mHeadImages.
        for (CallHead h : new HashSet<>(mHeadImages)) {
            h.setOnTouchListener(null);
            removeViewWithoutCrashing(mHeadImages, mWindowManager, h);
        }
        // Clearing also drops any view whose removal failed.
        mHeadImages.clear();
        // The static reference is cleared only if it still points to this instance, so a newer
        // instance stays reachable.
        if (mThis == this) mThis = null;
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    public void killService(){
        Log.d(TAG, "Stopping the service..");
        boolean killed = stopService(new Intent(this, getClass()));
        // If stopService reports that nothing was stopped, the service falls back to stopSelf. The
        // log line reflects only the stopService result.
        if (!killed) stopSelf();
        Log.d(TAG, "Service is" + (killed ? "" : " not") + " stopped.");
    }
}
