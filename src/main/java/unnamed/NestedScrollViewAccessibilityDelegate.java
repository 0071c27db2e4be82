/*
 * Makes a NestedScrollView present itself to accessibility services as a vertical ScrollView.
 * Events and node info report the current position and a scroll range computed from the single
 * child. Performed scroll actions page by the visible viewport height minus vertical padding,
 * clamped to that range. All three overrides cast the host to NestedScrollView, so the delegate
 * must only be attached to one.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.NestedScrollView;

/**
 * Accessibility delegate for {@link NestedScrollView}: reports its scroll state
 * and handles the scroll actions.
 */
public final class NestedScrollViewAccessibilityDelegate
    extends AccessibilityDelegateCompat {

    @Override
    public void onInitializeAccessibilityEvent(
        View host,
        AccessibilityEvent event
    ) {
        super.onInitializeAccessibilityEvent(host, event);
        final NestedScrollView nsvHost = (NestedScrollView) host;
        event.setClassName(ScrollView.class.getName());
        // The view counts as scrollable only when its child is taller than the padded viewport.
        boolean scrollable = scrollRange(nsvHost) > 0;
        event.setScrollable(scrollable);
        event.setScrollX(nsvHost.getScrollX());
        event.setScrollY(nsvHost.getScrollY());
        event.setMaxScrollX(nsvHost.getScrollX());
        event.setMaxScrollY(scrollRange(nsvHost));
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(
        View host,
        AccessibilityNodeInfoCompat info
    ) {
        // The framework node is unwrapped so that the class name and platform scroll actions can
        // be set on it directly.
        final AccessibilityNodeInfo originalNodeInfo = info.unwrap();
        super.onInitializeAccessibilityNodeInfo(host, info);
        final NestedScrollView nsvHost = (NestedScrollView) host;
        originalNodeInfo.setClassName(ScrollView.class.getName());
        if (nsvHost.isEnabled()) {
            final int scrollRange = scrollRange(nsvHost);
            if (scrollRange > 0) {
                originalNodeInfo.setScrollable(true);
                // Backward and page-up are offered only when the view is below the top, and
                // forward and page-down only above the bottom limit, so a screen reader is never
                // offered an action that does nothing.
                if (nsvHost.getScrollY() > 0) {
                    originalNodeInfo.addAction(
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD
                    );
                    originalNodeInfo.addAction(
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP
                    );
                }
                if (nsvHost.getScrollY() < scrollRange) {
                    originalNodeInfo.addAction(
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD
                    );
                    originalNodeInfo.addAction(
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN
                    );
                }
            }
        }
    }

    @Override
    public boolean performAccessibilityAction(
        View host,
        int action,
        Bundle args
    ) {
        // Actions the base delegate handles take precedence; only unhandled ones are treated as
        // scrolls.
        if (super.performAccessibilityAction(host, action, args)) {
            return true;
        }

        NestedScrollView nsvHost = (NestedScrollView) host;
        if (!nsvHost.isEnabled()) {
            return false;
        }

        // The page size starts as the full view height but becomes the on-screen part when the
        // view is untransformed and clipped, so an 800px visible slice of a taller view pages by
        // 800px.
        int viewportHeight = nsvHost.getHeight();
        final Rect nsvRect = new Rect();
        if (nsvHost.getMatrix().isIdentity()
            && nsvHost.getGlobalVisibleRect(nsvRect)) {
            viewportHeight = nsvRect.height();
        }

        switch (action) {
            case android.R.id.accessibilityActionScrollDown:
            case android.R.id.accessibilityActionPageDown:
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
                // For example, scrollY 100, viewport 800, padding 16 top and bottom and range 1500
                // give min(868, 1500) = 868, a step of 768; at the end the target equals scrollY
                // and false is returned.
                final int targetScrollY =
                    Math.min(
                        nsvHost.getScrollY() + viewportHeight
                            - nsvHost.getPaddingBottom()
                            - nsvHost.getPaddingTop(),
                        scrollRange(nsvHost)
                    );
                if (targetScrollY != nsvHost.getScrollY()) {
                    nsvHost.smoothScrollBy(
                        0 - nsvHost.getScrollX(),
                        targetScrollY - nsvHost.getScrollY()
                    );
                    return true;
                }
                return false;
            case android.R.id.accessibilityActionScrollUp:
            case android.R.id.accessibilityActionPageUp:
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                // Mirrors the forward case but is clamped at 0, so scrollY 300 with a 768 step
                // targets 0.
                final int targetScrollY2 =
                    Math.max(
                        nsvHost.getScrollY() - (viewportHeight
                            - nsvHost.getPaddingBottom()
                            - nsvHost.getPaddingTop()),
                        0
                    );
                if (targetScrollY2 != nsvHost.getScrollY()) {
                    nsvHost.smoothScrollBy(
                        0 - nsvHost.getScrollX(),
                        targetScrollY2 - nsvHost.getScrollY()
                    );
                    return true;
                }
                return false;
        }
        return false;
    }

    /** NestedScrollView's own scroll range, which it keeps package-private. */
    private static int scrollRange(NestedScrollView view) {
        // With no child there is nothing to scroll, and the range is 0.
        if (view.getChildCount() == 0) return 0;
        View child = view.getChildAt(0);
        // The first child must carry MarginLayoutParams, or this cast throws.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        // Child height plus vertical margins minus the padded viewport, floored at 0: a 2000px
        // child in an 800px view padded 16 and 16 gives 2000 - 768 = 1232.
        return Math.max(0, child.getHeight() + lp.topMargin + lp.bottomMargin
            - (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()));
    }
}
