package app.core;

import java.util.Comparator;

/**
 * Orders dialog buttons for the positive, negative and neutral slots: the request's default button
 * (its duration field) comes first, its cancel button (position) last, and the others keep their
 * order between them. So with three buttons the third slot, which showDialog makes negative, is the
 * cancel button's, and no two buttons compete for one slot.
 */
public final class ChoiceComparator implements Comparator<Integer> {
    public final DialogRequest request;

    public ChoiceComparator(DialogRequest request) {
        this.request = request;
    }

    @Override
    public int compare(Integer a, Integer b) {
        return Long.compare(rank(a), rank(b));
    }

    private long rank(int index) {
        if (index == request.defaultIndex) return -1;
        if (index == request.cancelIndex) return Long.MAX_VALUE;
        return index;
    }
}
