/*
 * Shows one B-scan image with a red crosshair cursor and a set of user ROIs, all drawn on one
 * shared Overlay. Each draw method first removes the Rois it added last time and then adds the
 * current ones, so the cursor and the user ROIs live together in the overlay without piling up
 * duplicates. Cursor setters store x, z and redraw, but only setXZ also tells the listener. After
 * construction, call initialize to draw the first cursor.
 */
package MELMELIA;

import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

public class ImagePlusBScan extends ImagePlus implements KeyListener {
	/**
	 * Holds at most one listener, because addListener replaces it rather than adding to a set.
	 */
	private BScanListener listener = null;
	private int x = 0;
	private int z = 0;
	private Overlay overlay;
	private boolean displayBScansCursor = true;
	/**
	 * The cursor Rois now in the overlay, kept so the next redraw can remove exactly those.
	 */
	private ArrayList<Roi> bScansCursorRoiList = null;
	/**
	 * A separate copy of the user ROIs now in the overlay, so they can still be removed after the
	 * caller changes its own list.
	 */
	private ArrayList<Roi> currentUserRoiList = null;
	
	private ArrayList<Roi> userRoiList = null;
	/**
	 * Stores the caller's list itself, not a copy, so later edits to that list show up after the
	 * next redraw.
	 */
	public void setRoiList(ArrayList<Roi> roiList) {
		userRoiList = roiList;
		drawUserRois();
	}
	public void addRoiList(ArrayList<Roi> roiList) {
		for (Roi roi:roiList) {
			// This may add to the caller's list handed in by setRoiList.
			userRoiList.add(roi);
		}
		drawUserRois();
	}
	public void removeRoiList(ArrayList<Roi> roiList) {
		for (Roi roi:roiList) {
			userRoiList.remove(roi);
		}
		drawUserRois();
	}
	public void setDisplayCursor(boolean trueFalse) {
		displayBScansCursor = trueFalse;
		drawBScanCursor();
	}
	
    public ImagePlusBScan(String title, ImageProcessor ip) {
    	super(title, ip);
    	listener = null;
    	userRoiList = new ArrayList<Roi>();
    	displayBScansCursor = true;
    	bScansCursorRoiList = new ArrayList<Roi>();
   		currentUserRoiList = new ArrayList<Roi>();
    	x = 0;
    	z = 0;
		overlay = new Overlay();
    }
    public void initialize() {
    	drawBScanCursor();
    }
    
    public int getBScanX() { return x; }
    public int getBScanZ() { return z; }

    public void addListener(BScanListener listener) {
       	this.listener = listener;
    }    
    
    // update cursor only when position declared by new x, z
    public void setBScanX(int newX) {
		x = newX;
		drawBScanCursor();
    }
    public void setBScanZ(int newZ) {
		z = newZ;
		drawBScanCursor();
    }
    /**
     * Unlike setBScanX and setBScanZ, this setter notifies the listener, and it does so before the
     * redraw.
     */
    public void setXZ(int newX, int newZ) {
		x = newX;
		z = newZ;
		if (null != listener) listener.BScanCursorMoved(x,z);
		drawBScanCursor();
    }
    
    public void keyPressed(KeyEvent event) {
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }
    
    public void drawUserRois() {
    	for (Roi roi:currentUserRoiList) {
    		overlay.remove(roi);
    	}
    	// A fresh list, so that the snapshot never shares storage with userRoiList.
    	currentUserRoiList = new ArrayList<Roi>();
    	for (Roi roi:userRoiList) {
    		currentUserRoiList.add(roi);
    	}
		
    	for (Roi roi:currentUserRoiList) {
			overlay.add(roi);
		}
		setOverlay(overlay);
		this.updateAndDraw();

    }
    
	public void drawBScanCursor() {
		// Arms leave a gap of size around the centre. For x=50, z=30 the horizontal arms run from
		// 30 to 40 and from 60 to 70 at y=30, and the vertical arms run from 0 to 20 and from 40
		// to the image height.
		double size = 10;
		if (null != bScansCursorRoiList) {
			for (Roi roi:bScansCursorRoiList) {
				overlay.remove(roi);
			}
		}
		// The list is reset even when the cursor is hidden, so hiding removes the old cursor and
		// leaves none.
		bScansCursorRoiList = new ArrayList<Roi>();
		
		// Display the cursor ONLY if the flag "display" is true
		if (displayBScansCursor) { 
			// make a new cursor with the new position x, y = center
			// left arm
			double xLeft = x - 2*size;
			double xRight = x - size;
			double yLeft = z;
			double yRight = z;
			if (xRight>=xLeft && yRight >= yLeft) {
				Roi roi = new Line(xLeft, yLeft, xRight, yRight);
				roi.setStrokeColor(Color.red);
				roi.setStrokeWidth(2.);
				bScansCursorRoiList.add(roi);
			}
			// right arm
			xLeft = x + size;
			xRight = x + 2*size;
			yLeft = z;
			yRight = z;
			if (xRight>=xLeft && yRight >= yLeft) {
				Roi roi = new Line(xLeft, yLeft, xRight, yRight);
				roi.setStrokeColor(Color.red);
				roi.setStrokeWidth(2.);
				bScansCursorRoiList.add(roi);
			}
			// top arm
			xLeft = x;
			xRight = x;
			yLeft = 0;
			yRight = z - size;
			// The top arm is skipped when z is less than size. For z=5, yRight is -5, which is
			// below 0.
			if (xRight>=xLeft && yRight >= yLeft) {
				Roi roi = new Line(xLeft, yLeft, xRight, yRight);
				roi.setStrokeColor(Color.red);
				roi.setStrokeWidth(2.);
				bScansCursorRoiList.add(roi);
			}
			// bottom arm
			xLeft = x;
			xRight = x;
			yLeft = z + size;
			yRight = getHeight();
			// The bottom arm is skipped when z+size is greater than the image height.
			if (xRight>=xLeft && yRight >= yLeft) {
				Roi roi = new Line(xLeft, yLeft, xRight, yRight);
				roi.setStrokeColor(Color.red);
				roi.setStrokeWidth(2.);
				bScansCursorRoiList.add(roi);
			}
			for (Roi roi:bScansCursorRoiList) {
				overlay.add(roi);
			}
		}
		setOverlay(overlay);
		this.updateAndDraw();
	}
}
