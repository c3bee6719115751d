/*
 * Empty interface with no methods, so it declares no behaviour itself.
 */
package unnamed;

public interface GameObject {
}
