import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.StackWindow;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;

/**
 * Routines to compile a ganz normal retina
 * 
 * 
 */
public class QAFStandardRetina3 {

	private String programName = "QAFStandardRetina3";
	private String directoryName = null;
	private File fDir =null;
	private ImageProcessor nIP = null;
	private ImageProcessor sumIP = null;
	private ImageProcessor sum2IP = null;
	private ImageProcessor meanIP = null;
	private ImageProcessor sdIP = null;
	/**
	 * The standard grid is 600 x 600 pixels of 0.02 mm, so it spans 12 mm with the fovea at its
	 * center.
	 */
	private final static double stdScaleX = 0.02;
	private final static double stdScaleY = 0.02;
	private final static int stdFoveaX = 300;
	private final static int stdFoveaY = 300;
	private final static int stdWidth = 600;
	private final static int stdHeight = 600;
	private String message;
	private int debugCounter = 0;

	/**
	 * @return mean
	 */
	public ImageProcessor getMeanImageProcessor() {
		return meanIP;
	}

	/**
	 * @return standard deviation
	 */
	public ImageProcessor getStdDevImageProcessor() {
		return sdIP;
	}

	/**
	 * Contructor read in directory files that preserve the state of QAFStandardRetine
	 * @param directoryName1
	 */
	public QAFStandardRetina3(String directoryName1) {
		debugCounter = 10;
		nIP = null;
		sumIP = null;
		sum2IP = null;
		directoryName = directoryName1;
		// A missing directory is created and gets a fresh grid. When the name is not a directory
		// the constructor returns with all accumulators null, and any later add, get or show will
		// fail.
		fDir = new File(directoryName);
		if (!(fDir.exists())) {
			message = String.format("%s(\"%s\") : file does not exist!\n", programName, directoryName);
			IJ.log(message);
			fDir.mkdirs();
		}
		if (!(fDir.isDirectory())) {
			message = String.format("%s(\"%s\") : file is not a directory!\n", programName, directoryName);
			IJ.log(message);
			return;
		}

		final Opener op;
		op = new Opener();

		final ImagePlus [] impl;
		impl = new ImagePlus[3];
		for (int i = 0; i < impl.length; i++) {
			impl[i] = null;
		}
		final String [] pathParts;
		pathParts = new String[] {
				"N.tiff",
				"SUM.tiff",
				"SUM2.tiff"
		};
		// Loading stops at the first missing file; only a missing SUM2 then triggers a fresh
		// start, which the check below tests.
		for (int i = 0; i < impl.length; i++) {
			impl[i] = op.openImage(directoryName, pathParts[i]);
			if (null == impl[i]) {
				// The directory name and file name are joined directly, so directoryName must end
				// with a separator; save() relies on the same rule.
				message = String.format("%s: \"%s%s\" not found\n",programName, directoryName, pathParts[i]);
				IJ.log(message);
				break;
			}
		}
		if (null == impl[impl.length - 1]) {
			message = String.format("%s: creating new StandardRetine in \"%s\"\n",programName, directoryName);
			IJ.log(message);
			nIP = new FloatProcessor(stdWidth, stdHeight);
			sumIP = new FloatProcessor(stdWidth, stdHeight);
			sum2IP = new FloatProcessor(stdWidth, stdHeight);
			for (int y = 0; y < stdHeight; y++) {
				for (int x = 0; x < stdWidth; x++) {
					nIP.putPixelValue(x, y, 0.0);
					sumIP.putPixelValue(x, y, 0.0);
					sum2IP.putPixelValue(x, y, 0.0);
				}
			}
		} else {
			message = String.format("%s: creating new StandardRetine found in \"%s\"\n",programName, directoryName);
			IJ.log(message);
			nIP = impl[0].getProcessor();
			sumIP = impl[1].getProcessor();
			sum2IP = impl[2].getProcessor();
		}
	}

	/**
	 * Add a scaled visual field (or perimetry)
	 * @param fp
	 * @param lgFoveaX non-standard location
	 * @param lgFoveaY non-standard location
	 * @param lgScaleX
	 * @param lgScaleY
	 */
	public void  add(ImageProcessor fp, int lgFoveaX, int lgFoveaY, double lgScaleX, double lgScaleY) {
		int xp;
		int yp;
		double xMM;
		double yMM;
		for (int etaP = 0; etaP < fp.getHeight(); etaP++) {
			// Each input pixel is moved to mm from its own fovea and then to the standard grid,
			// e.g. 10 px right at 0.01 mm lands 5 px right of 300.
			yMM = (etaP - lgFoveaY) * lgScaleY;
			yp = (int)Math.floor(stdFoveaY + yMM / stdScaleY);
			if ((yp < 0 ) || (yp >= stdHeight)) {
				continue;
			}
			for (int xiP = 0; xiP < fp.getWidth(); xiP++) {
				xMM = (xiP - lgFoveaX) * lgScaleX;
				xp = (int)Math.floor(stdFoveaX + xMM / stdScaleX);
				if ((xp < 0)|| (xp >= stdWidth)) {
					continue;
				}
				final float val;
				val = fp.getPixelValue(xiP, etaP);
				// Zero is treated as no data, so a true zero reading is never counted.
				if (val == 0) { 
					continue; // zero pixels are not counted
				}
				// Per pixel the grid keeps count, sum and sum of squares, from which mean and
				// variance come without keeping samples.
				nIP.putPixelValue(xp, yp, nIP.getPixelValue(xp, yp) + 1);
				sumIP.putPixelValue(xp, yp, sumIP.getPixelValue(xp, yp) + val);
				sum2IP.putPixelValue(xp, yp, sum2IP.getPixelValue(xp, yp) + val * val);
			}
		}
	}

