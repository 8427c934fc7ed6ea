import ij.IJ;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Definition for scaling of visual field
 * 
 * @category visual_fields
 */
public class Perimetry10x2 {
	private Locale ourLocale = Locale.GERMAN;
	private char csvSep = ';';
	private String message;
	private int foveaX;
	private int foveaY;
	private double scaleX;
	private double scaleY;
	private int width;
	private int angle;
	private double FD;
	private double rotateBy;
	private ImageProcessor vmIP;
	private double low;
	private double high;
	private double pixelsPerDegree;
	private double mmPerDegree;
	ArrayList<Double> centerDXs;
	ArrayList<Double> centerDYs;
	double targetDiameter;
	private ArrayList<String> targetLabels;
	private ArrayList<ArrayList<Double>> values;
	private ArrayList<Double> minValue;
	private ArrayList<Double> maxValue;
	private ArrayList<Double> meanValue;
	private ArrayList<Double> stdevValue;
	private ArrayList<Integer> nValues;

	/**
	 * Output a report of regions on processor
	 * @param processor
	 * @param name
	 * @param modalityName
	 * @param modalityTitle
	 */
	public void report(FloatProcessor processor, String name, String modalityName, String modalityTitle) {
		double dx;
		double dy;
		int centerX;
		int centerY;
		double r;
		double r2;
		int x;
		int y;
		int x1;
		int x2;
		int y1;
		int y2;
		ArrayList<Double> tmpValues;
		double value;
		int width = processor.getWidth();
		int height = processor.getHeight();
		
		// Obtain the values for the ROIs, replacing those of an earlier report
		values = new ArrayList<ArrayList<Double>>();
		minValue.clear();
		maxValue.clear();
		meanValue.clear();
		stdevValue.clear();
		nValues.clear();
		for (int e = 0; e < targetLabels.size(); e++) {
			dx = centerDXs.get(e);
			dy = centerDYs.get(e);
			centerX = (int)(foveaX + dx * pixelsPerDegree);
			centerY = (int)(foveaY + dy * pixelsPerDegree);
			// Disc radius in pixels, e.g. 0.47 degrees on a 600 px wide image spanning 30 degrees
			// gives 20 px per degree and r = 4.7 px.
			r = targetDiameter * pixelsPerDegree / 2;
			r2 = r*r;
			tmpValues = new ArrayList<Double>();
			// The box is widened by one pixel on the high side so the cast down to int never cuts
			// off the edge of the disc; the circle test below discards the extra pixels.
			x1 = (int)(centerX - r);
			x2 = (int)(centerX + r + 1);
			y1 = (int) (centerY - r);
			y2 = (int) (centerY + r + 1);
			for (y = y1; y <= y2; y++) {
				if (y < 0 || y >= height) {
					continue;
				}
				final double yShift2 = (y - centerY)*(y - centerY);
				for (x = x1; x <= x2; x++) {
					if (x < 0 || x >= width) {
						continue;
					}
					final double xShift2 = (x - centerX)*(x - centerX);
					final double distance2 = xShift2 + yShift2;
					// Only pixels whose squared distance from the rounded center is within r
					// squared are sampled.
					if (distance2 > r2) {
						continue; // not inside der Scheibe
					}
					value = processor.getPixelValue(x, y);
					// NaN and infinite pixels are left out of the sample, so they lower N rather
					// than poisoning mean and stdev.
					if (Double.isNaN(value) || Double.isInfinite(value)) {
						continue;
					}
					// Values are clamped to [low, high]; with constructor 1 both bounds are
					// infinite and nothing is clamped.
					if (value < low)
						value = low;
					if (value > high)
						value = high;
					tmpValues.add(value);
				}
			}
			minValue.add(computeMin(tmpValues));
			maxValue.add(computeMax(tmpValues));
			meanValue.add(computeMean(tmpValues));
			stdevValue.add(computeStdev(tmpValues));
			nValues.add(tmpValues.size());
		}
		
		// Write the table
		final PrintStream outPrintStream;
		final String csvFileName;
		csvFileName = name + "Perimetry10x2_" + modalityName + "_" + modalityTitle + ".csv";
		try {
			outPrintStream = new PrintStream(csvFileName);
			final String bufferOut;
			// The first line tells spreadsheet readers which separator the file uses, since it
			// switches with the locale.
			bufferOut = String.format(ourLocale , "SEP=%c", csvSep);
			IJ.log(bufferOut);
			outPrintStream.printf("%s\n", bufferOut);
			
			final String header;
			// Fields are joined with '@' and swapped for the separator afterwards, so the format
			// strings stay the same for either separator.
			header = String.format(ourLocale , "caseID@modality@grid@seq@location@Mean@Stdev@Min@Max@N@Area(mm^2)@Integral").replace('@', csvSep);
			IJ.log(header);
			outPrintStream.printf("%s\n", header);
			
			for (int t = 0; t < targetLabels.size(); t++) {
				// Area is pixel count times the pixel size, e.g. 69 pixels at 0.02 x 0.02 mm give
				// 0.0276 mm^2; the integral is that area times the mean.
				final double area = nValues.get(t) * scaleX * scaleY;
				final double integral = area * meanValue.get(t);
				final String row;
				// The decimal mark follows ourLocale, and csvSep was picked in initialize() so it
				// never equals that mark.
				row = String.format(ourLocale , "%s@%s@%s@%d@%s@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f", 
						modalityName, //s
						modalityTitle, //s
						"Perimetry10x2", //s
						t+1, //d
						targetLabels.get(t), //s location
						meanValue.get(t), //6.3f
						stdevValue.get(t), //6.3f
						minValue.get(t), //6.3f
						maxValue.get(t), //6.3f
						nValues.get(t), //d
						area, //6.3f
						integral //6.3f
						).replace('@', csvSep); 
				IJ.log(row);
				outPrintStream.printf("%s\n", row);
			}
			outPrintStream.close();
			message = String.format(ourLocale, "wrote \"%s\"", csvFileName);
		} catch (final Exception e) {
			new MessageDialog(null, "Perimetry10x2: ERROR", "Could not write "+csvFileName);
			return;
		}
		
		IJ.log(message);

	} /* report()*/


