/*
 * Recolors the Toolbar set as the customizer target, using background and foreground colors read
 * from settings plus a brand color for pressed states and backgrounds. applyChanges walks the
 * toolbar's direct children, every menu item of each ActionMenuView, and a trailing overflow
 * button. It recolors icons and texts and sets brand backgrounds. Icons that match a process-wide
 * set of presence and account-status bitmaps keep their own colors. When raw logos are enabled,
 * listed menu items keep their icons. The target must be set before applyChanges.
 */
package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.TintAwareDrawable;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Utils;

import java.util.HashSet;
import java.util.Set;

public class ToolbarCustomizer extends AbstractCustomizer {

  private static final String LOG_TAG = "ToolbarCustomizer";

  private Coloring mFactory = Coloring.get();

  private ISettingsCtrlActions mSettings;
  /**
   * Read once in the constructor; a later change of the setting does not affect an existing
   * instance.
   */
  private boolean mUseRawLogos;

  /**
   * Captured by applyChanges; TextViews whose text equals it get no recoloring in
   * recolorViewForeground and no background in setBackground.
   */
  private String mTitleText = "";

  /**
   * Static and shared by all instances; it is filled by the first constructor call that finds it
   * null.
   */
  private static Set<Bitmap> BITMAP_SET;

  /**
   * Icons listed here keep their own colors wherever their bitmap shows up in the toolbar.
   */
  @DrawableRes
  private static final int[] DO_NOT_COLOR = {R.drawable.ic_presence_available,
      R.drawable.ic_presence_away, R.drawable.ic_presence_busy, R.drawable.ic_presence_disturb,
      R.drawable.ic_presence_on_phone, R.drawable.ic_presence_offline, R.drawable.ic_presence_unknown,
      R.drawable.ic_presence_connected, R.drawable.ic_presence_busy, R.drawable.ic_presence_watch,
      R.drawable.ic_presence_pending_authorization, R.drawable.account_status_disabled,
      R.drawable.account_status_trying_to_register, R.drawable.account_status_registred,
      R.drawable.account_status_registred_outgoing, R.drawable.account_status_registration_failed,
      R.drawable.account_status_registration_failed, R.drawable.icon_group_available,
      R.drawable.icon_group_disabled, R.drawable.im_sms_icon};

  /**
   * Menu item ids whose icons stay uncolored when mUseRawLogos is true.
   */
  private static final Set<Integer> ITEMS_THAT_USE_RAW_LOGOS = new HashSet<>();

  static {
    ITEMS_THAT_USE_RAW_LOGOS.add(R.id.secondary_tablet_menu_logo);
  }

  public ToolbarCustomizer(@NonNull Context context, IController controller) {
    super(context);
    // A null settings-events object is rejected here, so every later getBool and getStr call has a
    // target.
    mSettings = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
    if (mSettings == null) {
      throw new IllegalArgumentException("Controllers must be non-null!");
    }
    mUseRawLogos = mSettings.getBool(ESetting.UseRawLogoImages);
    // Each listed drawable is cast to BitmapDrawable and its bitmap stored; only the first
    // construction pays this cost.
    if (BITMAP_SET == null) {
      BITMAP_SET = new HashSet<>(DO_NOT_COLOR.length);
      for (@DrawableRes int drawableId : DO_NOT_COLOR) {
        BitmapDrawable drawable = (BitmapDrawable) AndroidUtils.getDrawable(getContext(), drawableId);
        BITMAP_SET.add(drawable.getBitmap());
      }
    }
  }

