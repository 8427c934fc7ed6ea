import MELMELIA.ImagePlusBScans;
import MELMELIA.ImagePlusEnFace;
import MELMELIA.StackWindowBScans;
import MELMELIA.StackWindowEnFace;

import VOLXML.ImageXML;
import VOLXML.VOLXML_2;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.measure.Calibration;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

/**
 * Opens a directory chooser for an OCT XML export, loads the en face and B-scan stacks and links
 * their windows; every step happens in the constructor, and an early return leaves later fields
 * null.
 */
public class SpectralisBrowser {
	private static String programName = "SpectralisBrowser";
	private static final int bScansLocationX = 800;
	private static final int bScansLocationY = 128;
	private static final int enFaceLocationX = 0;
	private static final int enFaceLocationY = 128;
	private static final int otherLocationX = 1344;
	private static final int otherLocationY = 128;
	private static final int dialogLocationX = 0;
	private static final int dialogLocationY = 0;
	private static final boolean showDot = false;
	private static final int dotSize = 8;
	private static final double dotStrokeWidth = 4;
	private static final Color dotColor = Color.RED;
	
	private boolean askForRegisteredStack = true;
	
	/**
	 * Overwritten in initialize by the default locale, so this value never takes effect.
	 */
	private Locale ourLocale = Locale.GERMAN;
	private char csvSep = ';';

	private String directory;
	private VOLXML_2 octVOL;

	private ImageStack enFaceStack = null;
	private ImageStack enFaceDataStack = null;
	private ImageStack bScansStack = null;
	private ArrayList<ImagePlus> otherImages = null;
	private ImageXML[] bScans = null;
	ArrayList<ArrayList<Roi>> segmentation = null;

	private ImagePlusBScans bScansImagePlus = null;
	private ImagePlusEnFace enFaceImagePlus = null;
	private StackWindowBScans bScansStackWindow = null;
	private StackWindowEnFace enFaceStackWindow = null;

	private int foveaX = -1;
	private int foveaY = -1;
	private int diskEdgeX = -1;
	private int diskEdgeY = -1;

	private ImageXML localizer = null;
	private String laterality = "";
	private boolean flipImages = false;

	private String message;

	public String getDirectory() { return directory; }
	public ImageXML[] getBScans() { return bScans; }
	public ImagePlusBScans getBScansImagePlus() { return bScansImagePlus; }
	public ImagePlusEnFace getEnFaceImagePlus() { return enFaceImagePlus; }
	public StackWindowBScans getBScansStackWindow() { return bScansStackWindow; }
	public StackWindowEnFace getEnFaceStackWindow() { return enFaceStackWindow; }
	public ImageStack getEnFaceStack() { return enFaceStack; }
	public ImageStack getEnFaceDataStack() { return enFaceDataStack; }
	public ImageStack getBScansStack() { return bScansStack; }
	public int getFoveaX() { return foveaX; }
	public int getFoveaY() { return foveaY; }
	public int getDiskEdgeX() { return diskEdgeX; }
	public int getDiskEdgeY() { return diskEdgeY; }
	public ImageXML getLocalizer() { return localizer; }
	public String getLaterality() { return laterality; }
	public boolean getFlipImages() { return flipImages; }

	// convert an image to a ColorProcessor for display,
	// grayscale images get automatic contrast enhancement
	private ColorProcessor ip2cp(ImageProcessor ip) {
		ColorProcessor cp;
		if (ip.isGrayscale()) {
			// contrast saturation adjustment is done on a copy
			ImageProcessor ip2 = ip.duplicate();
			ImagePlus imageP = new ImagePlus("temp", ip2);
			ImageStatistics stats = ip2.getStatistics();
			imageP.setDisplayRange(stats.min, stats.max);
			IJ.run(imageP,"16-bit", "true");
			IJ.run(imageP, "Enhance Contrast", "saturated=0.35");
			IJ.run(imageP,"Apply LUT", "");
			cp = imageP.getProcessor().convertToColorProcessor();
		}
		else {
			cp = ip.convertToColorProcessor();
		}
		return cp;
	}
    /** 
     * This filter selects files based on their extension.
     */
    private static class FileNameFilterBySuffix implements FilenameFilter {
		private String suffix;
		/** Constructs a filter for the given extension */
		public FileNameFilterBySuffix(String suffix) {
			this.suffix = suffix.toLowerCase();
		}
        /** Returns a boolean indicating whether the file 
         * is a non-hidden file with the particular suffix */
		public boolean accept(File dir, String name) {
			if (new File(dir, name).isHidden()) return false;
			else return name.toLowerCase().endsWith(suffix);
		}
	}