	/**
	* @param originalColor ?
	* @return as overlay
	*/
	public Overlay getOverlay(final Color originalColor) {
		final Overlay resultOverlay = new Overlay();
		int centerX;
		int centerY;
		double centerDX;
		double centerDY;
		Roi newRoi;
		float strokeWidth = 2;
		for (int el = 0; el < targetLabels.size(); el++) {
			centerDX = centerDXs.get(el);
			centerDY = centerDYs.get(el);
			// Target centers are placed with the same fovea offset and degree scaling as in
			// report(), so the drawn circles match the sampled discs.
			centerX = (int)(foveaX + centerDX * pixelsPerDegree);
			centerY = (int)(foveaY + centerDY * pixelsPerDegree);
			final double diameter = targetDiameter * pixelsPerDegree;
			final double radius = diameter/2;
			newRoi = new OvalRoi(centerX - radius, centerY - radius, diameter, diameter);
			newRoi.setStrokeWidth(strokeWidth);
			resultOverlay.add(newRoi);
		}
		return resultOverlay;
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
	 */
	public Perimetry10x2(int ofX, int ofY, double nsx, double nsy, int processorWidth, int nDegrees, double fovealDistance, double rotateBy1, ImageProcessor vectorMapImageProcessor) {
		foveaX = ofX;
		foveaY = ofY;
		scaleX = nsx;
		scaleY = nsy;
		width = processorWidth;
		angle = nDegrees;
		FD = fovealDistance;
		// rotateBy is always 0 here whatever rotateBy1 is, and equals() and hashCode() use that
		// stored 0.
		rotateBy = 0;
		vmIP = vectorMapImageProcessor;
		low = Double.NEGATIVE_INFINITY;
		high = Double.POSITIVE_INFINITY;
		initialize();
		
	} /* public Perimetry10x2: constructor */
	
	/**
	 * Constructor 2
	 * @param ofX ?
	 * @param ofY ?
	 * @param nsx ?
	 * @param nsy ?
	 * @param processorWidth ?
	 * @param nDegrees ?
	 * @param fovealDistance ?
	 * @param rotateBy1 ?
	 * @param vectorMapImageProcessor ?
	 * @param low1 ?
	 * @param high1 ?
	 */
	public Perimetry10x2(int ofX, int ofY, double nsx, double nsy, int processorWidth, int nDegrees, double fovealDistance, double rotateBy1, ImageProcessor vectorMapImageProcessor,
			double low1, double high1) {
		foveaX = ofX;
		foveaY = ofY;
		scaleX = nsx;
		scaleY = nsy;
		width = processorWidth;
		angle = nDegrees;
		FD = fovealDistance;
		rotateBy = 0;
		vmIP = vectorMapImageProcessor;
		low = low1;
		high = high1;
		initialize();
		
	} /* public Perimetry10x2: constructor */

	/**
	* The method initialize is called in the constructor. Do your initialization here.
	*/
	private void initialize() {
		
		// The locale from the field initializer is replaced by the JVM default before any
		// formatting.
		ourLocale = Locale.getDefault();
		final DecimalFormatSymbols dfs = new DecimalFormatSymbols(ourLocale);
		final char dc = dfs.getDecimalSeparator();
		// A comma decimal mark forces ';' as separator, otherwise ',' is used, so numbers never
		// break columns.
		if (',' == dc) {
			csvSep = ';';
		} else {
			csvSep = ',';
		}
		
		// Pixels per degree come from the image width over the angle it spans, e.g. 600 px over 30
		// degrees is 20; angle must not be 0.
		pixelsPerDegree = width / (double)angle;
		mmPerDegree = pixelsPerDegree * scaleX;
		
		values = new ArrayList<ArrayList<Double>>();
		minValue = new ArrayList<Double>();
		maxValue = new ArrayList<Double>();
		meanValue = new ArrayList<Double>();
		stdevValue = new ArrayList<Double>();
		nValues = new ArrayList<Integer>();
		
		// Target diameter is in degrees and is converted to pixels by pixelsPerDegree wherever it
		// is used.
		targetDiameter = 0.47;
		// target offsets in degrees within one quadrant
		final int xn[] = {1, 3, 5, 7, 9, 1, 3, 5, 7, 1, 3, 5, 7, 1, 3, 5, 1};
		final int yn[] = {1, 1, 1, 1, 1, 3, 3, 3, 3, 5, 5, 5, 5, 7, 7, 7, 9};
		
		targetLabels = new ArrayList<String>();
		centerDXs = new ArrayList<Double>();
		centerDYs = new ArrayList<Double>();
		
		// The fovea target comes first, so it is row 1 and the quadrants follow as rows 2 to 69.
		targetLabels.add("Fovea");
		centerDXs.add((double)0);
		centerDYs.add((double)0);
		
		final String nasalLabel = "N";
		final String temporalLabel = "T";
		final String superiorLabel = "S";
		final String inferiorLabel = "I";
		
		// Nasal targets have positive x and superior targets positive y; the order of the four
		// loops fixes the seq numbers in the table.
		for (int cell = 0; cell < xn.length; cell++) { // superior nasal region
			targetLabels.add(String.format("%1s%1d_%1s%1d", nasalLabel, xn[cell], superiorLabel, yn[cell]));
			centerDXs.add((double)xn[cell]);
			centerDYs.add((double)yn[cell]);
		}
		for (int cell = 0; cell < xn.length; cell++) { // inferior nasal region
			targetLabels.add(String.format("%1s%1d_%1s%1d", nasalLabel, xn[cell], inferiorLabel, yn[cell]));
			centerDXs.add((double)xn[cell]);
			centerDYs.add(-(double)yn[cell]);
		}
		for (int cell = 0; cell < xn.length; cell++) { // superior temporal region
			targetLabels.add(String.format("%1s%1d_%1s%1d", temporalLabel, xn[cell], superiorLabel, yn[cell]));
			centerDXs.add(-(double)xn[cell]);
			centerDYs.add((double)yn[cell]);
		}
		for (int cell = 0; cell < xn.length; cell++) { // inferior temporal region
			targetLabels.add(String.format("%1s%1d_%1s%1d", temporalLabel, xn[cell], inferiorLabel, yn[cell]));
			centerDXs.add(-(double)xn[cell]);
			centerDYs.add(-(double)yn[cell]);
		}
	} /* initialize() */
	
	/**
	* @param src the source list of double values
	* @return the minimum double value of src or NaN for an empty list 
	*/
	private double computeMin(ArrayList<Double> src) {
		final int n = src.size();
		if (0 == n) {
			return Double.NaN;
		}
		double min = Double.POSITIVE_INFINITY;
		double tmp;
		for (Double newValue : src) {
			tmp = newValue;
			if (min > tmp) {
				min = tmp;
			}
		}
		return min;
	} /* compute min (from array) */
		
	/**
	* @param src the source list of double values
	* @return the maximum double value of src or NaN for an empty list 
	*/
	private double computeMax(ArrayList<Double> src) {
		final int n = src.size();
		if (0 == n) {
			return Double.NaN;
		}
		double max = Double.NEGATIVE_INFINITY;
		double tmp;
		for (Double newValue : src) {
			tmp = newValue;
			if (max < tmp) {
				max = tmp;
			}
		}
		return max;
	} /* compute max (from array) */

	/**
	* @param src the source list of double values
	* @return the mean double value of src or NaN for an empty list 
	*/
	private double computeMean(ArrayList<Double> src) {
		if (0 == src.size()) {
			return Double.NaN;
		}
		double sum = 0;
		double tmp;
		int n = 0;
		for (Double newValue : src) {
			n++;
			tmp = newValue;
			sum += tmp;
		}
		// Cannot happen after the empty check above; the division is by the element count.
		if (n < 1) { 
			return Double.NaN;
		} else {
			return sum / n;
		}
	} /* compute mean (from array) */
	
	/**
	* @param src the source list of double values
	* @return the standard deviation of src or NaN for an empty list 
	*/
	private double computeStdev(ArrayList<Double> src) {
		if (0 == src.size()) {
			return Double.NaN;
		}
		final double mean = computeMean(src);
		double sum = 0;
		double tmp;
		int n = 0;
		for (Double newValue : src) {
			tmp = newValue - mean;
			n++;
			sum += tmp * tmp;
		}
		if (n < 1) {
			return Double.NaN;
		} else {
			// This is the population deviation, dividing by n rather than n - 1.
			return Math.sqrt(sum / n);
		}
	} /* compute stdDev from array */

	/**
	* @param obj Object for comparison with <this>
	* @return true if the grid parameters are equal
	*/
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (null == obj)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Perimetry10x2 other = (Perimetry10x2) obj;

		// Equality and hashCode use only the grid parameters; the clamping bounds and the computed
		// statistics are ignored.
		return (
				(foveaX == other.foveaX) && 
				(foveaY == other.foveaY) && 
				(scaleX == other.scaleX) && 
				(scaleY == other.scaleY) && 
				(angle == other.angle) && 
				(FD == other.FD) && 
				(rotateBy == other.rotateBy)  
		);
	}

