/*
 * Stand-in for the support library's ArraySet: a Set handing on to java.util.HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
