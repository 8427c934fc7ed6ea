package MELMELIA;

import VOLXML.ImageXML;
import VOLXML.VOLXML_2;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.util.ArrayList;

/**
 * En face stack showing the current B-scan's line with a cursor at the current A-scan on its
 * overlay, kept in step with the B-scan stack.
 */
public class ImagePlusEnFace extends ImagePlus {
	private ImagePlusBScans bScansImagePlus = null;
	private ImageXML localizer = null;
	private ImageXML[] bScans = null;
	private int x = 0;
	private int slice = 1;
	private Overlay overlay;
	private ArrayList<Roi> enFaceCursorRoiList = null;

	public ImagePlusEnFace(String title, ImageStack stack, VOLXML_2 v) {
		super(title, stack);
		localizer = v.getLocalizer();
		bScans = v.getBScans();
		x = 0;
		slice = 1;
		overlay = new Overlay();
	}

	public void initialize() {
		drawEnFaceCursor();
	}

	public void addImagePlusBScans(ImagePlusBScans imageBS) {
		bScansImagePlus = imageBS;
	}

	public void setBScanSlice(int newSlice) {
		slice = newSlice;
		drawEnFaceCursor();
	}

	public void setScan(int newX) {
		x = newX;
		drawEnFaceCursor();
	}

	// en face position of A-scan a on B-scan b (0-based), in en face pixels
	private double[] aScanXY(int b, double a) {
		ImageXML bScan = bScans[b];
		double f = a / (bScan.getWidth() - 1);
		return new double[] {
			(bScan.getStartX() + (bScan.getEndX() - bScan.getStartX()) * f) / localizer.getScaleX(),
			(bScan.getStartY() + (bScan.getEndY() - bScan.getStartY()) * f) / localizer.getScaleY()
		};
	}

	// move the B-scan stack to the A-scan nearest to (x, y); it then redraws this image
	public void setXY(int newX, int newY) {
		if (null == bScansImagePlus) return;
		double nearest = Double.POSITIVE_INFINITY;
		int nearestSlice = slice;
		int nearestX = x;
		for (int b = 0; b < bScans.length; b++) {
			for (int a = 0; a < bScans[b].getWidth(); a++) {
				double[] xy = aScanXY(b, a);
				double d = (xy[0] - newX) * (xy[0] - newX) + (xy[1] - newY) * (xy[1] - newY);
				if (d < nearest) {
					nearest = d;
					nearestSlice = b + 1;
					nearestX = a;
				}
			}
		}
		bScansImagePlus.setSlice(nearestSlice);
		bScansImagePlus.setScan(nearestX);
	}

	public void drawEnFaceCursor() {
		if (null != enFaceCursorRoiList) {
			for (Roi roi:enFaceCursorRoiList) {
				overlay.remove(roi);
			}
		}
		enFaceCursorRoiList = new ArrayList<Roi>();
		if (slice <= bScans.length) {
			double[] start = aScanXY(slice-1, 0);
			double[] end = aScanXY(slice-1, bScans[slice-1].getWidth() - 1);
			Roi roi = new Line(start[0], start[1], end[0], end[1]);
			roi.setStrokeColor(Color.green);
			enFaceCursorRoiList.add(roi);
			// the cursor is a red cross at the current A-scan
			double size = 10;
			double[] cursor = aScanXY(slice-1, x);
			roi = new Line(cursor[0] - size, cursor[1], cursor[0] + size, cursor[1]);
			roi.setStrokeColor(Color.red);
			enFaceCursorRoiList.add(roi);
			roi = new Line(cursor[0], cursor[1] - size, cursor[0], cursor[1] + size);
			roi.setStrokeColor(Color.red);
			enFaceCursorRoiList.add(roi);
		}
		for (Roi roi:enFaceCursorRoiList) {
			overlay.add(roi);
		}
		setOverlay(overlay);
		this.updateAndDraw();
	}
}
