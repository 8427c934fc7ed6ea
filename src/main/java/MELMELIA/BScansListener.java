/*
 * Callback for a B-scan stack view that reports slice changes and cursor moves.
 */
package MELMELIA;

public interface BScansListener {
	public void BScansSliceChanged(int slice);
	public void BScansCursorMoved(int x, int z);
}
