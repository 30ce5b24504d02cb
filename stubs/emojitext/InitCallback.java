// Stand-in for emoji2's init callback, registered with the emoji engine; only its type is needed.
package emojitext;

public abstract class InitCallback {
}
