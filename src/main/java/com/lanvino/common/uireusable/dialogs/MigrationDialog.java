/*
 * Builds its whole layout in code when first created: a vertical column with an optional title and
 * message, then a column of buttons. The Builder gathers the options, and the dialog keeps the
 * Builder itself, reading it only in onCreate and in the button actions. Import buttons come from
 * walking every migrate app and asking the package manager whether its package is installed. Each
 * button dismisses the dialog before it calls the listener, if one is set.
 */
package com.lanvino.common.uireusable.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.migrate.IMigrateCtrlActions;

/**
 * The import prompt: a title, a message, one button per app of the family installed here to
 * import from, and a cancel button. It cannot be cancelled by back or outside touches.
 */
public class MigrationDialog extends Dialog {

    /**
     * Told which app the user picked, or that the cancel button was pressed; back presses never
     * reach it, because the dialog is not cancelable.
     */
    public interface OnClickListener {
        void onPerformImport(IMigrateCtrlActions.EMigrateApp app);

        void onCanceled();
    }

    public static Builder createBuilder(@NonNull Activity activity) {
        return new Builder(activity);
    }

    public static final class Builder {
        private final Activity mActivity;
        @ColorInt
        private int mAccentColor = 0xFF000000;
        /**
         * 0 means no title view; the same holds for mMessage.
         */
        @StringRes
        private int mTitle;
        @StringRes
        private int mMessage;
        private int mButtonsGravity = Gravity.END;
        @Nullable
        private String mCancelButtonText;
        private boolean mShowOptions = true;
        @Nullable
        private OnClickListener mListener;

        /**
         * Package-private, so code outside the package gets builders from createBuilder.
         */
        Builder(@NonNull Activity activity) {
            mActivity = activity;
        }

        public Builder setAccentColor(@ColorInt int color) {
            mAccentColor = color;
            return this;
        }

        public Builder setTitle(@StringRes int title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            mMessage = message;
            return this;
        }

        public Builder setButtonsGravity(int gravity) {
            mButtonsGravity = gravity;
            return this;
        }

        public Builder setCancelButtonText(@Nullable String text) {
            mCancelButtonText = text;
            return this;
        }

        public Builder hideOptionButtons() {
            mShowOptions = false;
            return this;
        }

        public Builder setListener(@Nullable OnClickListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The dialog keeps this Builder rather than a copy, so setter calls made before the dialog
         * is first shown still reach onCreate.
         */
        public MigrationDialog build() {
            return new MigrationDialog(this);
        }
    }

    private final Builder mBuilder;

    private MigrationDialog(@NonNull Builder builder) {
        super(builder.mActivity);
        mBuilder = builder;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = mBuilder.mActivity;
        // 16 dp in pixels: at density 2.0 this is 32 px around the content, and the message gets
        // half of it, 16 px, above and below.
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        if (mBuilder.mTitle != 0) {
            TextView title = new TextView(activity);
            title.setText(mBuilder.mTitle);
            title.setTextSize(20);
            title.setTextColor(mBuilder.mAccentColor);
            root.addView(title);
        }
        if (mBuilder.mMessage != 0) {
            TextView message = new TextView(activity);
            message.setText(mBuilder.mMessage);
            message.setPadding(0, pad / 2, 0, pad / 2);
            root.addView(message);
        }

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.VERTICAL);
        // The gravity places the buttons inside their column, END by default.
        buttons.setGravity(mBuilder.mButtonsGravity);
        if (mBuilder.mShowOptions) {
            PackageManager pm = activity.getPackageManager();
            // Buttons follow the enum's declaration order, skipping apps whose package is not
            // installed.
            for (IMigrateCtrlActions.EMigrateApp app : IMigrateCtrlActions.EMigrateApp.values()) {
                if (isInstalled(pm, app.getPackageName())) {
                    buttons.addView(button(app.getTitle(), () -> {
                        dismiss();
                        if (mBuilder.mListener != null) {
                            mBuilder.mListener.onPerformImport(app);
                        }
                    }));
                }
            }
        }
        if (mBuilder.mCancelButtonText != null) {
            buttons.addView(button(mBuilder.mCancelButtonText, () -> {
                dismiss();
                if (mBuilder.mListener != null) {
                    mBuilder.mListener.onCanceled();
                }
            }));
        }
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Button button(CharSequence text, Runnable action) {
        Button button = new Button(mBuilder.mActivity);
        button.setText(text);
        button.setTextColor(mBuilder.mAccentColor);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            // Flags 0 ask for no extra package details; the only thing that matters is whether the
            // lookup throws.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
