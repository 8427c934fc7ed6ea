/*
 * Callback for a single B-scan view that reports its cursor's new x, z position.
 */
package MELMELIA;

public interface BScanListener {
	public void BScanCursorMoved(int x, int z);
}
