import VOLXML.ImageXML;
import VOLXML.VOLXML_2;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.util.ArrayList;

/**
 * Opens the images that a Spectralis XML export names from its folder: the localizer as en face
 * stack (RGB for display) and en face data stack (32-bit values), the B-scans as one stack in
 * document order with their segmentation lines as polyline ROIs, and the images of any other
 * type. A stack whose images are absent stays null.
 */
public class ImagesXML {
	// segmentation heights at or above this mark a missing value
	private static final double missingHeight = 3.0E38;

	private VOLXML_2 octVOL;
	private ImageStack enFaceStack = null;
	private ImageStack enFaceDataStack = null;
	private ImageStack bScansStack = null;
	private ArrayList<ArrayList<Roi>> segmentation = new ArrayList<ArrayList<Roi>>();
	private ArrayList<ImagePlus> otherImages = new ArrayList<ImagePlus>();

	public VOLXML_2 getOCTVOL() { return octVOL; }
	public ImageStack getEnFaceStack() { return enFaceStack; }
	public ImageStack getEnFaceDataStack() { return enFaceDataStack; }
	public ImageStack getBScansStack() { return bScansStack; }
	public ArrayList<ArrayList<Roi>> getSegmentation() { return segmentation; }
	public ArrayList<ImagePlus> getOtherImages() { return otherImages; }
	public ImageXML[] getBScans() { return octVOL.getBScans(); }
	public ImageXML getLocalizer() { return octVOL.getLocalizer(); }

	public ImagesXML(String directory, String fileName) {
		octVOL = new VOLXML_2(directory + fileName);
		ImageXML localizer = octVOL.getLocalizer();
		ImagePlus imageP = (null == localizer) ? null : IJ.openImage(directory + localizer.getFileName());
		if (null != imageP) {
			enFaceStack = new ImageStack(imageP.getWidth(), imageP.getHeight());
			enFaceStack.addSlice(imageP.getTitle(), imageP.getProcessor().convertToColorProcessor());
			enFaceDataStack = new ImageStack(imageP.getWidth(), imageP.getHeight());
			enFaceDataStack.addSlice(imageP.getTitle(), imageP.getProcessor().convertToFloatProcessor());
		}
		for (ImageXML bScan : octVOL.getBScans()) {
			imageP = IJ.openImage(directory + bScan.getFileName());
			if (null == imageP) continue;
			if (null == bScansStack) bScansStack = new ImageStack(imageP.getWidth(), imageP.getHeight());
			bScansStack.addSlice(imageP.getTitle(), imageP.getProcessor());
			ArrayList<Roi> rois = new ArrayList<Roi>();
			for (double[] heights : bScan.getSegLines()) {
				float[] xs = new float[heights.length];
				float[] ys = new float[heights.length];
				int n = 0;
				for (int a = 0; a < heights.length; a++) {
					if (heights[a] >= missingHeight) continue;
					xs[n] = a;
					ys[n] = (float)heights[a];
					n++;
				}
				if (0 < n) rois.add(new PolygonRoi(xs, ys, n, Roi.POLYLINE));
			}
			segmentation.add(rois);
		}
		for (ImageXML other : octVOL.getOtherImages()) {
			imageP = IJ.openImage(directory + other.getFileName());
			if (null != imageP) otherImages.add(imageP);
		}
	}
}
