/*
 * Shows a caller-supplied layout as a full-screen progress dialog with no title, over a dimmed
 * black background. The two factory methods store resource ids in the arguments bundle. onCreate
 * reads those ids back into fields, and sets the optional image and animator ids only when their
 * keys were stored. onCreateView then inflates the main layout and sets up the dialog window.
 * Arguments must come from one of the factories before onCreate runs, because it reads
 * getArguments() directly.
 */
package net.midario.khtoolbox.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class KHCustomProgressDialogFragment extends DialogFragment {

    private static final String TAG = KHCustomProgressDialogFragment.class.getSimpleName();

    private static final String KH_LAYOUT_ID_KEY =
            "net.midario.layout.key";

    private static final String KH_IMAGE_ID_KEY =
                    "net.midario.progress_image.id.key";

    private static final String KH_ANIMATOR_RESOURCE_ID_KEY =
            "net.midario.progress.animator_id.key";

    private int layoutId;
    private int customAnimatedProgressImageLayoutID;
    private int animatorResourceID;
    private ImageView customViewToAnimate;

    /**
     * These flags record whether each optional id was supplied. They are needed because
     * Bundle.getInt returns 0 for a missing key, so the id fields alone can't tell "absent" from
     * an id of 0.
     */
    private boolean hasCustomImage = false;
    private boolean hasCustomAnimator = false;

    /**
     * Stores only the layout id, so onCreate leaves hasCustomImage and hasCustomAnimator false.
     */
    public static KHCustomProgressDialogFragment newInstance(final int
                                                                     layoutId) {
        final KHCustomProgressDialogFragment
                khCustomProgressDialogFragment =
                new KHCustomProgressDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(KH_LAYOUT_ID_KEY, layoutId);

        khCustomProgressDialogFragment.setArguments(args);

        return khCustomProgressDialogFragment;
    }

    /**
     * Stores all three ids, so both optional flags become true in onCreate.
     */
    public static KHCustomProgressDialogFragment
                newInstanceWithLayoutDrawableAnimator(
                        final int layoutId,
                        final int animatedProgressImageLayoutId,
                        final int animatorLayoutId) {
        final KHCustomProgressDialogFragment
                khCustomProgressDialogFragment =
                new KHCustomProgressDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(KH_LAYOUT_ID_KEY, layoutId);
        args.putInt(KH_IMAGE_ID_KEY, animatedProgressImageLayoutId);
        args.putInt(KH_ANIMATOR_RESOURCE_ID_KEY, animatorLayoutId);

        khCustomProgressDialogFragment.setArguments(args);

        return khCustomProgressDialogFragment;
    }
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the key is missing, getInt returns 0.
        layoutId = getArguments().getInt(KH_LAYOUT_ID_KEY);

        //find out if we have optional params supplied for children
        if(getArguments().containsKey(KH_IMAGE_ID_KEY)) {
            hasCustomImage = true;
            customAnimatedProgressImageLayoutID =
                    getArguments().getInt(KH_IMAGE_ID_KEY);
        }

        if(getArguments().containsKey(KH_ANIMATOR_RESOURCE_ID_KEY)) {
            hasCustomAnimator = true;
            animatorResourceID =
                    getArguments().getInt(
                            KH_ANIMATOR_RESOURCE_ID_KEY);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places the returned view into the
        // dialog itself.
        View output =  inflater.inflate(layoutId,container,false);

        //set our custom background dim
        Drawable dimDrawable = new ColorDrawable(Color.BLACK);
        // Alpha runs from 0 to 255, so 50 gives black at about 50/255 ≈ 20% opacity.
        dimDrawable.setAlpha(50);
        getDialog().getWindow().setBackgroundDrawable(dimDrawable);

        // Window.requestFeature must be called before the window's content is set, so it belongs
        // here in view creation rather than later in the lifecycle.
        getDialog().getWindow().requestFeature(
                Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN is passed as both the value and the mask, so only that one flag bit
        // changes.
        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return output;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
