/*
 * Tests ImagePlusBScan on a blank 100 x 50 byte image. Moving the cursor is reported to a
 * BScanListener and draws a red cross whose arms stop at the image edges. ROI lists can be added
 * to and removed from the overlay while the cross stays.
 */
package MELMELIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.gui.Line;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.util.ArrayList;

import org.junit.Test;

public class ImagePlusBScanTest {
	// the arms of the red cross, as "x1 y1 x2 y2"
	private static ArrayList<String> cross(ImagePlusBScan bScan) {
		ArrayList<String> arms = new ArrayList<String>();
		for (Roi roi : bScan.getOverlay().toArray()) {
			if (roi instanceof Line && Color.red.equals(roi.getStrokeColor())) {
				Line line = (Line)roi;
				// The int casts drop fractions, so each arm compares as whole pixel coordinates.
				arms.add((int)line.x1d + " " + (int)line.y1d + " " + (int)line.x2d + " " + (int)line.y2d);
			}
		}
		return arms;
	}

	@Test
	public void cursorTellsItsListenerAndKeepsItsArmsInTheImage() {
		ImagePlusBScan bScan = new ImagePlusBScan("B-scan", new ByteProcessor(100, 50));
		// A final array lets the anonymous listener hand back the last x and z it was given.
		final int[] heard = new int[2];
		bScan.addListener(new BScanListener() {
			public void BScanCursorMoved(int x, int z) {
				heard[0] = x;
				heard[1] = z;
			}
		});
		bScan.setXZ(30, 5);
		assertEquals(30, heard[0]);
		assertEquals(5, heard[1]);
		// the top arm would run from 0 up to -5
		assertEquals("[10 5 20 5, 40 5 50 5, 30 15 30 50]", cross(bScan).toString());
		bScan.setXZ(30, 45);
		// At z 45 the lower arm would pass the bottom edge, so only the upper arm remains, from 0
		// to 35.
		assertEquals("[10 45 20 45, 40 45 50 45, 30 0 30 35]", cross(bScan).toString());
	}

	@Test
	public void roiListsComeAndGoAndTheCrossStays() {
		ImagePlusBScan bScan = new ImagePlusBScan("B-scan", new ByteProcessor(100, 50));
		bScan.initialize();
		Roi roi = new Roi(1, 1, 5, 5);
		ArrayList<Roi> rois = new ArrayList<Roi>();
		rois.add(roi);
		bScan.addRoiList(rois);
		assertTrue(bScan.getOverlay().contains(roi));
		// Four items: the three arms drawn by initialize plus the added ROI.
		assertEquals(4, bScan.getOverlay().size());
		bScan.removeRoiList(rois);
		assertEquals(3, bScan.getOverlay().size());
		// After removal the three items left are all red cross arms.
		assertEquals(3, cross(bScan).size());
	}
}
