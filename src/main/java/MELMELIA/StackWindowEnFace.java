package MELMELIA;

import ij.gui.ImageCanvas;
import ij.gui.StackWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Stack window of the en face images: a click moves the B-scans to the A-scan nearest to it.
 */
public class StackWindowEnFace extends StackWindow {
	public StackWindowEnFace(final ImagePlusEnFace imp) {
		super(imp);
		final ImageCanvas canvas = getCanvas();
		canvas.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				imp.setXY(canvas.offScreenX(e.getX()), canvas.offScreenY(e.getY()));
			}
		});
	}
}
