/*
 * Robolectric tests that drive the window layer through Core.call with values packed by put, then
 * check the Android views and the messages recorded for the core. create makes sheets, native
 * views and web windows, and push and pages stack pages on them. stack and page find the PageStack
 * and PageEntry for an id through WindowRegistry and AppBridge.windows. The tests cover colours,
 * insets, slide animations and back, tabs and badges, toolbars and menus, and sheet children
 * placed by updatePlaces.
 */
package app.core;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.widget.*;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import dev.mygo.MyGoActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Windows, page stacks, tabs, toolbars, sheets and back. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
    /** Writes the values in order, each by its type. */
    private static MessageBuffer put(MessageBuffer b, Object... values) {
        // Integers are widened to long, so int literals in a call are written as longs; any type
        // not matched is cast to String, so anything else throws ClassCastException.
        for (Object v : values) {
            if (v instanceof Long l) b.writeLong(l);
            else if (v instanceof Integer i) b.writeLong(i);
            else if (v instanceof Boolean z) b.writeBoolean(z);
            else if (v instanceof Double d) b.writeDouble(d);
            else if (v instanceof List<?> list) b.writeList(list);
            else if (v instanceof byte[] bytes) b.writeBytes(bytes);
            else b.writeString((String) v);
        }
        return b;
    }

    static MessageBuffer call(String name, Object... values) {
        return Core.call(name, b -> put(b, values));
    }

    /** A sheet, a view of the type or a web window, with RGBA background 0x11223344. */
    private static String create(long id, boolean sheet, String type, int parent) {
        List<?> none = List.of();
        // The colour is given as RGBA 0x11223344, which the view shows with alpha moved to the
        // front as ARGB 0x44112233; parent and type fill later fields, and an empty reply means
        // success.
        return call("createWindow", id, sheet, false, 0x11223344, true, none, none, none, "", "",
            false, false, false, false, parent, type, "7").readString();
    }

    private static void push(int from, int to, String title) {
        // This goes through AppBridge.call directly rather than Core.call, passing the source
        // window, the new page's window, its title and a true flag.
        AppBridge.call("pushPage", put(new MessageBuffer(), from, to, title, true).toByteArray());
    }

    /** Web windows up to n (those not made yet), and 2 pushed on 1 as "Two". */
    private static void pages(int n) {
        // Ids already in AppBridge.windows are skipped, so pages can follow earlier create calls,
        // such as a sheet made as window 1.
        for (long id = 1; id <= n; id++) if (!AppBridge.windows.containsKey(id)) create(id, false, "", 0);
        push(1, 2, "Two");
    }

    private static PageStack stack(long id) {
        return WindowRegistry.INSTANCE.getStacks().get(id);
    }

    private static PageEntry page(long id) {
        // The entry whose window is the one registered under that id; get() throws if the stack
        // holds no such entry.
        return stack(id).getPages().stream().filter(p -> p.window == AppBridge.windows.get(id)).findFirst().get();
    }

    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void windowsOfEachKindAreCreatedColouredAndRemoved() {
        Core.start();
        // The three replies joined are empty only if each create succeeded; the unknown type nope
        // gets an error naming it.
        assertEquals("", create(1, true, "", 0) + create(2, false, "mygo.native", 0) + create(3, false, "", 0));
        assertEquals("mygo: no view nope in this app", create(4, false, "nope", 0));
        assertTrue(AppBridge.windows.get(1L) instanceof NativeEditView);
        BackgroundView nat = (BackgroundView) AppBridge.windows.get(2L);
        // The native view is the one looked up with 7, the value create passes as its last string.
        assertSame(dev.mygo.Native.INSTANCE.view$mygo_release(7), nat.backgroundView);
        assertEquals(0x44112233, color(nat.backgroundView));
        WebViewHost web = (WebViewHost) AppBridge.windows.get(3L);
        // 0xFF000080 read as RGBA is red FF and alpha 80, so the container shows ARGB 0x80FF0000.
        call("setWindowBackground", 3, 0xFF000080L);
        assertEquals(0x80FF0000, color(web.getContainer()));
        // Removing every window leaves the registry empty, with no entry left behind for any kind
        // of window.
        for (int id = 1; id <= 3; id++) call("removeWindow", id);
        assertTrue(AppBridge.windows.isEmpty());
    }

    @Test
    public void metricsAndSafeAreaAreSentOnASizeChange() throws Exception {
        Core.start();
        create(5, false, "", 0);
        FrameLayout root = AppBridge.getRootLayout();
        // The root is laid out at 300 by 600 before the insets arrive: status bar top 40 and
        // keyboard bottom 100.
        root.layout(0, 0, 300, 600);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, 40, 0, 0))
            .setInsets(WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, 100)).build());
        MessageBuffer m = Core.last(10);
        double[] v = new double[9];
        // Only the first field, the window id, is a long; the other eight are doubles.
        for (int i = 0; i < 9; i++) v[i] = i == 0 ? m.readLong() : m.readDouble();
        // Expected are window 5, size 300 by 600 and density 1, followed by the status bar's 40
        // and the keyboard's 100 in their places among zero insets.
        assertArrayEquals(new double[] {5, 300, 600, 1, 40, 0, 0, 0, 100}, v, 0);
        View webView = ((WebViewHost) AppBridge.windows.get(5L)).getWebView();
        // The web view is lifted above the keyboard by a 100 bottom margin.
        assertEquals(100, ((FrameLayout.LayoutParams) webView.getLayoutParams()).bottomMargin);
        // Applying empty insets afterwards clears the keyboard inset again.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
    }

    @Test
    public void pushSlidesInAndBackPops() throws Exception {
        MyGoActivity act = Core.start();
        pages(3);
        // Not laid out yet: no slide, the page below is hidden at once.
        assertEquals(INVISIBLE, page(1).content.getVisibility());
        // Once the looper has run, the root has been laid out, so the next push animates.
        Core.idle();
        push(2, 3, "Three");
        // The new page starts one full stack width to the right and reaches 0 when the looper runs
        // the slide.
        assertEquals(stack(2).getWidth(), page(3).content.getTranslationX(), 0);
        Core.idle();
        assertEquals(0, page(3).content.getTranslationX(), 0);
        assertEquals(INVISIBLE, page(2).content.getVisibility());
        // The new page reports its own size.
        MessageBuffer m = Core.last(10);
        assertEquals(3, m.readLong());
        m.readDouble();
        // The page reports its content height less its toolbar's height.
        assertEquals(page(3).content.getHeight() - page(3).getToolbar().getHeight(), m.readDouble(), 0);

        View popped = page(3).content;
        // Back pops page 3 first: its id goes to the core under 26, and after the slide its view
        // is detached and page 2 shows again.
        act.onBackPressed();
        assertEquals(3, Core.last(26).readLong());
        Core.idle();
        assertNull(popped.getParent());
        assertEquals(VISIBLE, page(2).content.getVisibility());
        // Once the slide is over, back follows the page now on top: the first page's history.
        android.webkit.WebView first = ((WebViewHost) AppBridge.windows.get(1L)).getWebView();
        shadowOf(first).pushEntryToHistory("https://a/");
        shadowOf(first).pushEntryToHistory("https://b/");
        // Another back pops page 2; with window 1 on top and two history entries, canGoBack turns
        // true. The next back steps its history to index 0, and the last one finishes the
        // activity.
        act.onBackPressed();
        Core.idle();
        assertTrue(AppBridge.backState.canGoBack);
        act.onBackPressed();
        assertEquals(0, first.copyBackForwardList().getCurrentIndex());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void theTopmostWindowIsInTheRootChildDrawnLast() {
        Core.start();
        pages(2);
        call("createTabs", 9);
        create(3, false, "", 0);
        // addWindow puts window 3 into tab host 9, whose view is the root child drawn last.
        call("addWindow", 9, 3, "", "", new byte[0]);
        // Window 2 sits deeper in the stack below the tabs, but the tab's window is drawn over it.
        assertSame(AppBridge.windows.get(3L), AppBridge.findTopmostWindow());
    }

    @Test
    public void removingPagesCompactsTheStackAndBackFollows() {
        MyGoActivity act = Core.start();
        create(1, true, "", 0);
        pages(3);
        push(2, 3, "Three");
        PageStack stack = stack(1);
        View two = page(2).content;
        // Removing the middle page takes it out of the list and detaches its view, leaving pages 1
        // and 3 next to each other.
        call("removeWindow", 2);
        assertEquals(List.of(page(1), page(3)), stack.getPages());
        assertNull(two.getParent());
        call("removeWindow", 3);
        // With only the sheet left, there is no page to go back to.
        assertFalse(AppBridge.backState.canGoBack);
        // The sheet left on top takes back as Escape once it handles back.
        call("setHandlesBack", 1, true);
        act.onBackPressed();
        assertFalse(act.isFinishing());
        // The key event is the first message recorded under 49: window 1, a boolean, then the key
        // name Escape.
        MessageBuffer key = Core.sent(49).get(0);
        assertEquals(1, key.readLong());
        key.readBoolean();
        assertEquals("Escape", key.readString());
    }

    @Test
    public void tabsAddSwitchAndCarryBadges() {
        Core.start();
        call("createTabs", 9);
        for (int id = 1; id <= 3; id++) {
            create(id, false, "", 0);
            call("addWindow", 9, id, "Tab" + id, "", new byte[0]);
        }
        TabHost tabs = WindowRegistry.INSTANCE.getTabs().get(9L);
        BottomNavigationView bar = tabs.getBar();
        PageStack one = stack(1), two = stack(2);
        // Menu item ids are tab positions from 0, so item 1 is the second tab, Tab2; a stack that
        // is not selected is GONE.
        assertEquals("Tab2", bar.getMenu().findItem(1).getTitle());
        assertEquals(GONE, two.getVisibility());
        bar.getChildAt(1).performClick();
        assertEquals(GONE, one.getVisibility());
        assertEquals(VISIBLE, two.getVisibility());

        // A badge of -3 shows the number 0, text that is not a number shows as text, and an empty
        // string removes the badge.
        call("setBadge", 9, 1, "-3");
        assertEquals(0, bar.getBadge(1).getNumber());
        call("setBadge", 9, 1, "new");
        assertEquals("new", bar.getBadge(1).getText());
        call("setBadge", 9, 1, "");
        assertNull(bar.getBadge(1));
        // Taking out a tab before the shown one keeps that one shown.
        call("removeWindow", 1);
        assertEquals(VISIBLE, two.getVisibility());
    }

    @Test
    public void toolbarTitlesAreUndone() throws Exception {
        Core.start();
        pages(2);
        // A toolbar made for the titles goes on undo; single titles wait while a list owns it.
        call("setToolbarTitles", 1, List.of("A", "B"), List.of());
        // Grabbed before the undo, since removing the toolbar leaves this reference as the only
        // handle to check.
        Toolbar made = page(1).getToolbar();
        // Ignored while the title list owns the toolbar, so the title stays A.
        call("setToolbarTitle", 1, "Z");
        assertEquals("A", made.getTitle());
        // Child 1 of the made toolbar is clicked, and that click reports window 1 under 12.
        made.getChildAt(1).performClick();
        assertEquals(1, Core.last(12).readLong());
        // An empty list removes the toolbar that was made for the titles.
        call("setToolbarTitles", 1, List.of(), List.of());
        assertNull(made.getParent());

        // A toolbar that was there gets its title and back button again.
        call("setToolbarTitles", 2, List.of("X", "Y"), List.of());
        // For a toolbar that was already there, undoing the list brings back the pushed title Two
        // and a back button whose click reports 2 under 26.
        call("setToolbarTitles", 2, List.of(), List.of());
        Toolbar bar = page(2).getToolbar();
        assertEquals("Two", bar.getTitle());
        bar.getChildAt(1).performClick();
        assertEquals(2, Core.last(26).readLong());
    }

    @Test
    public void aToolbarMenuClickIsReported() throws Exception {
        Core.start();
        pages(2);
        // Menu items get ids by position, so Edit is item 1; its click reports window 2 and index
        // 1 under 11.
        call("setToolbarMenu", 2, List.of("Share", "Edit"), List.of("", ""));
        Menu menu = page(2).getToolbar().getMenu();
        assertEquals("Edit", menu.findItem(1).getTitle());
        menu.performIdentifierAction(1, 0);
        MessageBuffer click = Core.last(11);
        assertEquals(2, click.readLong());
        assertEquals(1, click.readLong());
    }

    @Test
    public void placesPutSheetChildrenInOrderAndHideTheRest() throws Exception {
        Core.start();
        create(1, true, "", 0);
        create(2, false, "", 1);
        create(3, false, "", 1);
        call("createTabs", 9);
        call("addWindow", 9, 1, "", "", new byte[0]);
        // Adding the sheet to the tabs records its id 1 under 9.
        assertEquals(1, Core.last(9).readLong());
        // Window 99 is unknown: its record is skipped.
        MessageBuffer places = new MessageBuffer();
        // The same record is written for 99 and for 2; 99 is not a window, so only window 2 is
        // placed.
        for (int id : new int[] {99, 2}) put(places, id, 10.0, 10.0, 50.0, 50.0, 0.0, 0.0, 100.0, 100.0, 1, 0.0, 0.0, 20.0, 20.0);
        call("updatePlaces", 1, places.toByteArray());
        NativeEditView sheet = (NativeEditView) AppBridge.windows.get(1L);
        OverlayHolder two = sheet.pendingChildren.get(0), three = sheet.pendingChildren.get(1);
        // Window 3 got no record and is hidden, while window 2 is shown and moved to index 0 of
        // the sheet's container.
        assertEquals(GONE, three.container.getVisibility());
        assertEquals(VISIBLE, two.container.getVisibility());
        assertEquals(0, sheet.container.indexOfChild(two.container));
        // Width 100 and anchor left 10 come from the values in window 2's record.
        assertEquals(100, two.container.getWidth());
        assertEquals(10, two.owner.getAnchorView().getLeft());

        // Presses in the child's place but outside its zones are reported.
        sheet.inputView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(Core.sent(13).isEmpty());
        sheet.inputView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 70, 0));
        MessageBuffer press = Core.last(13);
        assertEquals(1, press.readLong());
        assertEquals(60, press.readDouble(), 0);
        // Removing child 2 detaches its container and drops it from pendingChildren, leaving only
        // window 3.
        call("removeWindow", 2);
        assertNull(two.container.getParent());
        assertEquals(List.of(three), sheet.pendingChildren);
    }
}
