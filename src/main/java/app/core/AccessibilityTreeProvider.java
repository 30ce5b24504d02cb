/*
 * Exposes a natively drawn view's contents to Android accessibility as virtual nodes, or forwards
 * the calls it overrides to an AndroidX provider, choosing the path by kind. For kind 0, the node
 * list is requested from MyGoNative with message 61 and the view's nativeId. The reply is parsed
 * from a MessageBuffer and cached on the NativeEditView. createAccessibilityNodeInfo then builds
 * either the host node, with the cached ids as children, or one child node with its widget class,
 * text, state, bounds and actions. performAction keeps accessibility focus in the view's
 * accessibilityFocusedId and sends clicks and scrolls to the native side as message 62, using the
 * reply as its result.
 */
package app.core;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import java.util.Collections;
import messaging.MessageSender;
import kotlin.jvm.internal.Intrinsics;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;
import dev.mygo.MyGoNative;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves nodes for either a NativeEditView (kind 0) or an AccessibilityNodeProviderCompat (kind 1);
 * every override switches on kind.
 */
public final class AccessibilityTreeProvider extends AccessibilityNodeProvider
{
    /**
     * 0 selects the NativeEditView path and 1 the AndroidX delegate path; each constructor sets
     * kind to match the type of source it receives.
     */
    public final int kind;
    public final Object source;
    
    public AccessibilityTreeProvider(NativeEditView view)
    {
        super();
        kind = 0;
        source = view;
    }
    
    public AccessibilityTreeProvider(AccessibilityNodeProviderCompat host)
    {
        super();
        kind = 1;
        source = host;
    }
    
