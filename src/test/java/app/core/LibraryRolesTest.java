/*
 * Exercises app code that only library callbacks reach, under Robolectric with one shared
 * application context. Most tests build a `DelegateHolder`, `SheetInsetsListener`, `TaskRunnable`
 * or similar object directly, often with hand-set fields. Each test then drives one entry point
 * and checks the observable result. Two tests overwrite static state
 * (`ThemeContextUtils.OVERLAY_ATTRS[0]` and `T.g_2.a`) and put it back in a `finally` block, so
 * the other tests still see the original values.
 */
package app.core;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.PrecomputedText;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.emoji2.text.j_2;
import androidx.emoji2.text.u_2;
import androidx.emoji2.text.v_2;
import androidx.emoji2.text.x_2;

import androidx.savedstate.Recreator;
import app.context.ThemeOverlayContext;
import app.theme.ThemeContextUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import compat.InsetsHolder;
import constraints.ConstraintCollection;
import emoji.SpanFactory;
import emojitext.EmojiTextWatcher;
import emojitext.InitCallback;
import emojitext.WrappedInputConnection;
import emojitext.WrappedKeyListener;
import emojiwidget.EmojiEditHelper;
import fonts.CallbackHandler;
import fonts.FontResult;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import padding.Padding;
import recycler.BoundsCallback;
import recycler.ItemLayout;
import recycler.ItemLayoutParams;
import textdir.DirectionAlgorithm;
import viewcompat.InsetsImpl;