	 public SpectralisBrowser() {
		 this.askForRegisteredStack = true;
		 this.initialize();
	 }
	 public SpectralisBrowser(boolean askForRegisteredStack) {
		 this.askForRegisteredStack = askForRegisteredStack;
		 this.initialize();
	 }
	 private void initialize() {
		ourLocale = Locale.getDefault();
		// Locales whose decimal separator is a comma get ';' as CSV separator so numbers and
		// fields are not confused; all others get ','.
		if (',' == new DecimalFormatSymbols(ourLocale).getDecimalSeparator()) {
			csvSep = ';';
		}
		else {
			csvSep = ',';
		}

		// set the initial state of the Fiji main window
		IJ.setTool("hand");
		IJ.setBackgroundColor(0,0,0);
		IJ.setForegroundColor(255,255,255);

		// get a directory containing the OCT files
		message = "Choose a directory containing a Spectralis OCT XML export:";
		IJ.showStatus(message);
		DirectoryChooser dirChooser = new DirectoryChooser(message);
		directory = dirChooser.getDirectory();
		// A cancelled chooser returns null; the browser then stays empty and every getter returns
		// null or -1.
		if (null == directory) return;

		// try to get an (XML) file of OCTVOL type from the directory
		String[] octFileList = new File(directory).list(new FileNameFilterBySuffix(".xml"));
		if (null == octFileList || 0 == octFileList.length) {
			message = String.format(ourLocale,"%s: \"%s\" is empty!", programName, directory);
			IJ.showMessage(message);
			IJ.log(message);
			return;
		}
		else if (1 < octFileList.length) {
			message = String.format(ourLocale,"%s: \"%s\" contains more than 1 .xml file - using the first one!", programName, directory);
			IJ.showMessage(message);
			IJ.log(message);
		}
		// With several XML files the first in list order is used, and that order is not guaranteed
		// to be sorted.
		String octFileName = octFileList[0];

		// get Bscans with their headers, enFace image, the enFace Image data
		// and the segmentation data
		ImagesXML imagesXML = new ImagesXML(directory, octFileName);
		octVOL = imagesXML.getOCTVOL();
		enFaceStack = imagesXML.getEnFaceStack();
		enFaceDataStack = imagesXML.getEnFaceDataStack();
		bScansStack = imagesXML.getBScansStack();
		segmentation = imagesXML.getSegmentation();
		otherImages = imagesXML.getOtherImages();
		bScans = imagesXML.getBScans();
		
		if (null == enFaceStack) {
			message = String.format(ourLocale,"%s: no en Face Stack!", programName);
			IJ.log(message);
			IJ.showMessage(message);
			return;
		}
		
		// size of the en Face image
		int enFaceWidth = enFaceStack.getWidth();
		int enFaceHeight = enFaceStack.getHeight();
		
		// Localizer is in file header
		localizer = imagesXML.getLocalizer();
		// so we can get the eye laterality
		laterality = localizer.getLaterality();
		// Only "R" sets the flip flag; any other laterality, including an empty string, leaves
		// images unflipped.
		flipImages = laterality.equals("R");

		if (askForRegisteredStack) {
			// get a directory to find images to register
			// If a folder is found, all images inside that
			// are the same size as the localizer
			// will be added as slices to the enFaceStack
			message = "Choose a directory containing registered en face images:";
			IJ.showStatus(message);
			dirChooser = new DirectoryChooser(message);
			String dirString = dirChooser.getDirectory();
			if (null != dirString) {
				String[] fileList = new File(dirString).list();
				if (null == fileList) {
					message = String.format(ourLocale,"%s/run: \"%s\" is empty!", programName, dirString);
					IJ.showMessage(message);
					IJ.log(message);
				}
				else {
					for (String fileName : fileList) {
						// The chosen directory is expected to end in a separator, since the name
						// is appended directly.
						ImagePlus imageP = IJ.openImage(dirString+fileName);
						if (null == imageP) {
							message = String.format(ourLocale,"%s: %s%s is not an image!", programName, dirString, fileName);
							IJ.log(message);
						}
						else {
							int imageWidth = imageP.getWidth();
							int imageHeight = imageP.getHeight();
							// if dimensions are the same as the enFace, add the new image to both stacks
							if (imageWidth == enFaceWidth && imageHeight == enFaceHeight) {
								// strip the extension
								String file = fileName;
								int lastDotIndex = file.lastIndexOf('.');
								// A dot at index 0 (a name like ".tif") is kept, so the slice
								// label is never empty.
								if (lastDotIndex > 0) {
									// Exclude the last '.' and everything else after the last '.',
									// even if there are several '.' in the file name
									// if there are none, keep the whole file name
									file =  file.substring(0, lastDotIndex);
								}
								// The float copy holds the raw values for measurement; the colour
								// copy is only for display, so both stacks gain one slice each.
								FloatProcessor ipf = imageP.getProcessor().convertToFloatProcessor();
								enFaceDataStack.addSlice(file, ipf);
								ColorProcessor cp = ip2cp(imageP.getProcessor());
								enFaceStack.addSlice(file, cp);
							}
							else {
								message = String.format(ourLocale,"%s: dimensions do not match Localizer", programName);
								IJ.log(message);
							}
						}
					}
				}
			}
		}

		// build GUI: the en Face image and its stack window
		enFaceImagePlus = new ImagePlusEnFace("en Face Stack", enFaceStack, octVOL);
		enFaceStackWindow = new StackWindowEnFace(enFaceImagePlus);
		enFaceStackWindow.setLocation(enFaceLocationX,enFaceLocationY);
		
		// without a B-scan stack there is nothing more to show
		if (null == bScansStack) {
			message = String.format(ourLocale,"%s/run: no BScan Stack!", programName);
			IJ.log(message);
			IJ.showMessage(message);
			return;
		}
		bScansImagePlus = new ImagePlusBScans("BScan Stack", bScansStack, octVOL);
		bScansStackWindow = new StackWindowBScans(bScansImagePlus);
		bScansStackWindow.setLocation(bScansLocationX,bScansLocationY);
		
		// Display other images in the OCT file
		if (null != otherImages) {
			int x = otherLocationX;
			int y = otherLocationY;
			for (ImagePlus imageP : otherImages) {
				ImageWindow w = new ImageWindow(imageP);
				w.setLocation(x,y);
				w.show();
				// Each further window is offset 64 pixels right and down so the windows cascade
				// instead of stacking on top of each other.
				x += 64;
				y += 64;
			}
		}
		
        // finally make these ImagePlus pairs listen to each others
		if (null != bScansImagePlus) {
			bScansImagePlus.addImagePlusEnFace(enFaceImagePlus);
			// give the B-scans the segmentation
			// segmentation ROI color and width are set there
			bScansImagePlus.setSegmentation(segmentation);
		}
		if (null != enFaceImagePlus) {
			enFaceImagePlus.addImagePlusBScans(bScansImagePlus);
		}

		// show the B-scans
		if (null != bScansImagePlus) bScansImagePlus.initialize();

		// show the en Face image
		if (null != enFaceImagePlus) enFaceImagePlus.initialize();

		// try to get the fovea and disk center
		// from a FoveaAndDiskEdge.csv file in the dir
		// which may not exist
		foveaX = -1;
		foveaY = -1;
		diskEdgeX = -1;
		diskEdgeY = -1;
		
        Scanner scanner = null;
        File file = null;
        boolean fileReadable = true;
        try {
			// The path is built by appending to the directory string, which relies on a trailing
			// separator.
			file = new File(directory+"FoveaAndDiskEdge.csv");
			scanner = new Scanner(file);
        } catch(Exception e) {
			message = String.format(ourLocale,"%s: Cannot open %sFoveaAndDiskEdge.csv", programName, directory);
			IJ.log(message);
			IJ.showMessage(message);
			fileReadable = false;
		}

		if (fileReadable) {
			scanner.useLocale(ourLocale);

			while (scanner.hasNextLine()) {
				String line0 = scanner.nextLine();
				// The line after the "FoveaX" header holds four integers, fovea X, fovea Y, disk
				// edge X, disk edge Y, separated by ',' or ';'. Fewer values or a missing line
				// throw and stop initialization.
				if(line0.startsWith("FoveaX")) {
					String line = scanner.nextLine();
					Scanner scannerLine = new Scanner(line);
					scannerLine.useDelimiter(",|;");
					foveaX = scannerLine.nextInt();
					foveaY = scannerLine.nextInt();
					diskEdgeX = scannerLine.nextInt();
					diskEdgeY = scannerLine.nextInt();
					break;
				}
			}
			scanner.close();
		}

		//otherwise initialize at center of the enFace
		if (-1 == foveaX) {
			foveaX = enFaceImagePlus.getWidth()/2;
			foveaY = enFaceImagePlus.getHeight()/2;
		}
		enFaceImagePlus.setXY(foveaX, foveaY);

		/*
		 * The following Calibration definitions are only valid if the localizer
		 * is a rectangular box giving a true scale.
		 */
		Calibration cal = new Calibration();
		Calibration calBScans = new Calibration();
		cal.setUnit("mm");
		cal.pixelWidth = localizer.getScaleX();
		cal.pixelHeight = localizer.getScaleY();
		// The origin is placed at the fovea, so calibrated coordinates are measured in mm from it.
		cal.xOrigin = foveaX;
		cal.yOrigin = foveaY;
		enFaceImagePlus.setCalibration(cal);
		calBScans.setUnit("mm");
		// Assumes at least one B-scan header exists and that all B-scans share the first one's
		// scale.
		calBScans.pixelWidth = bScans[0].getScaleX();
		calBScans.pixelHeight = bScans[0].getScaleY();
		bScansImagePlus.setCalibration(calBScans);
	}
}
