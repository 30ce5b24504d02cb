package app.core;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import androidx.core.graphics.Insets;
import padding.InsetsCallback;
import padding.Padding;
import textdir.DirectionAlgorithm;
import textdir.DirectionHeuristics;
import viewcompat.InsetsImpl;
import compat.InsetsHolder;

/**
 * sheet is cast by role: to BottomSheetBehavior for insets, to DirectionAlgorithm in isRtl, and to
 * String in writeTo.
 */
public final class SheetInsetsListener implements InsetsCallback {
    public Object sheet;
    public boolean expanded;

    public SheetInsetsListener(DirectionAlgorithm sheet, boolean expanded) {
        this.sheet = sheet;
        this.expanded = expanded;
    }

    public SheetInsetsListener() {
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    @Override
    public InsetsHolder onInsets(View view, InsetsHolder insets, Padding initialPadding) {
        InsetsImpl impl = insets.impl;
        Insets systemInsets = impl.getInsets(519);
        Insets gestureInsets = impl.getInsets(32);
        BottomSheetBehavior behavior = (BottomSheetBehavior) this.sheet;
        boolean padBottom = behavior.o;
        int top = systemInsets.top;
        int right = systemInsets.right;
        int left = systemInsets.left;
        // behavior.w gets the top system inset on every pass, whether or not any margins change.
        behavior.w = top;
        int layoutDirection = view.getLayoutDirection();
        boolean rtl = layoutDirection == 1;
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        // When behavior.o is set, bottom padding becomes the bottom inset plus the initial
        // padding, and the inset is also stored in behavior.v.
        if (padBottom) {
            int bottomInset = insets.bottomInset();
            behavior.v = bottomInset;
            paddingBottom = bottomInset + initialPadding.bottom;
        }
        if (behavior.p) {
            // In right-to-left layouts the initial end padding lies on the left, so start and end
            // are swapped before the inset is added.
            paddingLeft = (rtl ? initialPadding.end : initialPadding.start) + left;
        }
        if (behavior.q) {
            paddingRight = right + (rtl ? initialPadding.start : initialPadding.end);
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        boolean changed = false;
        // A margin is changed only when its flag is set and the value differs, so setLayoutParams
        // runs only on a real change.
        if (behavior.s && marginLayoutParams.leftMargin != left) {
            marginLayoutParams.leftMargin = left;
            changed = true;
        }
        if (behavior.t && marginLayoutParams.rightMargin != right) {
            marginLayoutParams.rightMargin = right;
            changed = true;
        }
        if (behavior.u && marginLayoutParams.topMargin != top) {
            marginLayoutParams.topMargin = systemInsets.top;
            changed = true;
        }
        if (changed) {
            view.setLayoutParams(marginLayoutParams);
        }
        // Top padding stays as it is; only the left, right and bottom padding follow the insets.
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        if (this.expanded) {
            behavior.m = gestureInsets.bottom;
        }
        // behavior.I is called only when bottom padding or behavior.m was updated above.
        if (padBottom || this.expanded) {
            behavior.I();
        }
        return insets;
    }

    public void writeTo(MessageBuffer builder) {
        // Casts to String, so sheet must hold a String here or the cast throws.
        builder.writeString((String) this.sheet);
        builder.writeBoolean(this.expanded);
    }

    public boolean isRtl(CharSequence text, int count) {
        // count must lie between 0 and text.length(); anything else throws
        // IllegalArgumentException.
        if (text == null || count < 0 || text.length() - count < 0) {
            throw new IllegalArgumentException();
        }
        DirectionAlgorithm algorithm = (DirectionAlgorithm) this.sheet;
        // Without an algorithm, the expanded flag is the answer.
        if (algorithm == null) {
            return isExpanded();
        }
        // 0 = right-to-left, 1 = left-to-right, 2 = not decided yet
        int state = 2;
        // Scans only until a character settles the direction.
        for (int index = 0; index < count && state == 2; index++) {
            byte directionality = Character.getDirectionality(text.charAt(index));
            SheetInsetsListener defaultHeuristic = DirectionHeuristics.DEFAULT;
            // Left-to-right characters and LRE/LRO give state 1; right-to-left, Arabic letters and
            // RLE/RLO give state 0; all others keep scanning.
            if (directionality != 0) {
                if (directionality == 1 || directionality == 2) {
                    state = 0;
                    continue;
                }
                switch (directionality) {
                    case 14:
                    case 15:
                        break;
                    case 16:
                    case 17:
                        state = 0;
                        continue;
                    default:
                        state = 2;
                        continue;
                }
            }
            state = 1;
        }
        // Undecided text falls back to the expanded flag, and left-to-right gives false.
        if (state != 0) {
            return state != 1 ? isExpanded() : false;
        }
        return true;
    }
}
