/*
 * Packs many small delegates into one class: emoji span collection, EditText emoji support (key
 * listener and input connection wrapping, watcher enabling), padding-preserving insets dispatch,
 * font result delivery, constraint-set XML loading, back-callback cancellation, a growable int
 * table, a bounded child search and a reply-once result reporter. The kind field and the
 * constructor pick the role, and extra1 and eventData2 carry that role's state. Roles chain
 * through each other: an EmojiEditHelper kept in extra1 exposes another DelegateHolder as its
 * delegate, and that delegate's slots hold the EditText and its EmojiTextWatcher.
 */
package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.emoji2.text.n_2;
import androidx.emoji2.text.u_2;
import androidx.emoji2.text.v_2;
import androidx.emoji2.text.x_2;

import android.util.LongSparseArray;
import android.util.ArrayMap;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import encoding.ResponseEncoder;
import kotlin.collections.ArrayDeque;
import compat.InsetsHolder;
import compat.InsetsListener;
import constraints.ConstraintCollection;
import constraints.ConstraintEntry;
import constraints.CustomAttributes;
import emoji.SpanFactory;
import emojitext.EmojiTextWatcher;
import emojitext.InitCallback;
import emojitext.WatcherEditableFactory;
import emojitext.WrappedInputConnection;
import emojitext.WrappedKeyListener;
import emojiwidget.EmojiEditHelper;
import kotlin.io.FileWalkDirection;
import fonts.CallbackHandler;
import fonts.FailureTask;
import fonts.FontResult;
import fonts.TypefaceTask;
import kotlin.jvm.functions.Function0;
import androidx.core.graphics.Insets;
import messaging.MessageSender;
import padding.InsetsCallback;
import padding.Padding;
import recycler.BoundsCallback;
import recycler.EdgeFlags;
import recycler.ItemHolder;
import recycler.ItemLayoutParams;
import recycler.ItemRecord;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;
import solver.Variable;
import styles.StyleableAttrs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParserException;

/**
 * One holder with several roles chosen by kind and by the constructor used. The meaning and
 * runtime type of extra1 and eventData2 depend on that role, and each method casts them on the
 * assumption that the matching constructor was used.
 */
public final class DelegateHolder implements n_2, InsetsListener {
    // Selects which role this holder plays.
    public final int kind;
    /**
     * Secondary slot. Depending on role it holds the SpanFactory, EmojiEditHelper or
     * EmojiTextWatcher, the saved Padding, CallbackHandler, SparseArray of parsed constraint sets,
     * back dispatcher, EdgeFlags, upper Insets or the request Envelope.
     */
    public Object extra1;
    /**
     * Primary slot. Depending on role it holds the lazily built x_2 object, the EditText,
     * InsetsCallback, FontRequestCallback, int table, BoundsCallback, ArrayMap of records, lower
     * Insets, Variable, the BackState callback or the Ref.BooleanRef that guards single replies.
     */
    public Object eventData2;