  @Override
  public void applyChanges() {

    // Without a target, crashInDebug is called and the method returns with nothing changed.
    if (mTarget == null) {
      Utils.crashInDebug(LOG_TAG, "Target should be set prior to this call");
      return;
    }
    // This overwrites the field, so a later applyChanges call also sees ColorNavBar.
    if (mBackgroundColor == ESetting.ColorTransparent) {
      mBackgroundColor = ESetting.ColorNavBar;
    }

    int brandColor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));

    int backgroundColor = mFactory.decodeColor(mSettings.getStr(mBackgroundColor));
    int foregroundColor;

    // When inverse, or when the foreground setting is transparent, the foreground is the contrast
    // color computed from the background instead of a configured value.
    if (mIsInverse || mForegroundColor == ESetting.ColorTransparent) {
      foregroundColor = mFactory.getContrastColor(backgroundColor);
    } else {
      foregroundColor = mFactory.decodeColor(mSettings.getStr(mForegroundColor));
    }

    Toolbar toolbar = (Toolbar) mTarget;

    // A null title becomes the string "null".
    mTitleText = String.valueOf(toolbar.getTitle());

    mTarget.setBackgroundColor(backgroundColor);

    try {
      TextView titleText = (TextView) toolbar.findViewById(R.id.screen_toolbar_title);
      if(titleText!=null) {
        titleText.setTextColor(foregroundColor);
      }
    } catch (Throwable e) { /* not all of the toolbars have a TextView with this id */ }

    toolbar.setTitleTextColor(foregroundColor);
    toolbar.setSubtitleTextColor(foregroundColor);

    // Each direct child is recolored itself first; then its kind decides how its contents and
    // background are treated.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View toolbarChild = toolbar.getChildAt(i);

      recolorViewForeground(toolbarChild, foregroundColor, brandColor);

      if (toolbarChild instanceof ActionMenuView) {
        ActionMenuView actionMenuView = ((ActionMenuView)toolbarChild);

        for (int ii = 0; ii < actionMenuView.getMenu().size(); ii++) {

          // An item with a custom action view has its badgeable_item_icon image recolored, unless
          // it uses a raw logo; its brand background is always set.
          View actionView = actionMenuView.getMenu().getItem(ii).getActionView();

          if (actionView != null) {
            if (!useRawLogo(actionView.getId())) {
              ImageView viewToColor = (ImageView) actionView.findViewById(R.id.badgeable_item_icon);
              recolorViewForeground(viewToColor, foregroundColor, brandColor);
            }
            setBackground(actionView, brandColor);
          } else {
            int themeMenuId = actionMenuView.getMenu().getItem(ii).getItemId();
            Drawable drawable = actionMenuView.getMenu().getItem(ii).getIcon();
            // The child showing this item is looked up. It is null when the item is hidden or in
            // the overflow, and both later calls accept null.
            View menuChild = findMenuItemView(actionMenuView, actionMenuView.getMenu().getItem(ii));
            // An item with no icon still gets a contrast state drawable built around null.
            if (!useRawLogo(themeMenuId) && (drawable == null || shouldRecolor(drawable))) {
              drawable = mFactory.createContrastStateDrawable(foregroundColor, brandColor, true, drawable);
              // We need to re-set the drawable so we can correcty update ActionMenuView's children.
              actionMenuView.getMenu().getItem(ii).setIcon(null);
              actionMenuView.getMenu().getItem(ii).setIcon(drawable);
              recolorViewForeground(menuChild, foregroundColor, brandColor);
            }
            setBackground(menuChild, brandColor);
          }
        }

        // The overflow button is not a menu item, so the loop above never reaches it.
        colorAdditionalOverflowButtons(brandColor, foregroundColor, actionMenuView);
      } else {
        // For other ViewGroups only the direct children are recolored and given backgrounds; the
        // group itself keeps its background.
        if (toolbarChild instanceof ViewGroup) {
          for (int j = 0; j < ((ViewGroup) toolbarChild).getChildCount(); j++) {
            View viewChild = ((ViewGroup) toolbarChild).getChildAt(j);
            recolorViewForeground(viewChild, foregroundColor, brandColor);
            setBackground(viewChild, brandColor);
          }
        } else {
          setBackground(toolbarChild, brandColor);
        }
      }
    }
  }

   private void colorAdditionalOverflowButtons(int brandColor, int foregroundColor, ActionMenuView actionMenuView) {
    // On an empty ActionMenuView the index is -1 and getChildAt returns null, so the null check
    // below covers it.
    int lastChildIndex = actionMenuView.getChildCount() - 1;
    View lastChild = actionMenuView.getChildAt(lastChildIndex);
    // The overflow button is recognized by its class simple name containing "OverflowMenuButton".
    boolean hasOverflowMenuButton = lastChild != null &&
            lastChild.getClass().getSimpleName().contains("OverflowMenuButton");
    if(hasOverflowMenuButton) {
      recolorViewForeground(lastChild, foregroundColor, brandColor);
      setBackground(lastChild, brandColor);
    }
  }

  /**
   * Wrapper or tint-aware image drawables are wrapped with contrast state colors, and other
   * drawables are replaced by a contrast state drawable. TextViews other than the title get state
   * colors plus a ColoringTouchListener.
   */
  private void recolorViewForeground(@Nullable View view, int foregroundColor, int brandColor) {
    if (view instanceof ImageView) {
      ImageView viewToColor = (ImageView) view;
      Drawable retVal;
      Drawable currentDrawable = viewToColor.getDrawable();
      if (shouldRecolor(currentDrawable)) {
        if (currentDrawable instanceof DrawableWrapper || currentDrawable instanceof DrawableWrapper
            || currentDrawable instanceof TintAwareDrawable) {
          ColorStateList colorStateList = mFactory.createContrastStateColors(foregroundColor, brandColor);
          retVal = mFactory.colorDrawableWrap(currentDrawable, colorStateList);
        } else {
          retVal = mFactory.createContrastStateDrawable(foregroundColor, brandColor, true, currentDrawable);
        }
        viewToColor.setImageDrawable(retVal);
      }

    } else if (view instanceof TextView) {
      TextView viewToColor = (TextView) view;
      if (shouldRecolor(viewToColor)) {
        if (!TextUtils.equals(viewToColor.getText(), mTitleText)) {
          viewToColor.setTextColor(mFactory.createContrastStateColors(foregroundColor, brandColor));
          view.setOnTouchListener(new ColoringTouchListener(viewToColor, foregroundColor, brandColor));
        }
      }
    }
  }

  /**
   * Null gives false, and a BitmapDrawable matching a protected icon gives false; any other
   * drawable gives true.
   */
  private boolean shouldRecolor(Drawable currentDrawable) {
    if (currentDrawable == null) {
      return false;
    }
    if (currentDrawable instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) currentDrawable).getBitmap();
      return !containedInSet(bitmap);
    }
    return true;
  }

  /**
   * The "NO_RECOLOR" tag opts a view out, as does any compound drawable that is a protected icon.
   */
  private boolean shouldRecolor(TextView viewToColor) {
    if ("NO_RECOLOR".equals(viewToColor.getTag())) {
      return false;
    }
    Drawable[] compoundDrawables = viewToColor.getCompoundDrawables();
    for (Drawable drawable : compoundDrawables) {
      if (drawable != null && !shouldRecolor(drawable)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares pixel content with sameAs, so a linear scan is used instead of a hash lookup.
   */
  private boolean containedInSet(Bitmap bitmap) {
    for (Bitmap myBitmap : BITMAP_SET) {
      if (myBitmap.sameAs(bitmap)) {
        return true;
      }
    }
    return false;
  }

  private void setBackground(@Nullable View view, int brandColor) {
    boolean isTitle = view instanceof TextView && TextUtils.equals(((TextView) view).getText(), mTitleText);
    if (view != null && !isTitle) {
      // Null views and the title TextView are skipped.
      view.setBackground(mFactory.createBackgroundDrawable(0, brandColor, brandColor, true));
    }
  }

  @Nullable
  private View findMenuItemView(ActionMenuView actionMenuView, MenuItem item) {
    for (int c = 0; c < actionMenuView.getChildCount(); c++) {
      View child = actionMenuView.getChildAt(c);
      // Matches the child whose item data is this exact MenuItem instance.
      if (child instanceof MenuView.ItemView && ((MenuView.ItemView) child).getItemData() == item) {
        return child;
      }
    }
    return null;
  }

  private boolean useRawLogo(int menuItemId) {
    return mUseRawLogos && ITEMS_THAT_USE_RAW_LOGOS.contains(menuItemId);
  }

}
