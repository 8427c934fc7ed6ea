/*
 * Tests SpectralisBrowser end to end on the export that SpectralisExport writes. It opens linked
 * en face and B-scan stacks placed at the fovea, taken from the CSV or else the en face centre. An
 * en face click moves the B-scans. It also checks B-scan listener events, hiding the segmentation,
 * per-slice ROI lists, and an export with no XML or with no B-scan images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import MELMELIA.BScansListener;
import MELMELIA.ImagePlusBScans;

import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.Calibration;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpectralisBrowserTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeWindows() {
		// Clears the macro options and closes every image window, so no test sees another's state.
		SpectralisExport.closeAll();
	}

	/**
	 * Writes the export, answers the directory chooser through macro options, and only then builds
	 * the browser, which reads the folder as it is built.
	 */
	private SpectralisBrowser open(boolean withCsv) throws Exception {
		SpectralisExport.write(folder.getRoot(), withCsv);
		SpectralisExport.choose(folder.getRoot());
		return new SpectralisBrowser(false);
	}

	/**
	 * Returns the first polyline of the overlay, which is a segmentation line, or null if none is
	 * shown.
	 */
	private static PolygonRoi segmentationLine(Overlay overlay) {
		for (Roi roi : overlay.toArray()) {
			if (Roi.POLYLINE == roi.getType()) return (PolygonRoi)roi;
		}
		return null;
	}

	@Test
	public void opensLinkedStacksAtTheFovea() throws Exception {
		SpectralisBrowser browser = open(true);
		assertEquals(1, browser.getEnFaceStack().getSize());
		assertEquals(3, browser.getBScansStack().getSize());
		assertEquals(101, browser.getFoveaX());
		assertEquals(45, browser.getFoveaY());
		Calibration cal = browser.getEnFaceImagePlus().getCalibration();
		assertEquals("mm", cal.getUnit());
		assertEquals(0.01, cal.pixelWidth, 1e-9);
		// The en face origin sits on the fovea, so calibrated positions are mm from the fovea.
		assertEquals(101, cal.xOrigin, 1e-9);
		assertEquals(45, cal.yOrigin, 1e-9);
		// the fovea lies nearest to A-scan 32 of the middle B-scan
		ImagePlusBScans bScans = browser.getBScansImagePlus();
		assertEquals(2, bScans.getCurrentSlice());
		// Fovea (101,45) is nearest the line at y 50. On that line A-scan a lies at 20 + 160 a /
		// 63, giving 98.7 for a = 31 and 101.3 for a = 32.
		assertEquals(32, bScans.getBScanX());
		PolygonRoi ilm = segmentationLine(bScans.getOverlay());
		assertEquals(Color.green, ilm.getStrokeColor());
		// 64 heights less the missing one at index 1 leave 63 vertices.
		assertEquals(63, ilm.getNCoordinates());
		// The middle B-scan has index 1, so its heights are 10 + 1 = 11.
		assertEquals(11, ilm.getFloatPolygon().ypoints[0], 1e-6);

		// near the third B-scan's line, x = 20 + 160 * 8 / 63
		browser.getEnFaceImagePlus().setXY(40, 78);
		// y 78 is nearest the line at y 80, and 20 + 160 x 8 / 63 = 40.3 puts x 40 at A-scan 8.
		assertEquals(3, bScans.getCurrentSlice());
		assertEquals(8, bScans.getBScanX());
		// Overlay item 0 is the green line of the current B-scan, from (20,80) to (180,80).
		Line line = (Line)browser.getEnFaceImagePlus().getOverlay().get(0);
		assertEquals(80, line.y1d, 1e-6);
		assertEquals(180, line.x2d, 1e-6);
	}

	@Test
	public void bScanStackTellsListenersAndDrawsPerSlice() throws Exception {
		ImagePlusBScans bScans = open(true).getBScansImagePlus();
		final ArrayList<String> heard = new ArrayList<String>();
		bScans.addListener(new BScansListener() {
			public void BScansSliceChanged(int slice) { heard.add("slice " + slice); }
			public void BScansCursorMoved(int x, int z) { heard.add("cursor " + x + " " + z); }
		});
		bScans.setSlice(1);
		bScans.setXZ(5, 6);
		// Each call is heard once, in the order made.
		assertEquals("[slice 1, cursor 5 6]", heard.toString());

		assertNotNull(segmentationLine(bScans.getOverlay()));
		bScans.segmentationVisible(false);
		assertNull(segmentationLine(bScans.getOverlay()));

		Roi roi = new Roi(1, 1, 5, 5);
		ArrayList<Roi> rois = new ArrayList<Roi>();
		rois.add(roi);
		bScans.setRoiList(rois);
		assertTrue(bScans.getOverlay().contains(roi));
		// The list belongs to slice 1, so slice 2 does not show it and a return to slice 1 shows
		// it again.
		bScans.setSlice(2);
		assertFalse(bScans.getOverlay().contains(roi));
		bScans.setSlice(1);
		assertTrue(bScans.getOverlay().contains(roi));
	}

	@Test
	public void withoutXmlTheBrowserStaysEmpty() throws Exception {
		// No export is written, so the folder holds no XML.
		SpectralisExport.choose(folder.getRoot());
		SpectralisBrowser browser = new SpectralisBrowser(false);
		assertNull(browser.getEnFaceImagePlus());
		assertNull(browser.getBScansImagePlus());
	}

	@Test
	public void withoutBScanImagesTheEnFaceOpensAlone() throws Exception {
		SpectralisExport.write(folder.getRoot(), false);
		for (int b = 0; b < 3; b++) {
			// With the B-scan TIFFs deleted, only the localizer image can be opened.
			new File(folder.getRoot(), "bscan" + b + ".tif").delete();
		}
		SpectralisExport.choose(folder.getRoot());
		SpectralisBrowser browser = new SpectralisBrowser(false);
		assertNotNull(browser.getEnFaceStackWindow());
		assertNull(browser.getBScansImagePlus());
	}

	@Test
	public void withoutCsvTheFoveaIsTheEnFaceCentre() throws Exception {
		SpectralisBrowser browser = open(false);
		assertEquals(100, browser.getFoveaX());
		assertEquals(50, browser.getFoveaY());
		// Without the CSV the fovea is the centre of the 200 x 100 localizer, (100,50), which lies
		// on the middle B-scan's line.
		assertEquals(2, browser.getBScansImagePlus().getCurrentSlice());
	}
}
