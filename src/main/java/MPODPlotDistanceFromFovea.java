import ij.gui.MessageDialog;
import ij.gui.Plot;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

//////////////////////////////////////////////////////////////////////////////
// MPODPlotDistanceFromFovea
///
//! Plot MPOD as a function of distance from fovea
//////////////////////////////////////////////////////////////////////////////

public class MPODPlotDistanceFromFovea {

private Locale ourLocale = Locale.GERMAN;
private char   csvSep = ';'; // Assume German if not we will change it later

//==========================================================================

private static double maxMPOD = +1.500;
private static double minMPOD = -0.500;

//==========================================================================
// Instance variables
//==========================================================================
private ImageProcessor ip;
private int foveaX, foveaY;
private double scaleX, scaleY;
private double rotateBy;
private int angleWidth;


private int width, height;

private double zero;

//--------------------------------------------------------------------------
// Meridian for averaging
//--------------------------------------------------------------------------
// Degrees, counterclockwise with Right horizontal in an image = 0 degreee

private static int nMeridians;
private static double[] mAngle   = {    0,   0,  30,  60,  90, 120, 150, 180, 210, 240, 270, 300, 330 };
private static double[] mWidth   = {  360,  30,  30,  30,  30,  30,  30,  30,  30,  30,  30,  30,  30 };
private static String[] mLabel   = { "ALL" ,"  0"," 30"," 60"," 90","120","150","180","210","240","270","300","330"};

private Plot[] plot;

//==========================================================================
//==========================================================================
//==========================================================================
///
//! Getter for plot
///
public Plot[] getPlots() { return plot; }
///
//! Getter for labels
///
public String[] getLabels() { return mLabel; }
///
//! Getter for zero
///
public double getZero() { return zero; }
///
//! Find a bin for a value
///
private int findBin(double v, double[] bins) {
	// Bin i covers [bins[i], bins[i+1]). Values below bins[1], including negatives, go to bin 0,
	// and values at or above the last edge go to bin n-1, so the result is always a valid index.
	int n = bins.length;
	for(int i=1; i<n; i++) {
		if( v < bins[i] ) return i-1;
	}
	return n-1;
}
///
//! Calculate distance of a point from the fovea
///
private double distanceFromFovea(final int x, final int y) {
	final double dx = (x - foveaX)*scaleX;
	final double dy = (y - foveaY)*scaleY;
	return Math.sqrt(dx*dx+dy*dy);
}

/**
 * Converts a scaled distance to the angular unit of the image. Dividing by scaleX gives pixels,
 * and angleWidth/width gives degrees per pixel. For example, width 1000, angleWidth 20 and scaleX
 * 1 turn d=50 into 1.0.
 */
private double distanceToAngle(final double d) {
	return (d/scaleX)*angleWidth/width;
}

/**
 * Inverse of distanceToAngle. With the same numbers, a=1.0 gives 50.
 */
private double angleToDistance(final double a) {
	return a*scaleX*width/angleWidth;
}
///
//! Constructor: create plots
///
public MPODPlotDistanceFromFovea(final ImageProcessor _ip, // The mpod image
		 final int _foveaX,   //  The x/y fovea coordinates
		 final int _foveaY,   //
		 final double _scaleX,  //  The x/y pixel scale
		 final double _scaleY,  //
		 final double _rotateBy,  //  The rotation angle of the image in radians
		 final int _angleWidth, //  The angular width spanned by the image width
		 final double _redRadius,
		 final double _blueRadius,
		 final double _greenRadius,
		 final String _directory, // The directory for statistics
		 final String _baseName) {

	ip = _ip;
	foveaX = _foveaX;
	foveaY = _foveaY;
	scaleX = _scaleX;
	scaleY = _scaleY;
	rotateBy = _rotateBy;
	angleWidth = _angleWidth;
	//--------------------------------------------------------------------------------
	// By swapping countries we might get different number formats. We decide what csv separator
	// to use by the decimal separator.
	//
	ourLocale = Locale.getDefault();
	// A comma decimal separator would clash with comma-separated fields, so such locales get ';'
	// and all others get ','.
	final char decimalSep = new DecimalFormatSymbols(ourLocale).getDecimalSeparator();
	if( ',' == decimalSep ) { csvSep = ';'; }
	else { csvSep = ','; }

	// nMeridians is static and is reset from mAngle on each construction. Entry 0 is the
	// 360-degree "ALL" slice.
	nMeridians = mAngle.length;

	plot = new Plot[nMeridians];

	width = ip.getWidth();
	height = ip.getHeight();

	System.err.printf("MPODPlotDistanceFromFovea: fovea = (%d,%d)\n",foveaX,foveaY);
	System.err.printf("MPODPlotDistanceFromFovea: scale = (%f,%f)\n",scaleX,scaleY);
	System.err.printf("MPODPlotDistanceFromFovea: rotateBy = %f\n",rotateBy);
	System.err.printf("MPODPlotDistanceFromFovea: angleWidth = %d\n",angleWidth);
	System.err.printf("MPODPlotDistanceFromFovea: (w,h) = (%d,%d)\n",width,height);

	//--------------------------------------------------------------------------------
	// Find the maximum distance from the fovea in the image so we can create a
	// histogram of the distance
	//--------------------------------------------------------------------------------
	double maxD = distanceFromFovea(0,0);
	// The point farthest from the fovea inside a rectangle is always one of its four corners, so
	// these checks give the largest possible distance.
	double d = distanceFromFovea(0,height-1);
	if( d > maxD ) {
		maxD = d;
	}
	d = distanceFromFovea(width-1,height-1);
	if( d > maxD ) {
		maxD = d;
	}
	d = distanceFromFovea(width-1,0);
	if( d > maxD ) {
		maxD = d;
	}
	System.err.printf("MPODPlotDistanceFromFovea: maxD = %f\n",maxD);

	// Distances are split into 512 bins of width maxD/(nBins+2), so the last edge lies below maxD
	// and the farthest corner pixels still land in the last bin.
	final int nBins = 512;
	final int[] allCt = new int[nBins];
	final double[] allMean = new double[nBins];
	final double[] allEdges = new double[nBins];

	final double[] gSum = new double[nBins];
	final double[] gSqrSum = new double[nBins];
	final double[] gAvg = new double[nBins];
	final int[] gCt = new int[nBins];
	final double[] gEdges = new double[nBins];

	//--------------------------------------------------------------------------------
	// We also write a CSV file for spreadsheet programs
	//--------------------------------------------------------------------------------
	PrintStream   csvSummary = null;
	PrintStream   csvWedges = null;
	PrintStream   csvVolumes = null;
	PrintStream   csvStream = null;

	//--------------------------------------------------------------------------------
	// Open the CSV files
	//--------------------------------------------------------------------------------
	try {
		csvSummary = new PrintStream(_directory + _baseName + "_ALL" + ".csv");
		csvWedges = new PrintStream(_directory + _baseName + "_WEDGES" + ".csv");
		csvVolumes = new PrintStream(_directory + _baseName + "_VOLUMES" + ".csv");

		// A leading "SEP=" line tells spreadsheet programs which field separator the file uses.
		final String sepLine = String.format(ourLocale,"SEP=%c\n",csvSep);
		csvSummary.printf(sepLine);
		csvWedges.printf(sepLine);
		csvVolumes.printf(sepLine);

		String headerLine = String.format(ourLocale,"MinTheta@MaxTheta@MinRho@MaxRho@N@Mean@Stdev@Min@Max\n").replace('@',csvSep);
		csvSummary.printf(headerLine);
		csvWedges.printf(headerLine);
		headerLine = String.format(ourLocale,"MinTheta@MaxTheta@Eccentricity1@nPixels1@MPOV1@Eccentricity2@nPixels2@MPOV2@Eccentricity3@nPixels3@MPOV3\n").replace('@',csvSep);
		csvVolumes.printf(headerLine);
	}
	catch(Exception e) {
		// On failure the streams that were not opened stay null, and every later write is guarded
		// by a null check, so plotting still goes ahead.
		new MessageDialog(null,
				  "ERROR",
				  "Could not write " + _baseName);
	}

	//--------------------------------------------------------------------------------
	// For each selected meridian find the average value, and its stdev, min and max
	// at each distance (in degrees) from the fovea.
	// This is like a spine going out from the fovea in each meridian. We create a big
	// meridian/spine region and other narrower regions so values of volumes can be
	// calculated within them.
	//--------------------------------------------------------------------------------
	for(int iM=0; iM<nMeridians; iM++) {

		//--------------------------------------------------------------------------------
		// Decide where to write (all marcula or meridian slice)
		//--------------------------------------------------------------------------------
		if( 0 == iM ) csvStream = csvSummary;
		else csvStream = csvWedges;

		final double mA = mAngle[iM];
		final double mW = mWidth[iM]/2;

		for(int i=0; i<nBins; i++) {
			gSum[i] = 0;
			gSqrSum[i] = 0;
			gCt[i] = 0;
			// Example: with maxD = 514, the edges are 0, 1, 2, ... 511 in scaled distance units.
			gEdges[i] = i*maxD/(nBins+2);
		}

		double[] gMin = new double[nBins];
		double[] gMax = new double[nBins];
		for(int i=0; i<nBins; i++) {
			gMin[i] = Double.POSITIVE_INFINITY;
			gMax[i] = Double.NEGATIVE_INFINITY;
		}

		//--------------------------------------------------------------------------------
		// DRAW A SLICE THROUGH THE DATA AND DETERMINE AVERAGE OVER RADIUS
		//--------------------------------------------------------------------------------
		for(int y=0; y<height; y++) {
          // +x represents the right of the image,
          // +y the bottom of the image
         //
          // The angle is rotated by rotateBy radians
              final double yy = -(y - foveaY)*scaleY;
                for(int x=0; x<width; x++) {
                  final double xx = (x - foveaX)*scaleX;
                  final double drad = Math.sqrt(xx*xx + yy*yy);
                  double dmrad =
                    (Math.atan2(yy,xx)+rotateBy)*180.0/Math.PI - mA;

                  // Wrap the angle into [-180,180)
                  while(dmrad < -180) {
                          dmrad+=360;
                  }
                  while(dmrad >= +180) {
                          dmrad-=360;
                  }

                  // A pixel is kept when its wrapped offset from the meridian lies in [-mW, mW).
                  // The lower bound is included and the upper one excluded, so neighbouring
                  // 30-degree wedges do not share a boundary pixel.
                  if( mW <= dmrad ) continue;
                  if(-mW > dmrad ) continue;
			final double v = ip.getPixelValue(x,y);

			final int iBin= findBin(drad,gEdges);

			gCt[iBin]++;
			gSum[iBin]+=v;
			if( v < gMin[iBin] ) gMin[iBin] = (float)v;
			if( v > gMax[iBin] ) gMax[iBin] = (float)v;
		}
	}

	for(int i=0; i<nBins; i++) {
		if( 0 == gCt[i]) {
			// Empty bins become NaN, so they show as gaps in the plot and as NaN in the CSV.
			gAvg[i] = Double.NaN;
			gMin[i] = Double.NaN;
			gMax[i] = Double.NaN;
		}
		else {
			gAvg[i] = gSum[i]/gCt[i];
		}
	}

	//--------------------------------------------------------------------------------
	// DRAW A SLICE THROUGH THE DATA AND DETERMINE AVERAGE SQUARE DEVIATION
	//--------------------------------------------------------------------------------
	for(int y=0; y<height; y++) {
          // +x represents the right of the image,
          // +y the bottom of the image
         //
          // The angle is rotated by rotateBy radians
		final double yy = -(y - foveaY)*scaleY;
                for(int x=0; x<width; x++) {
                  final double xx = (x - foveaX)*scaleX;
                  final double drad = Math.sqrt(xx*xx + yy*yy);
                  double dmrad =
                    (Math.atan2(yy,xx)+rotateBy)*180.0/Math.PI - mA;

                  // Wrap the angle into [-180,180)
                  while(dmrad < -180) {
                          dmrad+=360;
                  }
                  while(dmrad >= +180) {
                          dmrad-=360;
                  }

                  if( mW <= dmrad ) continue;
                  if(-mW > dmrad ) continue;
			final double v = ip.getPixelValue(x,y);

			final int iBin= findBin(drad,gEdges);

			// This second pass needs the mean from the first pass and must run before zero is
			// subtracted from gAvg below, otherwise the deviations would be shifted.
			final double vm = v-gAvg[iBin];
			gSqrSum[iBin]+=vm*vm;
		}
	}

	final double[] gSd = new double[nBins]; // Populations std
	for(int i=0; i<nBins; i++) {
		// The deviation is a population value (divided by n) and is left undefined for bins with
		// fewer than 2 pixels.
		if( 2 > gCt[i]) {
			gSd[i] = Double.NaN;
		}
		else {
			gSd[i] = Math.sqrt(gSqrSum[i]/gCt[i]);
		}
	}

	//--------------------------------------------------------------------------------
	// Zero level taken at the green radius of the whole macula
	//--------------------------------------------------------------------------------
	if( 0 == iM) {
		// Zero is set only while processing the "ALL" slice, which runs first. Every later wedge
		// reuses that same level. The green radius is in angular units, so it is converted to a
		// distance before the bin lookup.
		final int edgeOfMaculaBin = findBin(angleToDistance(_greenRadius),gEdges);
		System.err.printf("edgeOfMaculaBin = %d\n",edgeOfMaculaBin);
		zero  = gAvg[edgeOfMaculaBin];
	}

	//--------------------------------------------------------------------------------
	// Subtract zero
	//--------------------------------------------------------------------------------
	for(int i=0; i<nBins; i++) {
		gAvg[i] -= zero;
		gMin[i] -= zero;
		gMax[i] -= zero;
	}


	// Center each bin along bin width
	final String plotTitle = "MPOD spatial distribution" + " (" + mLabel[iM] + ")";
	final String xLabel = "Radius(')"+" - "+mLabel[iM];
	final String yLabel = "MPOD";

	final double[] rho = new double[nBins];
	final double[] tht = new double[nBins];
	final double[] avg = new double[nBins];
	final double[] sd = new double[nBins];
	final double[] tht_lo = new double[nBins];
	final double[] tht_hi = new double[nBins];

	// binw is half a bin width, so rho is the bin centre and tht_lo and tht_hi are the bin edges
	// in angular units.
	final double binw = (gEdges[1]-gEdges[0])/2;
	for(int i=0; i<nBins; i++) {
		rho[i] = gEdges[i]+binw;
		tht[i] = distanceToAngle(rho[i]);
		tht_lo[i] = distanceToAngle(gEdges[i]);
		tht_hi[i] = distanceToAngle(gEdges[i]+2*binw);
		avg[i] = gAvg[i];
		sd[i] = gSd[i];

		if( null != csvStream ) {
			csvStream.printf(String.format(ourLocale,  "%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f@%6.3f@%6.3f@\n",
						       mA-mW,mA+mW,
						       tht_lo[i], tht_hi[i],
						       gCt[i], avg[i], sd[i], gMin[i], gMax[i]).replace('@',csvSep));
		}
	}

	//--------------------------------------------------------------------------------
	// Grid volumes
	//--------------------------------------------------------------------------------
	double[] gridRadius = new double[3];
	final int[] gridCt = new int[3];
	final double[] gridSum = new double[3];

	gridRadius[0] = _redRadius;
	gridRadius[1] = _blueRadius;
	gridRadius[2] = _greenRadius;


	//--------------------------------------------------------------------------------
	// Calculate the sum in each volume grid
	//--------------------------------------------------------------------------------
	for(int j=0; j<gridCt.length; j++) {
		gridCt[j] = 0;
		gridSum[j] = 0.0;
	}

	for(int y=0; y<height; y++) {
          // +x represents the right of the image,
          // +y the bottom of the image
         //
          // The angle is rotated by rotateBy radians
              final double yy = -(y - foveaY)*scaleY;
                for(int x=0; x<width; x++) {
                   final double xx = (x - foveaX)*scaleX;
                  // Here drad is in angular units, so it compares directly with the red, blue and
                  // green radii, which are given in those units.
                  final double drad = distanceToAngle(Math.sqrt(xx*xx + yy*yy));
                  double dmrad =
                    (Math.atan2(yy,xx)+rotateBy)*180.0/Math.PI - mA;

                  // Wrap the angle into [-180,180)
                  while(dmrad < -180) {
                          dmrad+=360;
                  }
                  while(dmrad >= +180) {
                          dmrad-=360;
                  }

                  if( mW <= dmrad ) continue;
                  if(-mW > dmrad ) continue;

			// Volumes are summed after subtracting the same zero level used for the plots.
			final double v = ip.getPixelValue(x,y) - zero;

			for(int j=0; j<gridCt.length; j++) {
				// The circles are nested, so a pixel is counted in every circle whose radius
				// reaches it, not only the smallest one.
				if( drad <= gridRadius[j] ) {
					gridCt[j]++;
					gridSum[j] += v;
				}
			}
		}
	}

	if( null != csvVolumes ) {
		csvVolumes.printf(String.format(ourLocale,"%6.3f@%6.3f",mA-mW,mA+mW).replace('@',csvSep));
		for(int j=0; j<gridCt.length; j++) {
			csvVolumes.printf(String.format(ourLocale,"@%6.3f@%d@%6.3f", gridRadius[j],gridCt[j],gridSum[j]).replace('@',csvSep));
		}
		csvVolumes.printf("\n");
	}

	plot[iM] = new Plot(plotTitle, xLabel, yLabel);

	// XOR toggles the grid flags, so each grid setting is flipped relative to the plot's current
	// flags.
	final int flags = plot[iM].getFlags() ^ Plot.Y_GRID ^ Plot.X_GRID;
	plot[iM].setFormatFlags(flags);

	final double HorizontalLimit = 15;

	plot[iM].setColor(Color.GREEN);
	// The green series carries sd as error bars around the mean.
	plot[iM].addPoints(tht,avg,sd,Plot.LINE);
	plot[iM].setColor(Color.RED);
	plot[iM].addPoints(tht,avg,Plot.LINE);
	plot[iM].setColor(Color.BLUE);
	plot[iM].addPoints(tht,gMin,Plot.LINE);
	plot[iM].addPoints(tht,gMax,Plot.LINE);

	//--------------------------------------------------------------------------------
	// Vertical lines at the red, blue and green radii
	//--------------------------------------------------------------------------------
	plot[iM].setColor(Color.RED);
	// The radii are drawn directly on the x axis because the x values (tht) are in the same
	// angular units as the radii.
	plot[iM].drawLine(_redRadius,minMPOD,_redRadius,maxMPOD);
	plot[iM].setColor(Color.BLUE);
	plot[iM].drawLine(_blueRadius,minMPOD,_blueRadius,maxMPOD);
	plot[iM].setColor(Color.GREEN);
	plot[iM].drawLine(_greenRadius,minMPOD,_greenRadius,maxMPOD);
			// Zero line
	plot[iM].setColor(Color.GREEN);
	plot[iM].drawLine(0,0,HorizontalLimit,0);

	plot[iM].setLimits(0, HorizontalLimit ,minMPOD, maxMPOD);

	// Only the "ALL" slice is kept for the volume summary. allMean already has zero subtracted.
	if( 0 == iM ) {
		for(int i=0; i<nBins; i++) {
			allCt[i] = gCt[i];
			allMean[i] = gAvg[i];
			allEdges[i] = gEdges[i];
		}
	}

	} // for all meridians

	if( null != csvSummary ) csvSummary.close();
	if( null != csvWedges ) csvWedges.close();
	if( null != csvVolumes ) csvVolumes.close();

	//--------------------------------------------------------------------------------
	// Volumes
	//--------------------------------------------------------------------------------
	// The bins at the red, blue and green radii mark the outer limits of the cumulative sums
	// below.
	final int b1 = findBin(angleToDistance(_redRadius),allEdges);
	final double od1 = allMean[b1];
	final int b2 = findBin(angleToDistance(_blueRadius),allEdges);
	final double od2 = allMean[b2];
	final int b6 = findBin(angleToDistance(_greenRadius),allEdges);
	System.err.printf("b1 = %d; b2 = %d, b6 = %d\n",b1,b2,b6);
	final double od6 = allMean[b6];


	double sumRed = 0;
	for(int i=0; i<=b1; i++) { if( 0 < allCt[i] ) sumRed += allCt[i]*allMean[i]; }
	double sumBlue = 0;
	for(int i=0; i<=b2; i++) { if( 0 < allCt[i] ) sumBlue += allCt[i]*allMean[i];  }
	double sumGreen = 0;
	for(int i=0; i<=b6; i++) { if( 0 < allCt[i] ) sumGreen += allCt[i]*allMean[i]; }
	int ctRed = 0;
	for(int i=0; i<=b1; i++) { ctRed += allCt[i]; }
	int ctBlue = 0;
	for(int i=0; i<=b2; i++) { ctBlue += allCt[i]; }
	int ctGreen = 0;
	for(int i=0; i<=b6; i++) { ctGreen += allCt[i]; }

	double sumInt = 0;
	// The interval sums start at b1 inclusive, so the bin at the red radius also counts toward the
	// red total.
	for(int i=b1; i<=b2; i++) { if( 0 < allCt[i] ) sumInt += allCt[i]*allMean[i]; }
	int ctInt = 0;
	for(int i=b1; i<=b2; i++) { ctInt += allCt[i]; }
	// If a count is 0 these divisions give NaN or infinity rather than throwing, because they are
	// floating-point divisions.
	final double avgRed = sumRed/ctRed;
	final double avgBlue = sumBlue/ctBlue;
	final double avgGreen = sumGreen/ctGreen;
	final double avgInt = sumInt/ctInt;
	System.err.printf("                       Red       Blue     Interval   Green\n");
	System.err.printf("Radius[']             %4.2f       %4.2f        %4.2f     %4.2f\n",
			  _redRadius, _blueRadius, _blueRadius-_redRadius, _greenRadius);
	System.err.printf("Avg OD on radius []   %4.2f       %4.2f                 %4.2f \n",
			  od1, od2, od6);
	System.err.printf("OD Sum Vol        %8.2f   %8.2f    %8.2f %8.2f \n",
			  sumRed, sumBlue, sumInt, sumGreen);
	System.err.printf("OD Vol Avg            %4.2f       %4.2f        %4.2f     %4.2f \n",
			  avgRed, avgBlue, avgInt, avgGreen);
	System.err.printf("nPixels             %6d     %6d      %6d   %6d \n",
			  ctRed, ctBlue, ctInt, ctGreen);

}
}
