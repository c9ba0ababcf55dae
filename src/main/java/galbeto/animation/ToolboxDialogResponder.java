/*
 * Callback that the tool palette calls once a tool is picked.
 */
package galbeto.animation;

public interface ToolboxDialogResponder {
	public void onToolboxDone();
}
