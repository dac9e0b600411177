/*
 * Declares an empty public class that has no fields or methods.
 */
package brasavik.partyfinder;

public class CloseList {
}
