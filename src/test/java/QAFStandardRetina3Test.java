/*
 * Tests QAFStandardRetina3, which keeps a standard grid of mean and standard deviation over the
 * images added to it. The grid is saved to a folder and read back by a new instance from the same
 * folder. It is shown as a two-slice Mean/StdDev stack. A folder that does not exist is reported
 * on standard output and starts an empty grid, which save can still write.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.StackWindow;
import ij.process.FloatProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Images of 0.02 mm pixels with the fovea at (300,300) lie on the standard grid pixel for pixel.
 */
public class QAFStandardRetina3Test {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static FloatProcessor image(float value) {
		FloatProcessor fp = new FloatProcessor(600, 600);
		fp.set(value);
		return fp;
	}

	@Test
	public void addsImagesSavesAndReadsThemBack() throws Exception {
		String dir = folder.getRoot().getPath() + File.separator;
		QAFStandardRetina3 retina = new QAFStandardRetina3(dir);
		retina.add(image(2), 300, 300, 0.02, 0.02);
		FloatProcessor second = image(4);
		// zero is no data: 0.1 mm right of the fovea only the first image counts
		second.setf(305, 300, 0);
		retina.add(second, 300, 300, 0.02, 0.02);
		// The values 2 and 4 give mean 3 and standard deviation 1, since sqrt(((2-3)^2 + (4-3)^2)
		// / 2) = 1.
		assertEquals(3, retina.getMean(0, 0), 1e-6);
		assertEquals(1, retina.getStdDev(0, 0), 1e-6);
		// getMean takes mm offsets from the fovea: 5 pixels x 0.02 mm = 0.1 mm, the pixel set to
		// zero in the second image.
		assertEquals(2, retina.getMean(0.1, 0), 1e-6);
		retina.save();

		// A second instance on the same folder must find the saved sums and give the same
		// statistics.
		QAFStandardRetina3 read = new QAFStandardRetina3(dir);
		assertEquals(3, read.getMean(0, 0), 1e-6);
		assertEquals(1, read.getStdDev(0, 0), 1e-6);

		StackWindow window = read.show();
		ImagePlus shown = window.getImagePlus();
		assertEquals("Mean", shown.getStack().getSliceLabel(1));
		assertEquals("StdDev", shown.getStack().getSliceLabel(2));
		// Pixel (300,300) of the shown stack is the fovea, so it holds the same values as offset
		// (0,0).
		assertEquals(3, shown.getStack().getProcessor(1).getPixelValue(300, 300), 1e-6);
		assertEquals(1, shown.getStack().getProcessor(2).getPixelValue(300, 300), 1e-6);
		shown.close();
	}

	@Test
	public void aMissingFolderStartsAFreshGrid() {
		File missing = new File(folder.getRoot(), "missing");
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The log message goes to System.out, so it is captured here and restored in the finally
		// block even if the constructor throws.
		System.setOut(new PrintStream(log));
		QAFStandardRetina3 retina;
		try {
			retina = new QAFStandardRetina3(missing.getPath() + File.separator);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("file does not exist"));
		retina.add(image(5), 300, 300, 0.02, 0.02);
		assertEquals(5, retina.getMean(0, 0), 1e-6);
		retina.save();
		// After save, SUM2.tiff exists inside the folder that was missing.
		assertTrue(new File(missing, "SUM2.tiff").exists());
	}
}
