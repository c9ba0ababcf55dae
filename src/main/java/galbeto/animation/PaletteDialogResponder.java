/*
 * Receives palette events: the index of the hovered color, then of the picked one.
 */
package galbeto.animation;

public interface PaletteDialogResponder
{
	public void onSelectedColor(int index);

	public void onPickedColor(int index);
}
