/*
 * Declares an empty public class with only Java's implicit default constructor.
 */
package galbeto.animation.nativeCore;

public class Project {
}
