/**
 * Compares two rows by their indices, for ShuttleSort.
 */
public interface ShuttleSortCompare {
    /**
     * Returns a negative number, zero or a positive number as row a
     * sorts before, with or after row b.
     */
    public int compare(int a, int b);
}
