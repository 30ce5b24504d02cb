// Stand-in for emoji2's span factory, handed in by the library; only its type is needed.
package emoji;

public class SpanFactory {
}
