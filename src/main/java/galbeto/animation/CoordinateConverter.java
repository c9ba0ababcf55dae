/*
 * Converts a pixel position to model coordinates, written into the caller's out array rather than
 * returned.
 */
package galbeto.animation;

public interface CoordinateConverter {
        public void pixelToModel( float xPixel, float yPixel, float[] out );
}
