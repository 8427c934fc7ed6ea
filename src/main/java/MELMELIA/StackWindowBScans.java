package MELMELIA;

import ij.gui.ImageCanvas;
import ij.gui.StackWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Stack window of the B-scans: a click moves the B-scan cursor there, the slider changes slices
 * through ImagePlusBScans.setSlice.
 */
public class StackWindowBScans extends StackWindow {
	public StackWindowBScans(final ImagePlusBScans imp) {
		super(imp);
		final ImageCanvas canvas = getCanvas();
		canvas.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				imp.setXZ(canvas.offScreenX(e.getX()), canvas.offScreenY(e.getY()));
			}
		});
	}
}
