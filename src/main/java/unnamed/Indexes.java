/*
 * Declares a shared constant table of four integers for implementing classes.
 */
package unnamed;

public interface Indexes {
    int[] typeIndices = new int[]{1, 6, 3, 5};
}