/** The roles that only library code calls, one test per group. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRolesTest {
    /**
     * Every test reads its resources, views and main-thread handler from this Robolectric
     * application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Checks two callback paths: the plain `TextMatcher`, and a `DelegateHolder` built around a
     * `SpanFactory` that only adds a span once the metadata field has been reset.
     */
    @Test
    public void emojiCallbacksMatchTextAndAddSpans() {
        u_2 emoji = new u_2();
        emoji.c = 3;
        assertTrue(new TextMatcher("x", 0).b("a\uD83D\uDE00b", 1, 3, emoji));
        assertFalse(new TextMatcher("\uD83D\uDE00", 0).b("a\uD83D\uDE00b", 1, 3, emoji));
        // After the two matcher calls, the test expects the field it set to 3 to read 7.
        assertEquals(7, emoji.c);

        DelegateHolder spans = new DelegateHolder(null, new SpanFactory(), 0);
        assertTrue(spans.b("a\uD83D\uDE00b", 1, 3, emoji));
        // With the field still at 7, `b` returns true but nothing has been produced yet.
        assertNull(spans.a());
        emoji.c = 0;
        assertTrue(spans.b("a\uD83D\uDE00b", 1, 3, emoji));
        // Once the field is 0, the produced text is a `SpannableString` carrying exactly one span
        // at index 1 that points back at the same metadata object.
        SpannableString text = (SpannableString) ((x_2) spans.a()).text;
        v_2[] added = text.getSpans(0, 4, v_2.class);
        assertEquals(1, added.length);
        assertEquals(1, text.getSpanStart(added[0]));
        assertSame(emoji, added[0].metadata);
    }

    @Test
    public void constraintSetKeepsConstraintAndGuideline() throws Exception {
        // Parses a small `ConstraintSet` with ids 'x9', 'x3' and 'x4'; the test expects them under
        // the integer keys 9, 3 and 4.
        XmlPullParser pull = Xml.newPullParser();
        pull.setInput(new StringReader("<ConstraintSet id='x9'><Constraint id='x3'><Layout width='10'/>"
                + "</Constraint><Guideline id='x4' begin='20'/></ConstraintSet>"));
        // Moves the parser onto the `ConstraintSet` start tag, which is where `loadConstraintSet`
        // is expected to begin reading.
        pull.nextTag();
        // A dynamic proxy forwards each `XmlResourceParser` call to the `XmlPullParser` method of
        // the same name and parameter types, so a plain string parser can stand in for a resource
        // parser.
        XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XmlResourceParser.class},
                (proxy, method, args) -> XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(pull, args));
        SparseArray<ConstraintCollection> sets = new SparseArray<>();
        new DelegateHolder(null, sets, 0).loadConstraintSet(context, parser);

        // Both the `Constraint` and the `Guideline` element end up as entries of the one set; only
        // the `Guideline` sets `isGuideline`.
        ConstraintCollection set = sets.get(9);
        assertEquals(2, set.constraints.size());
        assertEquals("10", set.constraints.get(3).layout.values.get("width"));
        assertFalse(set.constraints.get(3).layout.isGuideline);
        assertTrue(set.constraints.get(4).layout.isGuideline);
        assertEquals("20", set.constraints.get(4).layout.values.get("begin"));
    }

    @Test
    public void findViewInBoundsPrefersFullyVisibleChild() {
        // The parent is 100 wide, so the three children span 0..50 (fully visible), 40..120
        // (partly visible) and 120..150 (not visible at all).
        ItemLayout layout = new ItemLayout(context);
        layout.width = 100;
        int[][] edges = {{0, 50}, {40, 120}, {120, 150}};
        for (int[] edge : edges) {
            View child = new View(context);
            layout.addView(child, new ItemLayoutParams(10, 10));
            child.layout(edge[0], 0, edge[1], 10);
        }
        // Trace of the three calls. Range 1..3 sees children 1 and 2; no child there is fully
        // visible, so the partly visible child 1 wins. Walking 2 down to -1 reaches child 0, which
        // is fully visible and so is preferred over the earlier partial match. Range 2..3 sees
        // only child 2, which matches neither flag set, so the result is null.
        DelegateHolder check = new DelegateHolder(new BoundsCallback(layout, 0));
        // Fully visible: start >= parent start and end <= parent end. Partly: start < parent end, end > parent start.
        int full = 0x3 | 0x6000;
        int partly = 0x40 | 0x100;
        assertSame(layout.getChildAt(1), check.findViewInBounds(1, 3, full, partly));
        assertSame(layout.getChildAt(0), check.findViewInBounds(2, -1, full, partly));
        assertNull(check.findViewInBounds(2, 3, full, partly));
    }

    @Test
    public void intTableGrowsAndClears() {
        // Built with 5, the table is 11 ints after `ensureCapacity(3)` and 44 ints after
        // `ensureCapacity(30)`. Growth keeps stored values, and new slots read -1.
        DelegateHolder table = new DelegateHolder(5, false);
        table.ensureCapacity(3);
        int[] first = (int[]) table.eventData2;
        assertEquals(11, first.length);
        first[2] = 7;
        table.ensureCapacity(30);
        int[] grown = (int[]) table.eventData2;
        assertEquals(44, grown.length);
        assertEquals(7, grown[2]);
        assertEquals(-1, grown[43]);
        // `clear` keeps the 44-slot array and refills it with -1 rather than shrinking it.
        table.clear();
        assertEquals(44, ((int[]) table.eventData2).length);
        assertEquals(-1, ((int[]) table.eventData2)[2]);
    }

    @Test
    public void bitSetInsertAndRemoveCarryAcrossWords() {
        // Bits 63 and 5 are set, so inserting a set bit at 0 must carry bit 63 across into the
        // second 64-bit word.
        BitSet64 bits = new BitSet64();
        bits.set(63);
        bits.set(5);
        // After the insert, the set bits are 0, 6 and 64, which is why `bitCountBefore(65)` is 3.
        bits.insert(0, true);
        assertTrue(bits.get(0));
        assertTrue(bits.get(6));
        assertFalse(bits.get(63));
        assertTrue(bits.get(64));
        assertEquals(3, bits.bitCountBefore(65));
        // `remove(0)` returns true here, and the higher bits shift back down: 64 returns to 63 and
        // 6 returns to 5.
        assertTrue(bits.remove(0));
        assertTrue(bits.get(63));
        assertFalse(bits.get(64));
        assertTrue(bits.get(5));
    }

    @Test
    public void isRtlFollowsFirstStrongCharacter() {
        // Under `FIRST_STRONG` the second constructor argument (false) is the answer whenever the
        // examined prefix holds no strong character.
        SheetInsetsListener firstStrong = new SheetInsetsListener(DirectionAlgorithm.FIRST_STRONG, false);
        // Digits and the space are skipped, and 'a' decides left-to-right.
        assertFalse(firstStrong.isRtl("12 abc", 6));
        assertTrue(firstStrong.isRtl("12 \u05d0bc", 6));
        // Only "12 " is examined, which has no strong character, so the default false applies.
        assertFalse(firstStrong.isRtl("12 \u05d0bc", 3));
        // With no algorithm, the answer is the constructor's default (true).
        assertTrue(new SheetInsetsListener(null, true).isRtl("abc", 3));
        // A length of 3 past the end of the 2-char string is rejected.
        assertThrows(IllegalArgumentException.class, () -> firstStrong.isRtl("ab", 3));
    }

    @Test
    public void backCancelRemovesCallbackAndNotifiesOnce() {
        // The callback is wired into the dispatcher's collection and field by hand, plus its own
        // cancellable, so `cancel` can be shown to undo all of them.
        androidx.activity.t_2 dispatcher = new androidx.activity.t_2();
        BackState callback = new BackState();
        callback.canGoBack = true;
        int[] changes = {0};
        callback.listener = () -> { changes[0]++; return Unit.INSTANCE; };
        dispatcher.b.add(callback);
        dispatcher.c = callback;
        DelegateHolder cancellable = new DelegateHolder(dispatcher, callback);
        callback.cancellables.add(cancellable);

        cancellable.cancel();
        assertTrue(dispatcher.b.isEmpty());
        assertNull(dispatcher.c);
        assertFalse(callback.canGoBack);
        assertTrue(callback.cancellables.isEmpty());
        assertNull(callback.listener);
        // A second `cancel` finds nothing left to undo, so the listener count stays at 1.
        cancellable.cancel();
        assertEquals(1, changes[0]);
    }

    @Test
    public void themeOverlayWrapsOnceAndAppliesViewThemeLast() {
        // `popupTheme` carries a dark overlay and the view's own `theme` carries a light one.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.popupTheme, "@android:style/ThemeOverlay.Material.Dark")
                .addAttribute(android.R.attr.theme, "@android:style/ThemeOverlay.Material.Light")
                .build();
        // The library's overlay attribute is not in this app's resources: nothing to wrap.
        assertSame(context, ThemeContextUtils.wrapContext(context, attrs, 0, 0));

        // Pointing the first overlay attribute at `popupTheme` makes the dark overlay apply. The
        // view's light theme is applied after it, which is why `isLightTheme` resolves to nonzero.
        int libraryAttr = ThemeContextUtils.OVERLAY_ATTRS[0];
        ThemeContextUtils.OVERLAY_ATTRS[0] = android.R.attr.popupTheme;
        try {
            Context wrapped = ThemeContextUtils.wrapContext(context, attrs, 0, 0);
            assertEquals(android.R.style.ThemeOverlay_Material_Dark, ((ThemeOverlayContext) wrapped).themeRes);
            TypedValue light = new TypedValue();
            assertTrue(wrapped.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true));
            assertTrue(light.data != 0);
            // A context that is already a `ThemeOverlayContext` with the same overlay is returned
            // as is, not wrapped again.
            assertSame(wrapped, ThemeContextUtils.wrapContext(wrapped, attrs, 0, 0));
        } finally {
            // `OVERLAY_ATTRS` is a shared static array, so it is restored even if an assertion
            // fails.
            ThemeContextUtils.OVERLAY_ATTRS[0] = libraryAttr;
        }
    }

    @Test
    public void sheetInsetsPadAndSetMarginsByTheBehaviorFlags() {
        BottomSheetBehavior behavior = new BottomSheetBehavior();
        // All five behavior flags are switched on so that every inset path runs at once.
        behavior.o = behavior.p = behavior.q = behavior.s = behavior.u = true;
        SheetInsetsListener listener = new SheetInsetsListener(null, true);
        listener.sheet = behavior;
        // Saved padding is start 1, end 2 and bottom 3; the view's top padding of 4 is set
        // separately.
        Padding saved = new Padding();
        saved.start = 1;
        saved.end = 2;
        saved.bottom = 3;
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(10, 10));
        view.setPadding(0, 4, 0, 0);
        // Three inset types are filled: (10,20,0,0) at index 0, (0,0,30,40) at index 1, and
        // (0,0,0,50) at index 5.
        InsetsHolder insets = new InsetsHolder(new InsetsImpl());
        insets.impl.byType[0] = Insets.of(10, 20, 0, 0);
        insets.impl.byType[1] = Insets.of(0, 0, 30, 40);
        insets.impl.byType[5] = Insets.of(0, 0, 0, 50);

        // The listener hands back the same insets object it received.
        assertSame(insets, new DelegateHolder(listener, saved, 0).onApplyInsets(view, insets));
        // The behavior fields `w`, `v` and `m` are expected to hold 20, 40 and 50.
        assertArrayEquals(new int[] {20, 40, 50}, new int[] {behavior.w, behavior.v, behavior.m});
        // Each padding is the saved value plus the inset: left 1+10=11, right 2+30=32, bottom
        // 3+40=43. Top keeps the view's own 4.
        assertArrayEquals(new int[] {11, 4, 32, 43}, new int[] {view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()});
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {10, 20, 0}, new int[] {margins.leftMargin, margins.topMargin, margins.rightMargin});
    }

    @Test
    public void fontResultsReachTheCallbackThroughTheHandler() {
        List<Object> got = new ArrayList<>();
        FontRequestCallback callback = new FontRequestCallback() {
            @Override public void onTypefaceRetrieved(Typeface typeface) { got.add(typeface); }
            @Override public void onTypefaceRequestFailed(int reason) { got.add(reason); }
        };
        // Results handed to `onFontResult` are posted through the main-thread handler, not
        // delivered inline.
        DelegateHolder fonts = new DelegateHolder(callback, new CallbackHandler(context.getMainThreadHandler()), 0);
        fonts.onFontResult(new FontResult(Typeface.SERIF, 0));
        fonts.onFontResult(new FontResult(null, 3));
        // Nothing has arrived yet, because the posted runnables have not run.
        assertTrue(got.isEmpty());
        // Running the main looper delivers the success (SERIF) and then the failure (3), in
        // posting order.
        Core.idle();
        // `TaskRunnable` kind 3 calls the `ResourcesCompat` callback directly when run, so
        // MONOSPACE is appended without idling.
        new TaskRunnable(new ResourcesCompat.FontCallback() {
            @Override public void onFontRetrieved(Typeface typeface) { got.add(typeface); }
            @Override public void onFontRetrievalFailed(int reason) { got.add(reason); }
        }, Typeface.MONOSPACE, 3).run();
        assertEquals(Arrays.asList(Typeface.SERIF, 3, Typeface.MONOSPACE), got);
    }

    @Test
    public void emojiEditTextFollowsItsAttributeAndWrapsOnce() {
        EditText edit = new EditText(context);
        DelegateHolder helper = new DelegateHolder(edit, 15);
        // The watcher is reached through the helper's `extra1`, then the `EmojiEditHelper`
        // delegate, then that delegate's `extra1`.
        EmojiTextWatcher watcher = (EmojiTextWatcher) ((DelegateHolder) ((EmojiEditHelper) helper.extra1).delegate).extra1;
        InitCallback init = new InitCallback() { };
        watcher.initCallback = init;
        j_2.a().b.add(init);
        // Disabling clears the watcher's flag and also takes its init callback off the list it was
        // added to.
        helper.setEnabled(false);
        assertFalse(watcher.enabled);
        assertFalse(j_2.a().b.contains(init));
        // With no attribute set, loading falls back to enabled.
        helper.loadFromAttributes(null, 0);
        assertTrue(watcher.enabled);

        // A `TextKeyListener` is wrapped, an already wrapped listener is returned unchanged, a
        // `DigitsKeyListener` is passed through unwrapped, and null stays null.
        KeyListener wrapped = helper.wrapKeyListener(TextKeyListener.getInstance());
        assertSame(TextKeyListener.getInstance(), ((WrappedKeyListener) wrapped).target);
        assertSame(wrapped, helper.wrapKeyListener(wrapped));
        KeyListener digits = DigitsKeyListener.getInstance("0123");
        assertSame(digits, helper.wrapKeyListener(digits));
        assertNull(helper.wrapKeyListener(null));

        // Input connections follow the same once-only rule: the first is wrapped, an already
        // wrapped one comes back as is, and null gives null.
        WrappedInputConnection connection = helper.wrapInputConnection(new BaseInputConnection(edit, true), new EditorInfo());
        assertSame(edit, connection.editText);
        assertSame(connection, helper.wrapInputConnection(connection, null));
        assertNull(helper.wrapInputConnection(null, null));
    }

    @Test
    public void lifecycleObserversAreAddedAndTheRegistryAttachesOnce() {
        // `TaskRunnable` kind 2 registers, as the activity's first lifecycle observer, an object
        // tying the back dispatcher to the activity.
        androidx.activity.k_2 activity = new androidx.activity.k_2();
        androidx.activity.t_2 dispatcher = new androidx.activity.t_2();
        new TaskRunnable(activity, dispatcher, 2).run();
        androidx.activity.f_2 back = (androidx.activity.f_2) activity.f.observers.get(0);
        assertSame(dispatcher, back.dispatcher);
        assertSame(activity, back.activity);

        W.e owner = () -> activity.f;
        StateRestorer restorer = new StateRestorer(owner);
        // `attach` adds a `Recreator` for the owner and then the registry's own observer, after
        // the observer already present, and marks the registry as restored.
        restorer.attach();
        assertSame(owner, ((Recreator) activity.f.observers.get(1)).owner);
        assertSame(restorer.registry, ((androidx.activity.c_2) activity.f.observers.get(2)).target);
        assertTrue(restorer.restored && ((W.d_2) restorer.registry).a);
        // A second `attach` on the same registry throws with this message.
        assertEquals("SavedStateRegistry was already attached.", assertThrows(IllegalStateException.class, restorer::attach).getMessage());
    }

    @Test
    public void resourceExtractorKindOneRunsKindTwoOnAnotherThread() throws Exception {
        y0.f_2 quiet = T.g_2.a;
        LinkedBlockingQueue<Thread> reports = new LinkedBlockingQueue<>();
        // The static hook is replaced by one that records the thread each report arrives on, and
        // it is restored in `finally`.
        T.g_2.a = (code, data) -> reports.add(Thread.currentThread());
        try {
            // Kind 2 reports synchronously, on the calling thread.
            new ResourceExtractor(context, 2).run();
            assertSame(Thread.currentThread(), reports.poll());
            // Kind 1 reports from a different thread. The 10-second poll waits for it; a null
            // result would mean it never came.
            new ResourceExtractor(context, 1).run();
            Thread worker = reports.poll(10, TimeUnit.SECONDS);
            assertNotNull(worker);
            assertNotSame(Thread.currentThread(), worker);
        } finally {
            T.g_2.a = quiet;
        }
    }

    @Test
    public void contentInfoAndTextParamsHelpersPassTheirValuesOn() {
        // The helper's builder calls must carry source, flags, link URI and extras through to the
        // built `ContentInfo` unchanged.
        ContentInfo.Builder builder = ContentInfoHelper.newBuilder(ClipData.newPlainText("t", "x"), ContentInfo.SOURCE_APP);
        ContentInfoHelper.setFlags(builder, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT);
        ContentInfoHelper.setLinkUri(builder, Uri.EMPTY);
        ContentInfoHelper.setExtras(builder, Bundle.EMPTY);
        ContentInfo info = builder.build();
        assertEquals(ContentInfo.SOURCE_APP, info.getSource());
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.getFlags());
        assertSame(Uri.EMPTY, info.getLinkUri());
        assertSame(Bundle.EMPTY, info.getExtras());

        RoundedCorner corner = new RoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, 9, 91, 9);
        // Only one rounded corner is set, so the top-left lookup returns null and the top-right
        // lookup returns that corner.
        WindowInsets corners = new WindowInsets.Builder().setRoundedCorner(1, corner).build();
        assertNull(ContentInfoHelper.getTopLeftCorner(corners));
        assertEquals(corner, ContentInfoHelper.getTopRightCorner(corners));

        TextPaint paint = new TextPaint();
        // The params built from the builder keep the very `TextPaint` the builder was created
        // with.
        PrecomputedText.Params.Builder params = TextParamsHelper.createParamsBuilder(paint);
        TextParamsHelper.buildParams(params);
        assertSame(paint, params.build().getTextPaint());
    }
}
