/*
 * Callbacks fired when the on-screen keyboard's visibility, docking mode or window bounds change.
 */
package solteren.kb;

public interface KeyboardEventHandler {
	public void handleHidden();
	public void handleShown();
	public void handleFloating();
	public void handleDocked();
	public void handleBoundsChange(int left, int right, int top, int bottom);
}
