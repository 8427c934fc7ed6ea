/*
 * Shows a stack of B-scans with per-slice user ROIs, per-slice segmentation ROIs and a crosshair
 * cursor, all on one shared Overlay. setSlice moves the stack, notifies every listener, passes the
 * slice to the attached en face image and redraws the ROIs and segmentation for that slice. setXZ
 * stores the cursor, passes x to the en face image, notifies the listeners and redraws the cursor.
 * Each draw method removes the Rois it added before, then adds the current ones. An en face image
 * must be attached before setXZ or setScan is used, because those call it directly. initialize
 * shows the first slice and cursor.
 */
package MELMELIA;

import VOLXML.VOLXML_2;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ImagePlusBScans extends ImagePlus {
	private ImagePlusEnFace enFaceImagePlus = null;
	private Set<BScansListener> listeners = null;
	private int x = 0;
	private int z = 0;
	/**
	 * One-based, like the ImagePlus slice number; the per-slice lists are indexed with slice-1.
	 */
	private int slice = 1;
	private Overlay overlay;
	private ArrayList<Roi> bScansCursorRoiList = null;
	private VOLXML_2 v = null;
	private ArrayList<ArrayList<Roi>> segmentation = null;
	private ArrayList<Roi> currentSegmentation = null;
	/**
	 * One ROI list per stack slice, created empty in the constructor.
	 */
	private ArrayList<ArrayList<Roi>> userRoiList = null;
	private ArrayList<Roi> currentUserRoiList = null;
	private boolean segmentationVisible = true;
	private boolean cursorDotVisible = true;
	
	public void segmentationVisible(boolean trueFalse) {
		segmentationVisible = trueFalse;
		drawSegmentation();
	}
	public void cursorDotVisible(boolean trueFalse) {
		cursorDotVisible = trueFalse;
		drawBScanCursor();
	}
	/**
	 * Returns the previous segmentation and does not redraw, so the new one appears only at the
	 * next setSlice or drawSegmentation.
	 */
	public ArrayList<ArrayList<Roi>> setSegmentation(ArrayList<ArrayList<Roi>> roiList) {
		ArrayList<ArrayList<Roi>> old = segmentation;
		segmentation = roiList;
		return old;
	}
	public void setRoiList(ArrayList<Roi> roiList) {
		// Replaces the current slice's list. For slice 3 this is index 2.
		userRoiList.set(slice-1,roiList);
		drawUserRois();
	}
	
    public ImagePlusBScans(String title, ImageStack stack, VOLXML_2 v) {
    	super(title, stack);
    	listeners = new HashSet<BScansListener>(); 
    	enFaceImagePlus = null;
    	userRoiList = new ArrayList<ArrayList<Roi>>();
    	for (int i=0; i < stack.getSize(); i++) {
    		userRoiList.add(new ArrayList<Roi>());
    	}
    	bScansCursorRoiList = null;
    	segmentation = null;
    	segmentationVisible = true;
    	cursorDotVisible = true;
    	this.v = v;
    	x = 0;
    	z = 0;
    	slice = 1;
		overlay = new Overlay();
    }

    public void initialize() {
    	setSlice(slice);
    	drawBScanCursor();
    }

    public int getBScanX() { return x; }
    public int getBScanZ() { return z; }
    public int getBScanSlice() { return slice; }

    public void addListener(BScansListener listener) {
       	listeners.add(listener);
    }

    public void removeListener(BScansListener listener) {
       	listeners.remove(listener);
    }
    
    /**
     * Both setters go through setXZ, so every cursor move reaches the en face image and the
     * listeners.
     */
    public void setBScanX(int newX) { setXZ(newX,z); }
    public void setBScanZ(int newZ) { setXZ(x,newZ); }
    
    public void addImagePlusEnFace(ImagePlusEnFace imageENF) {
    	enFaceImagePlus = imageENF;
    }

    // keep listeners, en face image and overlays in step with the current slice
    public synchronized void setSlice(int newSlice) {
		super.setSlice(newSlice);
		// The stored slice is read back from the superclass, yet listeners below receive the
		// requested newSlice.
		slice = getSlice();
		// notify listeners
		for(BScansListener listener: listeners) {
			listener.BScansSliceChanged(newSlice);
		}
		// align the enFaceStack to the current B-scan line
		if (null != enFaceImagePlus) { enFaceImagePlus.setBScanSlice(slice); }
		drawUserRois();
		drawSegmentation();
     }
    public void setScan(int newX) { setXZ(newX,z); }
    public void setXZ(int newX, int newZ) {
       	x = newX;
       	z = newZ;
		// align the enFace with the B-scans
		enFaceImagePlus.setScan(x);
		// notify listeners
		for(BScansListener listener: listeners) {
			listener.BScansCursorMoved(x,z);
		}
		drawBScanCursor();
	}
    public void drawSegmentation() {
    	// overlay stays null until the end of the constructor, so calls before that do nothing.
    	if (null == overlay) return;
    	if (null != currentSegmentation) {
    		for (Roi roi:currentSegmentation) {
    			overlay.remove(roi);
    		}
    	}
    	if (null == segmentation) return;
    	// Slices past the end of the list get no segmentation. For example, with 10 lists, slice
    	// 11 gives null.
    	if (segmentation.size() >= slice) currentSegmentation = segmentation.get(slice-1);
    	else currentSegmentation = null;
    	if (segmentationVisible && null != currentSegmentation) {
    		for (Roi roi:currentSegmentation) {
    			// Changes the colour and width on the stored Roi objects themselves, so the change
    			// stays with them.
    			roi.setStrokeColor(Color.green);
    			roi.setStrokeWidth(0.0);
    			overlay.add(roi);
    		}
    	}
		setOverlay(overlay);
		this.updateAndDraw();
    }
    public void drawUserRois() {
    	if (null != currentUserRoiList) {
    		for (Roi roi:currentUserRoiList) {
    			overlay.remove(roi);
    		}
    	}
    	if (null == userRoiList) return;
		if (userRoiList.size()>=slice) {
			// Keeps a reference to the stored list rather than a copy, so the next removal works
			// on whatever that list holds then.
			currentUserRoiList = userRoiList.get(slice-1);
			for (Roi roi:currentUserRoiList) {
				overlay. add(roi);
			}
			setOverlay(overlay);
		}
		this.updateAndDraw();
    }
    public void drawBScanCursor() {
		double size = 10;
		if (null != bScansCursorRoiList) {
			for (Roi roi:bScansCursorRoiList) {
				overlay.remove(roi);
			}
		}
		bScansCursorRoiList = new ArrayList<Roi>();
		
		// make a new cursor with the new position x, y = center
		// left arm
		double xLeft = x - 2*size;
		double xRight = x - size;
		double yLeft = z;
		double yRight = z;
		if (xRight >= xLeft && yRight >= yLeft) {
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
		if (xRight >= xLeft && yRight >= yLeft) {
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
		if (xRight >= xLeft && yRight >= yLeft) {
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
		if (xRight >= xLeft && yRight >= yLeft) {
			Roi roi = new Line(xLeft, yLeft, xRight, yRight);
			roi.setStrokeColor(Color.red);
			roi.setStrokeWidth(2.);
			bScansCursorRoiList.add(roi);
		}
		// The arms are always drawn, and the centre dot is added only when this flag is set.
		if (cursorDotVisible) {
			xLeft = x;
			yLeft = z;
			PointRoi dot = new PointRoi(xLeft,yLeft);
			dot.setPointType(3);
			dot.setSize(2);
			dot.setStrokeWidth(0);
			dot.setStrokeColor(Color.red);
			bScansCursorRoiList.add(dot);
		}
		for (Roi roi:bScansCursorRoiList) {
			overlay.add(roi);
		}
		setOverlay(overlay);
		this.updateAndDraw();
	}
}
