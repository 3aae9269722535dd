/**
 * A stable merge ("shuttle") sort of row indices.
 */
public class ShuttleSort {

    /**
     * Sorts the indices from[low..high) into to[low..high).
     * Both arrays must hold the same indices when called;
     * from is used as scratch space.
     */
    public static void sort(int[] from, int[] to, int low, int high, ShuttleSortCompare c) {
	if (high - low < 2) {
	    return;
	}

	int middle = (low + high) / 2;

	sort(to, from, low, middle, c);
	sort(to, from, middle, high, c);

	int p = low;
	int q = middle;

	for (int i = low; i < high; i++) {
	    if (q >= high || (p < middle && c.compare(from[p], from[q]) <= 0)) {
		to[i] = from[p++];
	    } else {
		to[i] = from[q++];
	    }
	}
    }
}
