/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package galbeto.animation.nativeCore;

public class Tool {

}