    /**
     * Returns the x_2 object filled by b, or null while b has not yet added any span.
     */
    @Override public Object a() { return (x_2) eventData2; }
    @Override
    public boolean b(CharSequence text, int start, int end, u_2 metadata) {
        // The 4 bit of metadata.c suppresses the span: c = 5 gives 5 & 4 = 4 and nothing is added,
        // while c = 3 gives 0 and the range start..end gets a v_2 span. The method returns true in
        // both cases.
        if (!((metadata.c & 4) > 0)) {
            // Created on the first span only. A Spannable text is reused as is, any other
            // CharSequence is copied into a SpannableString, and later calls add to this same
            // object.
            if ((x_2) eventData2 == null) eventData2 = new x_2((text instanceof Spannable) ? (Spannable) text : new SpannableString(text));
            ((SpanFactory) extra1).getClass();
            ((x_2) eventData2).setSpan(new v_2(metadata), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return true;
    }

    /**
     * Reads attribute index 14 of the textView styleable from the EditText's own context and
     * applies it through setEnabled. When the attribute is absent, the helper ends up enabled.
     */
    public final void loadFromAttributes(AttributeSet set, int defStyle) {
        Context ctx = ((EditText) eventData2).getContext();
        TypedArray array = ctx.obtainStyledAttributes(set, StyleableAttrs.textView, defStyle, 0);
        boolean newValue = true;
        try {
            if (array.hasValue(14)) newValue = array.getBoolean(14, true);
        } finally {
            // Recycled in finally so the TypedArray is released even when getBoolean throws.
            array.recycle();
        }
        setEnabled(newValue);
    }
    @Override
    public InsetsHolder onApplyInsets(View view, InsetsHolder insets) {
        // The saved Padding is copied into a fresh object on each call, so whatever the callback
        // does to the Padding it receives leaves extra1's values intact for the next insets pass.
        InsetsCallback callback = (InsetsCallback) eventData2;
        Padding saved = (Padding) extra1;
        Padding initial = new Padding();
        initial.start = saved.start;
        initial.top = saved.top;
        initial.end = saved.end;
        initial.bottom = saved.bottom;
        return callback.onInsets(view, insets, initial);
    }
    /**
     * Reaches the EmojiTextWatcher through the helper's delegate, whose extra1 holds it. Nothing
     * happens if the state is unchanged. Otherwise any initCallback is removed from the b
     * collection of the j_2.a() instance, the flag is stored, and on enabling the text is
     * refreshed via updateText with that instance's b() result.
     */
    public final void setEnabled(boolean enabled) {
        EmojiTextWatcher watcher = (EmojiTextWatcher) ((DelegateHolder) ((EmojiEditHelper) extra1).delegate).extra1;
        if (watcher.enabled != enabled) {
            if (watcher.initCallback != null) {
                androidx.emoji2.text.j_2 instance = androidx.emoji2.text.j_2.a();
                InitCallback callback = watcher.initCallback;
                instance.getClass();
                java.util.Objects.requireNonNull(callback, "initCallback cannot be null");
                ReentrantReadWriteLock.WriteLock writeLock = instance.a.writeLock();
                writeLock.lock();
                // The removal holds the write lock of instance.a, so it cannot overlap any other
                // holder of that lock.
                try { instance.b.remove(callback); } finally { writeLock.unlock(); }
            }
            watcher.enabled = enabled;
            if (enabled) {
                androidx.emoji2.text.j_2 instance = androidx.emoji2.text.j_2.a();
                EmojiTextWatcher.updateText(watcher.editText, instance.b());
            }
        }
    }

    /**
     * Leaves extra1 and eventData2 null; the boolean argument is not kept.
     */
    public DelegateHolder(int kind, boolean b) { this.kind = kind; }

    /**
     * NumberKeyListener and WrappedKeyListener instances come back unchanged and null comes back
     * as null. Any other listener is wrapped in a new WrappedKeyListener, so wrapping twice never
     * nests.
     */
    public final KeyListener wrapKeyListener(KeyListener keyListener) {
        if (!(keyListener instanceof NumberKeyListener)) {
            ((DelegateHolder) ((EmojiEditHelper) extra1).delegate).getClass();
            if (!(keyListener instanceof WrappedKeyListener)) {
                if (keyListener == null) return null;
                if (!(keyListener instanceof NumberKeyListener)) {
                    return new WrappedKeyListener(keyListener);
                }
            }
        }
        return keyListener;
    }
    /**
     * A null connection yields null, and an existing WrappedInputConnection is returned as is. Any
     * other connection is wrapped together with the editor attributes and the EditText from the
     * helper's delegate.
     */
    public final WrappedInputConnection wrapInputConnection(InputConnection ic, EditorInfo attrs) {
        EmojiEditHelper outer = (EmojiEditHelper) extra1;
        InputConnection result;
        if (ic == null) {
            outer.getClass();
            result = null;
        } else {
            // The getClass call on the next line throws NullPointerException if the helper has no
            // delegate.
            DelegateHolder helper = (DelegateHolder) outer.delegate;
            helper.getClass();
            result = (ic instanceof WrappedInputConnection) ? ic : new WrappedInputConnection((EditText) helper.eventData2, ic, attrs);
        }
        return (WrappedInputConnection) result;
    }

    /**
     * Status 0 hands the typeface to the callback through a TypefaceTask, and any other status
     * goes to a FailureTask carrying that status. Either task is passed to the CallbackHandler in
     * extra1.
     */
    public final void onFontResult(FontResult res) {
        FontRequestCallback cb = (FontRequestCallback) eventData2;
        CallbackHandler handler = (CallbackHandler) extra1;
        if (res.status == 0) {
            Typeface tf = res.typeface;
            handler.execute(new TypefaceTask(cb, tf, 0));
        } else {
            handler.execute(new FailureTask(cb, res.status, 0));
        }
    }

    /**
     * Takes the first attribute named id and resolves it to an int. It then walks the parser from
     * its current event and stores the collected ConstraintCollection under that id in the
     * SparseArray in extra1. An element without an id attribute stores nothing.
     */
    public final void loadConstraintSet(Context context, XmlResourceParser parser) {
        ConstraintCollection cs = new ConstraintCollection();
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attr = parser.getAttributeName(i);
            String val = parser.getAttributeValue(i);
            if (attr != null && val != null && "id".equals(attr)) {
                int id;
                // A value with a slash, such as @+id/header, is looked up as an id resource in the
                // app's package, using the part after the first slash. Otherwise a value like #12
                // falls back to Integer.parseInt of everything after the first character, giving
                // 12, and a NumberFormatException from that is not caught here.
                if (val.contains("/")) {
                    id = context.getResources().getIdentifier(val.substring(val.indexOf('/') + 1), "id", context.getPackageName());
                } else {
                    id = -1;
                }
                if (id == -1) {
                    if (val.length() > 1) {
                        id = Integer.parseInt(val.substring(1));
                    } else {
                        // With a one-character value, only an error is logged, and the set is
                        // later stored under -1.
                        Log.e("ConstraintLayoutStates", "error in parsing id");
                    }
                }
                // Parser exceptions are only printed, so a malformed document still stores
                // whatever entries were completed before the failure.
                try {
                    int evt = parser.getEventType();
                    ConstraintEntry curCon = null;
                    // Event codes follow XmlPullParser: 0 START_DOCUMENT, 1 END_DOCUMENT, 2
                    // START_TAG, 3 END_TAG. The loop ends at the end of the document or at the
                    // closing constraintset tag.
                    while (evt != 1) {
                        if (evt == 0) {
                            parser.getName();
                        } else if (evt != 2) {
                            if (evt == 3) {
                                // End tags are matched case-insensitively. Closing a guideline,
                                // constraint or constraintoverride puts the open entry into the
                                // collection under its viewId and clears it.
                                String tagName = parser.getName().toLowerCase(Locale.ROOT);
                                switch (tagName) {
                                    case "guideline":
                                    case "constraint":
                                    case "constraintoverride":
                                        cs.constraints.put(curCon.viewId, curCon);
                                        curCon = null;
                                        break;
                                }
                                // This break leaves the while loop, not the switch, so parsing
                                // stops at the set's own closing tag.
                                if (tagName.equals("constraintset")) break;
                            }
                        } else {
                            // Start tags are matched case-sensitively and unknown tags are
                            // skipped. Constraint, ConstraintOverride, Guideline and Barrier open
                            // a new entry, and only ConstraintOverride passes true. The other
                            // listed tags fill the open entry and throw a RuntimeException with
                            // the line number when none is open.
                            String tagName = parser.getName();
                            switch (tagName) {
                                case "CustomMethod":
                                case "CustomAttribute":
                                    if (curCon != null) {
                                        CustomAttributes.parse(context, parser, curCon.customAttributes);
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + parser.getLineNumber());
                                    }
                                    break;
                                case "Layout":
                                    if (curCon != null) {
                                        curCon.layout.load(context, Xml.asAttributeSet(parser));
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + parser.getLineNumber());
                                    }
                                    break;
                                case "Barrier":
                                    curCon = ConstraintCollection.createEntry(context, Xml.asAttributeSet(parser), false);
                                    curCon.layout.helperType = 1;
                                    break;
                                case "Guideline":
                                    curCon = ConstraintCollection.createEntry(context, Xml.asAttributeSet(parser), false);
                                    curCon.layout.isGuideline = true;
                                    break;
                                case "Transform":
                                    if (curCon != null) {
                                        curCon.transform.load(context, Xml.asAttributeSet(parser));
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + parser.getLineNumber());
                                    }
                                    break;
                                case "PropertySet":
                                    if (curCon != null) {
                                        curCon.propertySet.load(context, Xml.asAttributeSet(parser));
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + parser.getLineNumber());
                                    }
                                    break;
                                case "Motion":
                                    if (curCon != null) {
                                        curCon.motion.load(context, Xml.asAttributeSet(parser));
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + parser.getLineNumber());
                                    }
                                    break;
                                case "Constraint":
                                    curCon = ConstraintCollection.createEntry(context, Xml.asAttributeSet(parser), false);
                                    break;
                                case "ConstraintOverride":
                                    curCon = ConstraintCollection.createEntry(context, Xml.asAttributeSet(parser), true);
                                    break;
                            }
                        }
                        evt = parser.next();
                    }
                } catch (XmlPullParserException e) { e.printStackTrace(); }
                  catch (IOException e) { e.printStackTrace(); }
                ((SparseArray) extra1).put(id, cs);
                // Returns after the first id attribute, so later attributes are not examined.
                return;
            }
        }
    }

    @Override
    public String toString() {
        // Kind 3 prints the Insets pair as lower (eventData2) and upper (extra1). Kind 17 prints
        // the first nine weights of the Variable in eventData2, giving just "[ ] null" when it is
        // null, then the Variable itself.
        switch (this.kind) {
            case 3: return "Bounds{lower=" + (Insets) eventData2 + " upper=" + (Insets) extra1 + "}";
            case 17: {
                String out = "[ ";
                if (((Variable) eventData2) != null) {
                    for (int i = 0; i < 9; i++) out += ((Variable) eventData2).weights[i] + " ";
                }
                out += "] " + ((Variable) eventData2);
                return out;
            }
            default: return super.toString();
        }
    }

    /**
     * Stores the second argument in extra1 and leaves eventData2 null.
     */
    public DelegateHolder(int kind, Object retryFn) { this.kind = kind; this.extra1 = retryFn; }
    /**
     * Clears the lowest bit of the record's flags, since & -2 equals & ~1: flags 7 become 6 and
     * flags 6 stay 6. A key with no record is ignored. The ArrayMap comes from the kind 12
     * constructor.
     */
    public void clearFlag(ItemHolder key) {
        ItemRecord info = (ItemRecord) ((ArrayMap) eventData2).get(key);
        if (info == null) return;
        info.flags &= -2;
    }

    /**
     * Kind 1 reads two strings in stream order, the first into eventData2 and the second into
     * extra1, so the order must match the writer's.
     */
    public DelegateHolder(MessageBuffer readBuf) {
        this.kind = 1; this.eventData2 = ""; this.extra1 = "";
        this.eventData2 = readBuf.readString();
        this.extra1 = readBuf.readString();
    }

    /**
     * Kind 15 only pairs the EditText with a new EmojiEditHelper. Every other kind attaches an
     * EmojiTextWatcher as a text listener and installs the shared WatcherEditableFactory.
     */
    public DelegateHolder(EditText tv, int kind) {
        this.kind = kind;
        switch (kind) {
            case 15: {
                this.eventData2 = tv;
                this.extra1 = new EmojiEditHelper(tv);
                break;
            }
            default: {
                this.eventData2 = tv;
                EmojiTextWatcher watcher = new EmojiTextWatcher(tv);
                this.extra1 = watcher;
                tv.addTextChangedListener(watcher);
                // Double-checked creation: the unlocked test skips the lock once the factory
                // exists, and the second test under the lock keeps two threads from both creating
                // one.
                if (WatcherEditableFactory.instance == null) {
                    Object lock = WatcherEditableFactory.lock;
                    synchronized (lock) {
                        if (WatcherEditableFactory.instance == null) {
                            WatcherEditableFactory factory = new WatcherEditableFactory();
                            // A failure to load the DynamicLayout$ChangeWatcher class is
                            // swallowed, leaving watcherClass as it was, and the factory is still
                            // published.
                            try { WatcherEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, WatcherEditableFactory.class.getClassLoader()); }
                            catch (Throwable e) { /* swallow */ }
                            WatcherEditableFactory.instance = factory;
                        }
                    }
                }
                tv.setEditableFactory(WatcherEditableFactory.instance);
            }
        }
    }

    /**
     * Kind 13 pairs a t_2 dispatcher with one BackState callback; cancel later detaches the
     * callback from both.
     */
    public DelegateHolder(androidx.activity.t_2 dispatcher, BackState callback) {
        this.kind = 13;
        this.extra1 = dispatcher;
        this.eventData2 = callback;
    }

    public DelegateHolder(Matcher matcher, String url) {
        this.kind = 9; this.eventData2 = matcher;
    }

    /**
     * The first argument goes to eventData2 and the second to extra1, the reverse of their order
     * in the parameter list.
     */
    public DelegateHolder(Object a, Object b, int kind) {
        this.kind = kind; this.eventData2 = a; this.extra1 = b;
    }

    /**
     * Kind 4 keeps a directory together with the BOTTOM_UP walk direction.
     */
    public DelegateHolder(File dir) {
        this.kind = 4;
        this.eventData2 = dir;
        this.extra1 = FileWalkDirection.BOTTOM_UP;
    }

    /**
     * Kind 11 keeps one EdgeFlags, starting with flags 0, that findViewInBounds reuses for every
     * child it tests.
     */
    public DelegateHolder(BoundsCallback collection) {
        this.kind = 11;
        this.eventData2 = collection;
        EdgeFlags anchor = new EdgeFlags();
        anchor.flags = 0;
        this.extra1 = anchor;
    }

    /**
     * Removes the callback from dispatcher.b; if dispatcher.c is this same callback, it is told
     * onCancelled and c is reset to null. This holder is then dropped from the callback's
     * cancellables, and the callback's listener, if any, is invoked and cleared so a repeat cancel
     * does not invoke it again.
     */
    public void cancel() {
        androidx.activity.t_2 dispatcher = (androidx.activity.t_2) this.extra1;
        ArrayDeque cbs = dispatcher.b;
        BackState cb = (BackState) this.eventData2;
        cbs.remove(cb);
        if (Intrinsics.areEqual(dispatcher.c, cb)) {
            cb.onCancelled();
            dispatcher.c = null;
        }
        cb.cancellables.remove(this);
        Function0 cancellable = cb.listener;
        if (cancellable != null) cancellable.invoke();
        cb.listener = null;
    }

    public DelegateHolder(int kind) {
        this.kind = kind;
        // Kind 12 prepares an empty ArrayMap, used by clearFlag, and a LongSparseArray. Any other
        // kind captures the calling thread's Choreographer and Looper, and
        // Choreographer.getInstance throws IllegalStateException on a thread without a Looper.
        switch (kind) {
            case 12:
                this.eventData2 = new ArrayMap(0);
                this.extra1 = new LongSparseArray();
                break;
            default:
                this.eventData2 = Choreographer.getInstance();
                this.extra1 = Looper.myLooper();
                break;
        }
    }

    /**
     * Every slot becomes -1 while the array keeps its size; a table never allocated stays null.
     */
    public void clear() {
        int[] arr = (int[]) this.eventData2;
        if (arr != null) Arrays.fill(arr, -1);
        this.extra1 = null;
    }

    // Grows the table so that index fits; new slots are filled with -1.
    public void ensureCapacity(int index) {
        int[] arr = (int[]) this.eventData2;
        // The first allocation takes max(index, 10) + 1 slots: index 3 gives 11 and index 20 gives
        // 21.
        if (arr == null) {
            int[] bigger = new int[Math.max(index, 10) + 1];
            this.eventData2 = bigger;
            Arrays.fill(bigger, -1);
            return;
        }
        if (index >= arr.length) {
            int size;
            // The size doubles from the current length until it exceeds index: length 11 with
            // index 30 goes to 22, then 44.
            for (size = arr.length; size <= index; size *= 2) {}
            int[] bigger = new int[size];
            System.arraycopy(arr, 0, bigger, 0, arr.length);
            this.eventData2 = bigger;
            // Copied entries keep their values because the fill starts at the old length.
            int[] cur = (int[]) this.eventData2;
            Arrays.fill(cur, arr.length, cur.length, -1);
        }
    }

    /**
     * Walks children from fromIndex toward toIndex, excluding toIndex, and returns the first child
     * whose bounds satisfy preferredFlags. Failing that, it returns the last child satisfying
     * acceptableFlags, or null. A flags value of 0 turns that test off, and equal indexes return
     * null at once.
     */
    public View findViewInBounds(int fromIndex, int toIndex, int preferredFlags, int acceptableFlags) {
        int parentStart;
        int childEnd;
        int childStart;
        int parentEnd;
        View found = null;
        EdgeFlags anchor = (EdgeFlags) this.extra1;
        BoundsCallback collection = (BoundsCallback) this.eventData2;
        // Kind 0 measures along the horizontal axis using left and right, and any other kind uses
        // top and bottom. The parent range is the layout size minus padding.
        switch (collection.kind) {
            case 0:  parentStart = collection.layout.getPaddingLeft(); break;
            default: parentStart = collection.layout.getPaddingTop(); break;
        }
        switch (collection.kind) {
            case 0:  parentEnd = collection.layout.width - collection.layout.getPaddingRight(); break;
            default: parentEnd = collection.layout.height - collection.layout.getPaddingBottom(); break;
        }
        // The step is +1 or -1: from 0 to 3 visits 0, 1, 2, and from 3 to 0 visits 3, 2, 1.
        int loopDir = (toIndex > fromIndex) ? 1 : -1;
        for (int loop = fromIndex; loop != toIndex; loop += loopDir) {
            View v;
            switch (collection.kind) {
                case 0:  v = collection.layout.getChildAt(loop); break;
                default: v = collection.layout.getChildAt(loop); break;
            }
            switch (collection.kind) {
                // Child edges are widened by the decoration insets and margins, so a view with
                // left 40, decorInsets.left 4 and leftMargin 6 starts at 30.
                case 0:  childStart = v.getLeft() - ((ItemLayoutParams) v.getLayoutParams()).decorInsets.left - ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin; break;
                default: childStart = v.getTop() - ((ItemLayoutParams) v.getLayoutParams()).decorInsets.top - ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin; break;
            }
            switch (collection.kind) {
                case 0:  childEnd = v.getRight() + ((ItemLayoutParams) v.getLayoutParams()).decorInsets.right + ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin; break;
                default: childEnd = v.getBottom() + ((ItemLayoutParams) v.getLayoutParams()).decorInsets.bottom + ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin; break;
            }
            // The shared anchor is overwritten for each child before matches() tests it, so
            // afterwards it holds the last tested child's values.
            anchor.parentStart = parentStart; anchor.parentEnd = parentEnd; anchor.childStart = childStart; anchor.childEnd = childEnd;
            if (preferredFlags != 0) {
                anchor.flags = preferredFlags;
                if (anchor.matches()) return v;
            }
            if (acceptableFlags != 0) {
                anchor.flags = acceptableFlags;
                // There is no early return here: a later acceptable child replaces an earlier one,
                // while a preferred match still returns immediately.
                if (anchor.matches()) found = v;
            }
        }
        return found;
    }

    /**
     * Sends a success reply for the Envelope in extra1 unless a reply was already sent. The
     * BooleanRef in eventData2 is shared with reportError, so at most one reply goes out.
     */
    public void reportSuccess() {
        Ref.BooleanRef st = (Ref.BooleanRef) this.eventData2;
        if (st.element) return;
        // Any Exception raised while touching the plug-in table is reported as an encoding error
        // instead.
        try {
            HashMap vt = NativeViewFactory.plugins;
        } catch (Exception e) {
            reportError(new DecodeException("Encoding", e.toString()));
            return;
        }
        // The flag is set only after the table access succeeded; setting it earlier would make
        // reportError stop at its own guard and drop the error reply.
        st.element = true;
        // Encodes the envelope timestamp with the literal "null" text and empty strings where
        // reportError puts the message and code, then sends it on the current thread's Looper.
        byte[] resp = ResponseEncoder.encodeResult(((Envelope) this.extra1).timestamp, "null", "", "");
        MessageSender.send(Looper.myLooper(), resp);
    }

    /**
     * The first reply wins: once the flag is set, later reportError or reportSuccess calls do
     * nothing. A null message is sent as an empty string together with the error's code.
     */
    public void reportError(DecodeException error) {
        Ref.BooleanRef st = (Ref.BooleanRef) this.eventData2;
        if (st.element) return;
        st.element = true;
        long ts = ((Envelope) this.extra1).timestamp;
        String msg = error.getMessage();
        if (msg == null) msg = "";
        byte[] resp = ResponseEncoder.encodeResult(ts, "", msg, error.code);
        MessageSender.send(Looper.myLooper(), resp);
    }
}
