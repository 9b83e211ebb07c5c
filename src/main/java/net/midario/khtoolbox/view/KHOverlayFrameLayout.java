/*
 * Hosts popup views over other content. Each popup is placed at fixed margins or to the right of
 * an anchor view found inside this layout, and popupList records them in the order they were
 * added. The add, toggle, addView and removeView methods keep popupList in step with the actual
 * children, so getLastView returns the newest popup and dismissAll removes them all. When
 * negative-click capture is on, a touch that reaches this layout itself dismisses every popup and
 * notifies the optional listener.
 */
package net.midario.khtoolbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class KHOverlayFrameLayout extends FrameLayout {
    private final static String TAG = KHOverlayFrameLayout.class.getSimpleName();
    /**
     * Popups in the order they were added; the last entry is the newest.
     */
    private ArrayList<View> popupList;
    private Context context;
    private OverlayNegativeClickListener negativeClickListener;
    private boolean captureNegativeClicks = false;

    public ArrayList<View> getPopupList() {
        return popupList;
    }

    /**
     * Returns null when no popup is recorded.
     */
    public View getLastView() {
        View v = null;

        if (popupList != null && popupList.size() > 0) {
            v = popupList.get(popupList.size() - 1);
        }

        return v;
    }

    public KHOverlayFrameLayout(Context c) {
        super(c);
        context = c;
        popupList = new ArrayList<>();
    }

    public KHOverlayFrameLayout(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        popupList = new ArrayList<>();
    }

    public KHOverlayFrameLayout(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        context = c;
        popupList = new ArrayList<>();
    }

    /**
     * Inflates layout i, whose root must be a LinearLayout, and places it xm px from the left and
     * ym px from the top. The params overload of addView is not overridden, so the list is updated
     * here.
     */
    public View addLL(int i, int xm, int ym) {
        LinearLayout ll = (LinearLayout) LayoutInflater.from(context).inflate(i, null);
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(xm, ym, 0, 0);
        ll.setGravity(Gravity.TOP);
        ll.setLayoutParams(lParams);
        addView(ll, lParams);
        popupList.add((ll));
        return ll;
    }

    public View addLL(int i, int anchorView, int blank, int xm, int ym) {
        LinearLayout ll = (LinearLayout) LayoutInflater.from(context).inflate(i, null);

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // findViewById searches only this layout and its descendants, so the anchor must live
        // inside this overlay.
        View avREF = findViewById(anchorView);

        int anchorViewYM = getRelativeTop(avREF);
        int anchorViewXM = getRelativeLeft(avREF);

        // Places the popup just right of the anchor. For example, an anchor at relative left 120
        // and top 40, 50 px wide, with xm 10 and ym 0, gives margins of left 180 and top 40.
        lParams.setMargins(anchorViewXM + avREF.getWidth() + xm, anchorViewYM + ym, 0, 0);

        ll.setGravity(Gravity.TOP);
        ll.setLayoutParams(lParams);
        addView(ll, lParams);
        popupList.add((ll));
        return ll;
    }

    public void addLLView(View ll, int anchorView, int blank, int xm, int ym) {

        LinearLayout lLL = (LinearLayout) ll;
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        View avREF = findViewById(anchorView);
        Log.d("KHOFL", "the anchorView: " + avREF + ", with id: " + anchorView);

        int anchorViewYM = getRelativeTop(avREF);
        int anchorViewXM = getRelativeLeft(avREF);

        lParams.setMargins(anchorViewXM + avREF.getWidth() + xm, anchorViewYM + ym, 0, 0);

        lLL.setGravity(Gravity.TOP);
        lLL.setLayoutParams(lParams);
        addView(lLL, lParams);
        popupList.add((lLL));
    }

    public void toggleLLView(View ll, int anchorView, int blank, int xm, int ym) {

        // The same View instance toggles between shown and hidden; the removeView override already
        // drops it from popupList.
        if (popupList.contains(ll)) {
            removeView(ll);
            popupList.remove(ll);
        } else {
            addLLView(ll, anchorView, 0, xm, ym);
        }
    }

    /**
     * Same as addLL, but for layouts whose root is a RelativeLayout.
     */
    public View addRL(int i, int xm, int ym) {
        RelativeLayout ll = (RelativeLayout) LayoutInflater.from(context).inflate(i, null);
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(xm, ym, 0, 0);
        ll.setGravity(Gravity.TOP);
        ll.setLayoutParams(lParams);
        addView(ll, lParams);
        popupList.add((ll));
        return ll;
    }

    public View addRL(int i, int anchorView, int blank, int xm, int ym) {
        RelativeLayout ll = (RelativeLayout) LayoutInflater.from(context).inflate(i, null);

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        View avREF = findViewById(anchorView);

        int anchorViewYM = getRelativeTop(avREF);
        int anchorViewXM = getRelativeLeft(avREF);

        lParams.setMargins(anchorViewXM + avREF.getWidth() + xm, anchorViewYM + ym, 0, 0);

        ll.setGravity(Gravity.TOP);
        ll.setLayoutParams(lParams);
        addView(ll, lParams);
        popupList.add((ll));
        return ll;
    }

    public void addRLView(View ll, int anchorView, int blank, int xm, int ym) {

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout lLL = (RelativeLayout) ll;

        View avREF = findViewById(anchorView);

        int anchorViewYM = getRelativeTop(avREF);
        int anchorViewXM = getRelativeLeft(avREF);

        lParams.setMargins(anchorViewXM + avREF.getWidth() + xm, anchorViewYM + ym, 0, 0);

        lLL.setGravity(Gravity.TOP);
        lLL.setLayoutParams(lParams);
        addView(lLL, lParams);
        popupList.add((lLL));
    }

    public void toggleRLView(View ll, int anchorView, int xm, int ym) {
        if (popupList.contains(ll)) {
            removeView(ll);
            popupList.remove(ll);
        } else {
            addRLView(ll, anchorView, 0, xm, ym);
        }
    }

    public boolean containsView(View v) {
        if (v == null) {
            return false;
        } else {
            return popupList.contains(v);
        }
    }

    /**
     * Views added through this single-argument overload are also recorded as popups.
     */
    @Override
    public void addView(View v) {
        super.addView(v);
        popupList.add(v);
    }

    /**
     * Receives only touches that no child consumed. Returning true while capturing consumes the
     * touch; returning false lets it pass to the views behind.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (captureNegativeClicks) {
            dismissAll();
            if (negativeClickListener != null) {
                negativeClickListener.didReceiveNegativeClick();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calls super.removeView because the list entry is already removed here; taking index 0
     * dismisses the oldest popup first.
     */
    public synchronized void dismissAll() {
        while (!popupList.isEmpty()) {
            super.removeView(popupList.remove(0));
        }
    }

    @Override
    public void removeView(View v) {
        popupList.remove(v);
        super.removeView(v);
    }

    public void setCaptureNegativeClicks(boolean b) {
        captureNegativeClicks = b;
    }

    public void setCaptureNegativeClicksWithCallback(boolean b, OverlayNegativeClickListener listener) {
        setCaptureNegativeClicks(b);
        negativeClickListener = listener;
    }

    /**
     * Sums getLeft up the parent chain until the parent is the root view, giving the offset from
     * the root. For example, left 20 inside a parent at left 100 directly under the root gives
     * 120.
     */
    private int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView()) {
            return myView.getLeft();
        } else {
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
        }
    }

    /**
     * Same accumulation as getRelativeLeft, for the top edge.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView()) {
            return myView.getTop();
        } else {
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        }
    }

    /**
     * Notified after dismissAll when a captured touch reaches the overlay.
     */
    public interface OverlayNegativeClickListener {
        void didReceiveNegativeClick();
    }
}