	/**
	 * Save to a directory (uses the directory supplied by contructor)
	 * @param directoryname string
	 */
	public void  save(final String directoryname) {
		// The message shows the argument, but the files are written into directoryName from the
		// constructor.
		message = String.format("%s/save: creating new StandardRetina in \"%s\"\n",programName, directoryname);
		IJ.log(message);
		FileSaver fs;
		fs = new FileSaver(new ImagePlus(null, nIP));
		fs.saveAsTiff("" + directoryName + "N.tiff");
		fs = new FileSaver(new ImagePlus(null, sumIP));
		fs.saveAsTiff("" + directoryName + "SUM.tiff");
		fs = new FileSaver(new ImagePlus(null, sum2IP));
		fs.saveAsTiff("" + directoryName + "SUM2.tiff");
	}

	/**
	 * Save to a directory (defined by contructor)
	 */
	public void  save() {
		save(directoryName);
	}

	/**
	 * get mean sensitivity
	 * @param xMM
	 * @param yMM
	 * @return sensitivity
	 */
	public double  getMean(double xMM, double yMM) {
		int xp;
		int yp;
		// Positions outside the 600 x 600 grid are not checked here.
		xp = (int)Math.floor(stdFoveaX + xMM / stdScaleX);
		yp = (int)Math.floor(stdFoveaY + yMM / stdScaleY);
		final double n;
		final double sum;
		n = nIP.getPixelValue(xp, yp);
		sum = sumIP.getPixelValue(xp, yp);
		if (n < 1) {
			return Double.NaN;
		}
		return sum / n;
	}

	/**
	 * get standard deviation
	 * @param xMM
	 * @param yMM
	 * @return standard deviation
	 */
	public double  getStdDev(double xMM, double yMM) {
		int xp;
		int yp;
		xp = (int)Math.floor(stdFoveaX + xMM / stdScaleX);
		yp = (int)Math.floor(stdFoveaY + yMM / stdScaleY);
		final double n;
		final double sum;
		final double m;
		n = nIP.getPixelValue(xp, yp);
		sum = sumIP.getPixelValue(xp, yp);
		m = sum2IP.getPixelValue(xp, yp);
		if (n < 2) {
			return Double.NaN;
		}
		// Population variance as (sum of squares - sum^2/n)/n; it needs at least two samples.
		return Math.sqrt((m - sum * sum /n) /n);
	}

	/** Show short report in imagej */
	public StackWindow show() {
		double n;
		double sum;
		double m;
		meanIP = new FloatProcessor(stdWidth, stdHeight);
		sdIP = new FloatProcessor(stdWidth, stdHeight);
		for (int y = 0; y < stdHeight; y++) {
			for (int x = 0; x < stdWidth; x++) {
				final double meanVal;
				final double sdVal;
				double varDenom;
				double varNumer;
				double variance;
				
				n = nIP.getPixelValue(x, y);
				sum = sumIP.getPixelValue(x, y);
				m = sum2IP.getPixelValue(x, y); //m = sum^2
				if (n < 1) {
					sdVal = meanVal = Double.NaN;
				} else if (n < 2) {
					sdVal = Double.NaN;
					meanVal = sum;
				} else {
					meanVal = sum / n;
					varNumer = m - sum * sum / n;
					varDenom = n;
					variance = varNumer / varDenom; 
					sdVal = Math.sqrt(variance);
				}
				meanIP.putPixelValue(x, y, meanVal);
				sdIP.putPixelValue(x, y, sdVal);
			}
		}
		ImageStack stack = new ImageStack (stdWidth, stdHeight);
		stack.addSlice("Mean",meanIP);
		stack.addSlice("StdDev",sdIP);
		ImagePlus impl = new ImagePlus("Standard Retina", stack);
		// The display range 0 to 255 is applied to both slices whatever the data range.
		impl.setDisplayRange(0,255,7); // all RGB channels
		return new StackWindow (impl);
	}
	
} /* end of class QAFStandardRetina3*/
