// Stand-in for RecyclerView's layout manager as the bounds check reads it: padding, children and
// the laid-out width and height. Children keep the positions they are given.
package recycler;

import android.content.Context;
import android.view.ViewGroup;

public class ItemLayout extends ViewGroup {
    public int width;
    public int height;

    public ItemLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