	@Override
	public int hashCode() {
		final int prime1 = 17;
		final int prime2 = 19;
		final int prime3 = 23;
		final int prime4 = 29;
		final int prime5 = 31;
		final int prime6 = 37;
		final int prime7 = 41;
		int result = 1;

		result = prime1 * result + (new Integer(foveaX).hashCode());
		result = prime2 * result + (new Integer(foveaY).hashCode());
		result = prime3 * result + (new Double(scaleX).hashCode());
		result = prime4 * result + (new Double(scaleY).hashCode());
		// angle is hashed as a Double, which stays consistent with equals because the same int
		// always boxes to the same value.
		result = prime5 * result + (new Double(angle).hashCode());
		result = prime6 * result + (new Double(FD).hashCode());
		result = prime7 * result + (new Double(rotateBy).hashCode());
		return result;
	};

	@Override
	public String toString() {
		final String header = "[";
		final String trailer = "]";
		String result = header;
		result += ("["+foveaX+"]");
		result += ("["+foveaY+"]");
		result += ("["+scaleX+"]");
		result += ("["+scaleY+"]");
		result += ("["+angle+"]");
		result += ("["+FD+"]");
		result += ("["+rotateBy+"]");
		result += trailer;
		return result;
	} /* toString() */


} /*class Perimetry10x2*/