    @Override
    public void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments)
    {
        // For kind 1 no extra data is added; kind 0 keeps the platform default.
        switch (kind) {
        case 1:
            ((AccessibilityNodeProviderCompat) source).getClass();
            return;
        default:
            super.addExtraDataToAccessibilityNodeInfo(virtualViewId, info, extraDataKey, arguments);
            return;
        }
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        switch (kind) {
        case 0:
            NativeEditView editView = (NativeEditView)source;
            View root = editView.inputView;
            List tree = editView.accessibilityNodes;
            // The tree is fetched once and then reused while accessibilityNodes stays non-null.
            if (tree == null) {
                long handle = editView.nativeId;
                MessageBuffer outMsg = new MessageBuffer();
                outMsg.writeLong(61L);
                outMsg.writeLong(handle);
                // The second argument is true only when this runs on the main looper's thread. A
                // null reply leaves the tree empty for this call without caching it, so the next
                // call asks again.
                byte[] responseData = MyGoNative.event(outMsg.toByteArray(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
                MessageBuffer response;
                if (responseData != null) {
                    response = new MessageBuffer(responseData);
                } else {
                    response = null;
                }

                if (response != null) {
                    // The reply's bytes are parsed with a fresh reader. Each entry is thirteen
                    // fields read in the fixed order below, and a mismatch in that order would
                    // shift every later field.
                    byte[] buffer = response.getBytes();
                    MessageBuffer reader = new MessageBuffer(buffer);
                    ArrayList nodes = new ArrayList();
                    tree = nodes;

                    // Entries are read until one with id 0 ends the list
                    while(true) {
                        long id = reader.readLong();
                        // parent id, unused
                        reader.readLong();
                        long role = reader.readLong();
                        String label = reader.readString();
                        String value = reader.readString();
                        String tooltip = reader.readString();
                        double left = reader.readDouble();
                        double top = reader.readDouble();
                        double width = reader.readDouble();
                        double height = reader.readDouble();
                        long flags = reader.readLong();
                        long actions = reader.readLong();
                        AccessibilityNode node = new AccessibilityNode(id, role, label, value, tooltip, left, top, width, height, flags, actions);
                        // A trailing long ends each entry and is read and dropped. This also
                        // happens for the terminating id-0 entry, which is never added.
                        reader.readLong();
                        if (id == 0L) {
                            break;
                        }

                        // An entry with role 0 and an empty label and value gets no virtual node.
                        // For example, role 0 with label "" and value "" is skipped, while role 0
                        // with label "OK" is kept.
                        if (role != 0L || label.length() != 0 || value.length() != 0) {
                            nodes.add(node);
                        }
                    }
                    // Only a successfully parsed list is cached; the empty fallback below is not
                    // stored.
                    editView.accessibilityNodes = nodes;
                } else {
                    tree = Collections.EMPTY_LIST;
                }
            }

            // For the host id, the root view's own info is used, and each cached node id, cast to
            // int, is added as a virtual child in list order.
            if (virtualViewId == HOST_VIEW_ID) {
                AccessibilityNodeInfo acc = AccessibilityNodeInfo.obtain(root);
                root.onInitializeAccessibilityNodeInfo(acc);

                for (Object element : tree) {
                    acc.addChild(root, (int)((AccessibilityNode)element).id);
                }

                return acc;
            } else {
                // Other ids are matched against the int-cast id of each cached node. The first
                // match wins, and an id not in the list gives null.
                AccessibilityNode node = null;
                Iterator iterator = tree.iterator();
                while (iterator.hasNext()) {
                    AccessibilityNode element = (AccessibilityNode)iterator.next();
                    if ((int)element.id == virtualViewId) {
                        node = element;
                        break;
                    }
                }

                if (node == null) {
                    return null;
                }

                String tooltip = node.tooltip;
                String label = node.label;
                long actions = node.actions;
                long flags = node.flags;
                String value = node.value;
                long role = node.type;
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(root, virtualViewId);
                info.setParent(root);
                info.setPackageName(editView.context.getPackageName());
                String className;
                // Roles 2, 31, 40 and 18 map to Button, roles 4 to 10 to specific widgets, and
                // anything else to a plain View; for example, role 7 yields
                // android.widget.SeekBar.
                if (role != 2L && role != 31L && role != 40L && role != 18L) {
                    if (role == 4L) {
                        className = "android.widget.CheckBox";
                    } else if (role == 5L) {
                        className = "android.widget.RadioButton";
                    } else if (role == 6L) {
                        className = "android.widget.Switch";
                    } else if (role == 7L) {
                        className = "android.widget.SeekBar";
                    } else if (role == 8L) {
                        className = "android.widget.ProgressBar";
                    } else if (role == 9L) {
                        className = "android.widget.EditText";
                    } else if (role == 10L) {
                        className = "android.widget.ImageView";
                    } else {
                        className = "android.view.View";
                    }
                } else {
                    className = "android.widget.Button";
                }

                info.setClassName(className);
                // Role 9 is an editable field: value is the current text and label the hint, so an
                // empty value shows the hint. Flag bit 128 marks it as a password.
                if (role == 9L) {
                    info.setEditable(true);
                    String currentText = value;
                    if (value.length() == 0) {
                        currentText = null;
                    }

                    info.setText(currentText);
                    info.setHintText(label);
                    boolean empty = false;
                    if (value.length() == 0) {
                        empty = true;
                    }

                    info.setShowingHintText(empty);
                    info.setPassword((flags & 128L) != 0L);
                } else {
                    // For other roles, label becomes the text and a non-empty value becomes the
                    // state description; an empty label is passed as null text.
                    String text = label;
                    if (label.length() == 0) {
                        text = null;
                    }

                    info.setText(text);
                    if (value.length() > 0) {
                        info.setStateDescription(value);
                    }
                }

                if (tooltip.length() > 0) {
                    info.setTooltipText(tooltip);
                }

                // Node geometry is in density-independent units relative to the view. Each edge is
                // scaled by density and truncated to int, then shifted by the view's screen
                // position. For example, left 10, top 4, width 20, height 8, density 2.5 and the
                // view at (0, 200) give Rect(25, 210, 75, 230).
                double density = NativeEditView.getDisplayDensity();
                double left = node.left;
                double top = node.top;
                int rectRight = (int)((left + node.width) * density);
                int rectBottom = (int)((top + node.height) * density);
                Rect b = new Rect((int)(left * density), (int)(top * density), rectRight, rectBottom);
                int[] loc = new int[]{0, 0};
                root.getLocationOnScreen(loc);
                b.offset(loc[0], loc[1]);
                info.setBoundsInScreen(b);
                // Flag bit 2 means disabled, so the node is enabled only when that bit is clear;
                // bit 4 sets checked.
                info.setEnabled((flags & 2L) == 0L);
                info.setChecked((flags & 4L) != 0L);
                // The linear search leaves index at the match position or at -1, so roles 4, 5, 6
                // and 31 are checkable. Role 31 therefore keeps the Button class yet reports as
                // checkable.
                long[] checkableTypes = new long[]{4L, 5L, 6L, 31L};

                int index;
                for(index = 0; ; ++index) {
                    if (index >= 4) {
                        index = -1;
                        break;
                    }
                    if (role == checkableTypes[index]) {
                        break;
                    }
                }

                boolean state;
                if (index >= 0) {
                    state = true;
                } else {
                    state = false;
                }

                info.setCheckable(state);
                // Flag bit 16 marks selection, and role 43 alone makes a heading.
                info.setSelected((flags & 16L) != 0L);
                if (role == 43L) {
                    state = true;
                } else {
                    state = false;
                }

                info.setHeading(state);
                // Every node is reported visible and focusable regardless of its flags.
                info.setVisibleToUser(true);
                info.setFocusable(true);
                // accessibilityFocusedId holds the virtual id with accessibility focus, or -1. It
                // decides both the focused state and whether focus is offered or cleared.
                if (editView.accessibilityFocusedId == virtualViewId) {
                    state = true;
                } else {
                    state = false;
                }

                info.setAccessibilityFocused(state);
                AccessibilityAction focusAction;
                if (editView.accessibilityFocusedId == virtualViewId) {
                    focusAction = AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS;
                } else {
                    focusAction = AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS;
                }

                // Exactly one focus action is offered: clear when this node holds accessibility
                // focus, take focus otherwise, matching how performAction handles the two.
                info.addAction(focusAction);
                // Action bit 1 makes the node clickable, and bits 4 and 8 offer scroll forward and
                // backward; performAction turns these into press, increment and decrement.
                if ((1L & actions) != 0L) {
                    info.setClickable(true);
                    info.addAction(AccessibilityAction.ACTION_CLICK);
                }

                if ((actions & 4L) != 0L) {
                    info.addAction(AccessibilityAction.ACTION_SCROLL_FORWARD);
                }

                if ((actions & 8L) != 0L) {
                    info.addAction(AccessibilityAction.ACTION_SCROLL_BACKWARD);
                }

                return info;
            }
        default:
            // Kind 1 delegates to the AndroidX provider and unwraps its compat wrapper; a null
            // result stays null.
            AccessibilityNodeInfoCompat holder = ((AccessibilityNodeProviderCompat)source).createAccessibilityNodeInfo(virtualViewId);
            return holder == null ? null : holder.unwrap();
        }
    }

    @Override
    public List findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        // Kind 1 reports no text matches by returning null; kind 0 uses the platform default.
        switch (kind) {
        case 1:
            ((AccessibilityNodeProviderCompat) source).getClass();
            return null;
        default:
            return super.findAccessibilityNodeInfosByText(text, virtualViewId);
        }
    }

    @Override
    public AccessibilityNodeInfo findFocus(int id) {
        // Only kind 1 forwards the focus search, unwrapping the compat result; kind 0 falls back
        // to the platform default.
        switch (kind) {
        case 1:
            AccessibilityNodeInfoCompat holder = ((AccessibilityNodeProviderCompat)source).findFocus(id);
            return holder == null ? null : holder.unwrap();
        default:
            return super.findFocus(id);
        }
    }

    @Override
    public final boolean performAction(int virtualViewId, int action, Bundle args) {
        switch (kind) {
        case 0:
            NativeEditView view = (NativeEditView)source;
            String what;
            // Click, scroll forward and scroll backward are given names for the native side. The
            // two focus actions are handled locally and return early, and any other action fails
            // with false.
            switch (action) {
            case AccessibilityNodeInfo.ACTION_CLICK:
                what = "press";
                break;
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                // Focus is tracked only here and is never sent as a message. The old node gets the
                // cleared event before the new one gets focused. Refocusing the
                // same node sends nothing but still succeeds.
                if (view.accessibilityFocusedId != virtualViewId) {
                    int prev = view.accessibilityFocusedId;
                    view.accessibilityFocusedId = virtualViewId;
                    // -1 means no node had focus, so no cleared event is sent for it.
                    if (prev != -1) {
                        NativeEditView.sendAccessibilityEvent(view, prev, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                    }
                    NativeEditView.sendAccessibilityEvent(view, virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                }

                return true;
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                // Clearing acts only when this node holds focus; clearing another node changes
                // nothing but still returns true.
                if (view.accessibilityFocusedId == virtualViewId) {
                    view.accessibilityFocusedId = -1;
                    NativeEditView.sendAccessibilityEvent(view, virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                }

                return true;
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
                what = "increment";
                break;
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                what = "decrement";
                break;
            default:
                return false;
            }

            // Message 62 carries the view's nativeId, the virtual id and the action name. The
            // result is the boolean read from the native reply, and a null reply counts as
            // failure.
            MessageBuffer outMsg = MessageSender.newMessage(62L, view.nativeId);
            outMsg.writeLong(virtualViewId);
            outMsg.writeString(what);

            byte[] responseData = MyGoNative.event(outMsg.toByteArray(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
            MessageBuffer response;
            if (responseData != null) {
                response = new MessageBuffer(responseData);
            } else {
                response = null;
            }

            return response != null ? response.readBoolean() : false;
        default:
            // Kind 1 forwards the action and its arguments unchanged.
            return ((AccessibilityNodeProviderCompat)source).performAction(virtualViewId, action, args);
        }
    }
}
