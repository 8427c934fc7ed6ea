import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;

/**
 * A parameter class to collect the common characteristics of different
 * family members created along the line of foveas. In this case an 
 * image of the posterior pole resampled around the fovea onto a
 * 1024 x 1024 grid spanning the field of view.
 * Center = totalHeight/2
 * 
 * @category visual_fields
 */
public class PosteriorPoleImage {
	private static final double mmPerRetinalDegree = 0.2;
	private static final double mmPerVisualDegree = 0.288;
	private static final int fpOutWidth = 1024;
	private static final int fpOutHeight = 1024;
	private FloatProcessor fpOut;
	private ImagePlus ipl; // current target after derotation
	private static final String unit = "mm";
	private static final String valueUnit = "?";
	private int foveaX; /**pixel x on input plane*/
	private int foveaY; /**pixel y on input plane*/
	private double scaleX; /**mmPerPixel */
	private double scaleY; /**mmPerPixel */
	private int width; /**on input plane */
	private int angle; /**angle spanned by image on input plane */
	private double FD; /**fovealDistance in same units as scale calib */
	private double rotateBy; /**applied to image on output plane */
	private ImageProcessor vmIP;
	private double fieldOfView = 14.0;

	/**
	 * Output a report of regions on processor
	 * @param processor
	 * @param path
	 * @param resume
	 * @param retinaID
	 */
	public void report(FloatProcessor processor, String path, String resume, String retinaID) {
		final String outArg;
		outArg = path + "PosteriorPoleImage_" + resume + "_" + retinaID + ".tif";
		fpOut = new FloatProcessor(fpOutWidth, fpOutHeight);
		final String title;
		title = resume + "_" + retinaID;
		ipl = new ImagePlus(title, fpOut);
		final Calibration calibration;
		calibration = new Calibration();
		double x;
		double y;
		double xOut;
		double yOut;
		double rOut;
		double phiOut;
		double xFoveaMap;
		double yFoveaMap;
		// The origin sits at the image center, so calibrated coordinates are in mm around the
		// fovea.
		calibration.xOrigin = fpOutWidth/2.0;
		calibration.yOrigin = fpOutHeight/2.0;
		// Pixel size spreads fieldOfView mm over 1024 pixels, e.g. 14 mm gives about 0.0137 mm per
		// pixel.
		calibration.pixelWidth = fieldOfView / fpOutWidth;
		calibration.pixelHeight = calibration.pixelWidth;
		calibration.pixelDepth = 0.0;
		calibration.setValueUnit(valueUnit);
		calibration.setUnit(unit);
		// Inverted Y makes calibrated y grow upward, matching the polar angle used below.
		calibration.setInvertY(true);
		ipl.setCalibration(calibration);
		for (int y2 = 0; y2 < fpOutHeight; y2++) {
			y = calibration.getY(y2,fpOut.getHeight());
			for (int x2 = 0; x2 < fpOutWidth; x2++) {
				x = calibration.getX(x2);
				rOut =  Math.sqrt(x*x + y*y);
				// Subtracting rotateBy turns each output position back to find its source,
				// rotating the output image by rotateBy radians.
				phiOut = Math.atan2(y, x)-rotateBy;
				xOut = rOut * Math.cos(phiOut);
				yOut = rOut * Math.sin(phiOut);
				
				// Copy the pixel value from the calculated position in the original image,
				// centered on the fovea
				xFoveaMap = foveaX + xOut/scaleX;
				yFoveaMap = foveaY - yOut/scaleY; // Invert Y because ImageJ is numbered downwards
				final int xMap = (int)(xFoveaMap);
				final int yMap = (int)(yFoveaMap);
				final float pixelValue = processor.getPixelValue(xMap,yMap);
				fpOut.putPixelValue(x2,y2,pixelValue);
			}
		}
		IJ.save(ipl, outArg);
	} /* report()*/

	/**
	* @param originalColor ?
	* @return as overlay
	*/
	public Overlay getOverlay(final Color originalColor) {
		final Overlay resultOverlay = new Overlay();
		return resultOverlay;
	}


	/**
	 * @return ImagePlus
	 */
	public ImagePlus getImagePlus() {
		return ipl;
	}
	
	/**
	 * Constructor 1
	 * @param ofX ?
	 * @param ofY ?
	 * @param nsx ?
	 * @param nsy ?
	 * @param processorWidth ?
	 * @param nDegrees ?
	 * @param fovealDistance ?
	 * @param rotateBy1 ?
	 * @param vectorMapImageProcessor ?
	 * @param fieldOfViewWidth mm
	 */
	public PosteriorPoleImage(int ofX, int ofY, double nsx, double nsy, int processorWidth, int nDegrees, double fovealDistance, double rotateBy1, ImageProcessor vectorMapImageProcessor, double fieldOfViewWidth) {
		foveaX = ofX;
		foveaY = ofY;
		scaleX = nsx;
		scaleY = nsy;
		// The mapping uses scaleX and scaleY separately, but differing scales are only logged, not
		// refused.
		if (nsx != nsy) {
			IJ.log("RetinaSamplesGrid: WARNING x and y scales differ: call key operator!");
		}
		width = processorWidth;
		angle = nDegrees;
		FD = fovealDistance;
		rotateBy = rotateBy1;
		vmIP = vectorMapImageProcessor;
		fieldOfView = fieldOfViewWidth;
		initialize();
		
	} /* public PosteriorPoleImage: constructor */
	

	/**
	* The method initialize is called in the constructor. Do your initialization here.
	*/
	private void initialize() {
		
	} /* initialize() */
	

} /*class PosteriorPoleImage*/
