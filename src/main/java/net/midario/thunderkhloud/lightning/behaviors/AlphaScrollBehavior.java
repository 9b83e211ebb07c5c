/*
 * CoordinatorLayout behavior that sets its child's alpha from the vertical translation of one
 * dependency view, the one whose id was given to setIdOfDependency.
 */
package net.midario.thunderkhloud.lightning.behaviors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class AlphaScrollBehavior extends CoordinatorLayout.Behavior<View> {
    private int idOfDependency;

    public AlphaScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        idOfDependency = -1;
    }

    public void setIdOfDependency(int idOfDependency) {
        this.idOfDependency = idOfDependency;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency.getId() == idOfDependency;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The alpha works out to translationY divided by height. Example with height 200:
        // translationY 0 gives yTranslation -200 and alpha 0, while translationY 200 gives alpha
        // 1. A height of 0 divides by zero.
        float yTranslation = dependency.getTranslationY() - dependency.getHeight();
        child.setAlpha(1.0f - -yTranslation / dependency.getHeight());
        // Returning false reports that the child's size and position were not changed, only its
        // alpha.
        return false;
    }
}
