/*
 * The tests act as the core for dialogs, context menus, file pickers, saving, sharing,
 * notifications and the clipboard. Requests are built with w, which writes values by their Java
 * type. Replies are read back through Core.sent or Core.last, and assertReply checks the id first
 * and then each value by type. Picker and save tests feed results through the shadow activity,
 * which runs the activity's onActivityResult. Notification tests drive permission results and the
 * tap intent by hand. FileProvider's static cache is cleared before each test so new temporary
 * folders are used.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.widget.PopupMenu;
import androidx.core.content.FileProvider;
import dev.mygo.MyGoActivity;
import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Dialogs, context menus, files, sharing, notifications and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class DialogsFilesTest {
    /** A request written from its values in order. */
    static Consumer<MessageBuffer> w(Object... values) {
        return r -> {
            for (Object v : values) {
                // Dispatch is by runtime type, so numbers must be written as Long or Double. An
                // Integer, or any other type, falls to the list cast at the end and throws.
                if (v instanceof Long) r.writeLong((Long) v);
                else if (v instanceof Double) r.writeDouble((Double) v);
                else if (v instanceof Boolean) r.writeBoolean((Boolean) v);
                else if (v instanceof String) r.writeString((String) v);
                else if (v instanceof byte[]) r.writeBytes((byte[]) v);
                else r.writeList((List<?>) v);
            }
        };
    }

    /** A reply's id and values (longs, lists or strings). */
    static void assertReply(MessageBuffer reply, long id, Object... values) {
        assertEquals(id, reply.readLong());
        // Longs and lists are read as such; any other expected value is read as a string, so the
        // order must match the reply exactly.
        for (Object v : values) assertEquals(v, v instanceof Long ? (Object) reply.readLong() : v instanceof List ? reply.readList() : reply.readString());
    }

    /** FileProvider keeps its roots across tests, while each test gets new folders. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static AlertDialog dialog(Object... request) {
        Core.call("showDialog", w(request));
        // Only the most recently shown dialog is returned, so one test may open several dialogs in
        // turn.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void threeButtonsTakeTheirSlotsAndReplyOnce() {
        Core.start();
        // default button 0, cancel button 1
        AlertDialog d = dialog(7L, "info", "Save?", "notes.txt", "", List.of("Save", "Cancel", "Help"), 0L, 1L);
        // The second string becomes the title and the third the message; the first and fourth
        // strings are not checked here.
        assertEquals(List.of("Save?", "notes.txt"), List.of(shadowOf(d).getTitle(), shadowOf(d).getMessage()));
        // Up to three labels map in order to the positive, negative and neutral buttons.
        assertEquals(List.of("Save", "Cancel", "Help"), List.of(d.getButton(AlertDialog.BUTTON_POSITIVE).getText(),
                d.getButton(AlertDialog.BUTTON_NEGATIVE).getText(), d.getButton(AlertDialog.BUTTON_NEUTRAL).getText()));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The cancel after a button click is made on purpose; exactly one reply must come out.
        d.cancel();
        Core.idle();
        assertEquals(1, Core.sent(40).size());
        // The neutral button is the third label, so its reply index is 2.
        assertReply(Core.sent(40).get(0), 7, 2L);
    }

    @Test
    public void cancelGivesTheCancelIndex() throws Exception {
        Core.start();
        dialog(8L, "", "", "Photo", "", List.of("Delete", "Keep"), 0L, 1L).cancel();
        // A cancel replies with the cancel index passed in the request, here 1.
        assertReply(Core.last(40), 8, 1L);
        // With no activity the dialog can't show, yet the request must still get the cancel index
        // as its reply.
        AppBridge.INSTANCE.setActivity(null);
        Core.call("showDialog", w(9L, "", "Quit?", "", "", List.of("Yes", "No"), 0L, 1L));
        assertReply(Core.last(40), 9, 1L);
    }

    @Test
    public void moreThanThreeButtonsBecomeAList() throws Exception {
        Core.start();
        // Four labels exceed the three button slots, so they appear as list items. Clicking item 3
        // replies 3, and the cancel index 9 isn't used.
        shadowOf(dialog(10L, "", "Pick", "", "", List.of("a", "b", "c", "d"), 0L, 9L)).clickOnItem(3);
        assertReply(Core.last(40), 10, 3L);
    }

    @Test
    public void contextMenuRepliesWithTheChoiceOrZero() throws Exception {
        Core.start();
        // Window 5 is created first; the menu request below names it as its owner.
        Core.call("createWindow", w(5L, true, false, 0L, false, List.of(), List.of(), List.of(), "", "", false, false, false, false, 0L, "", ""));
        // The child count is recorded so that the test can check the menu leaves no extra view
        // behind after dismissal.
        int children = AppBridge.getRootLayout().getChildCount();
        MessageBuffer items = new MessageBuffer();
        // The item records are written into their own buffer; the request carries them as one byte
        // array.
        w(1L, "Copy", true, false, 0L, "", true, false, 2L, "Paste", false, true).accept(items);
        Core.call("showContextMenu", w(5L, 9L, 10.0, 20.0, items.toByteArray()));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // The second item is expected in group 1, and to be disabled but checked.
        assertEquals(1, menu.findItem(2).getGroupId());
        assertTrue(!menu.findItem(2).isEnabled() && menu.findItem(2).isChecked());
        // Choosing item 1 and then dismissing must reply with that choice, not with zero.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(1));
        popup.dismiss();
        assertReply(Core.last(18), 9, 1L);
        assertEquals(children, AppBridge.getRootLayout().getChildCount());

        Core.call("showContextMenu", w(5L, 11L, 0.0, 0.0, new byte[0]));
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        // An empty item list still shows a popup; dismissing it replies with zero.
        assertReply(Core.last(18), 11, 0L);
    }

    private static void result(Activity activity, int code, Intent data) {
        // The result is delivered for the last intent started for a result, which sends it through
        // onActivityResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, code, data);
    }

    @Test
    public void pickedDocumentIsCopiedAndReported() throws Exception {
        MyGoActivity activity = Core.start();
        Core.call("openDocumentPicker", w(3L, true, false, List.of("txt")));
        Uri uri = Uri.parse("content://docs/a.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("picked".getBytes()));
        // Only the data URI is set, so the single-URI fallback supplies the pick.
        result(activity, Activity.RESULT_OK, new Intent().setData(uri));
        MessageBuffer reply = Core.last(19);
        reply.readLong();
        String copy = reply.readList().get(0);
        // The picked content is copied into the cache under picked, and the copy's path is what
        // the reply carries.
        assertTrue(copy.startsWith(activity.getCacheDir() + "/picked/"));
        assertEquals("picked", Files.readString(new File(copy).toPath()));
    }

    @Test
    public void savedFileIsWritten() throws Exception {
        MyGoActivity activity = Core.start();
        File source = new File(activity.getCacheDir(), "notes.txt");
        Files.writeString(source.toPath(), "saved");
        Core.call("saveFile", w(4L, source.getPath(), "out.txt"));
        Uri uri = Uri.parse("content://docs/out.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, written);
        result(activity, Activity.RESULT_OK, new Intent().setData(uri));
        // A successful save replies with the target URI as a one-element list and an empty error.
        assertReply(Core.last(19), 4, List.of(uri.toString()), "");
        assertEquals("saved", written.toString());

        Core.call("saveFile", w(5L, source.getPath(), "out.txt"));
        result(activity, Activity.RESULT_CANCELED, null);
        // A cancelled save replies with an empty list and still an empty error.
        assertReply(Core.last(19), 5, List.of(), "");
    }

    @Test
    public void shareSendsTwoFilesAndViewOffersOne() throws Exception {
        MyGoActivity activity = Core.start();
        File a = new File(activity.getCacheDir(), "a.txt"), b = new File(activity.getFilesDir(), "b.png");
        assertTrue(a.createNewFile() && b.createNewFile());
        Core.call("shareFiles", w(6L, "Look", "", List.of(a.getPath(), b.getPath()), new byte[0], new byte[0]));
        // The send intent is wrapped inside the started chooser intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // The second file is expected as a content URI under the app's file provider authority.
        assertEquals("dev.mygo.mygo.files", uris.get(1).getAuthority());
        // The clip data repeats the stream URIs in the same order.
        assertEquals(uris.get(1), send.getClipData().getItemAt(1).getUri());
        assertReply(Core.last(20), 6, "");
        // A file to view is offered to viewers.
        Core.call("viewFile", w(b.getPath()));
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Viewing the same file yields the same content URI as sharing did.
        assertEquals(uris.get(1), view.getData());
    }

    @Test
    public void notificationWaitsForPermission() throws Exception {
        MyGoActivity activity = Core.start();
        Core.call("postNotification", w(11L, "", "First", "", "Text", "", false));
        // Both posts arrive before any permission, so both wait in the pending queue.
        Core.call("postNotification", w(12L, "", "Second", "", "Text", "", false));
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(28026, ask.requestCode);
        // One denied result answers every waiting post with the error; index 1 is the second post,
        // id 12.
        activity.onRequestPermissionsResult(28026, ask.requestedPermissions, new int[] {-1});
        assertReply(Core.sent(21).get(1), 12, "mygo: notifications are not allowed");

        shadowOf(activity.getApplication()).grantPermissions(ask.requestedPermissions);
        // Once permission is held, the post goes out at once under tag "song", with its final flag
        // set.
        Core.call("postNotification", w(13L, "song", "Now", "sub", "Text", "", true));
        assertReply(Core.last(21), 13, "");
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Posting creates the low-importance channel that the test reads back.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("mygo.silent").getImportance());
        Intent tap = shadowOf(shadowOf(nm).getNotification("song", 0).contentIntent).getSavedIntent();
        // Launching the activity with the tap intent runs onCreate, which forwards the tag as kind
        // 17.
        Robolectric.buildActivity(MyGoActivity.class, tap).setup();
        assertEquals("song", Core.last(17).readString());
    }

    @Test
    public void clipboardTextAndImageRoundTrip() {
        Core.start();
        AppBridge.getClipboardManager().setPrimaryClip(ClipData.newPlainText("t", "hello"));
        MessageBuffer text = Core.call("readClipboardText", w());
        // The text is read together with a flag, which must be true here.
        assertTrue(text.readString().equals("hello") && text.readBoolean());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Core.call("copyImageToClipboard", w(png.toByteArray()));
        // A 3 by 2 PNG must come back byte for byte.
        assertArrayEquals(png.toByteArray(), Core.call("readClipboardImage", w()).readBytes());
    }
}
