/*
 * Declares an empty class with no fields or methods.
 */
package galbeto.animation.nativeCore;

public class ExportOgg {

}
