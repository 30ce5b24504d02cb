/*
 * Stand-in for Material's BottomNavigationView (Material can't be built here): a plain row of
 * buttons, one per menu item, each showing its title and badge; a click selects the item.
 */
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.google.android.material.badge.BadgeDrawable;

public class BottomNavigationView extends LinearLayout {
    public interface OnItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu menu;
    private final SparseArray<BadgeDrawable> badges = new SparseArray<>();
    private OnItemSelectedListener listener;

    public BottomNavigationView(Context context) {
        super(context);
        menu = new PopupMenu(context, this).getMenu();
    }

    public Menu getMenu() {
        // The menu is handed out to be changed: the buttons are checked again at the next layout.
        requestLayout();
        return menu;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public BadgeDrawable getOrCreateBadge(int id) {
        BadgeDrawable badge = badges.get(id);
        if (badge == null) {
            badge = new BadgeDrawable();
            badges.put(id, badge);
        }
        requestLayout();
        return badge;
    }

    public BadgeDrawable getBadge(int id) {
        return badges.get(id);
    }

    public void removeBadge(int id) {
        badges.remove(id);
        requestLayout();
    }

    /** Selects the item as a click on it would. */
    public void setSelectedItemId(int id) {
        MenuItem item = menu.findItem(id);
        if (item != null && listener != null) listener.onNavigationItemSelected(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The buttons are made again when the menu or a badge changed since the last measure.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            BadgeDrawable badge = badges.get(menu.getItem(i).getItemId());
            shown.append(menu.getItem(i).getTitle()).append('|').append(badge == null ? "-" : badge.label()).append('\n');
        }
        if (!shown.toString().equals(this.shown)) rebuild();
        this.shown = shown.toString();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private String shown = "";

    private void rebuild() {
        removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            BadgeDrawable badge = badges.get(item.getItemId());
            Button button = new Button(getContext());
            button.setText(badge == null ? item.getTitle() : item.getTitle() + " (" + badge.label() + ")");
            button.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            button.setOnClickListener(v -> setSelectedItemId(item.getItemId()));
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
