// Stand-in for emoji2's shared Editable factory, created once per process under a lock.
package emojitext;

import android.text.Editable;

public final class WatcherEditableFactory extends Editable.Factory {
    public static final Object lock = new Object();
    public static volatile WatcherEditableFactory instance;
    public static Class<?> watcherClass;
}
