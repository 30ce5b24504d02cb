// Stand-in for Material's saved relative padding of a view.
package padding;

public final class Padding {
    public int start;
    public int top;
    public int end;
    public int bottom;
}
