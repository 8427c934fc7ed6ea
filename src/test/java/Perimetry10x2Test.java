/*
 * Tests Perimetry10x2 on uniform 600 x 600 float images with the fovea at (300,300). Each report
 * writes a CSV named Perimetry10x2_<modality>_<title>.csv, with a separator line, a header line
 * and one row per target. The tests check that the rows follow each image's statistics and the
 * number format of the default locale. They also check that the overlay draws one circle per
 * target.
 */
import static org.junit.Assert.assertEquals;

import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A 600 pixel wide image spanning 30 degrees has 20 pixels per degree, so each target disc has a
 * radius of 4.7 pixels and holds 69 pixels of 0.02 x 0.02 mm, 0.0276 mm^2.
 */
public class Perimetry10x2Test {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void resetLocale() {
		// Tests change the default locale, so it is reset after each one and the next test starts
		// from US formatting.
		Locale.setDefault(Locale.US);
	}

	private static FloatProcessor image(double value) {
		FloatProcessor fp = new FloatProcessor(600, 600);
		fp.set(value);
		return fp;
	}

	private List<String> report(Perimetry10x2 grid, FloatProcessor fp, String title) throws Exception {
		String name = folder.getRoot().getPath() + File.separator;
		grid.report(fp, name, "MPOD", title);
		return Files.readAllLines(new File(name + "Perimetry10x2_MPOD_" + title + ".csv").toPath());
	}

	@Test
	public void eachReportWritesItsOwnImagesStatistics() throws Exception {
		Locale.setDefault(Locale.US);
		Perimetry10x2 grid = new Perimetry10x2(300, 300, 0.02, 0.02, 600, 30, 0, 0, null);
		List<String> lines = report(grid, image(2), "first");
		assertEquals("SEP=,", lines.get(0));
		assertEquals("caseID,modality,grid,seq,location,Mean,Stdev,Min,Max,N,Area(mm^2),Integral", lines.get(1));
		// 71 lines are the 2 header lines plus one row for each of the 69 targets, the same count
		// as the overlay circles.
		assertEquals(71, lines.size());
		// The integral is mean times area: 2 x 0.0276 = 0.0552, printed as 0.055.
		assertEquals("MPOD,first,Perimetry10x2,1,Fovea, 2.000, 0.000, 2.000, 2.000,69, 0.028, 0.055", lines.get(2));
		assertEquals("MPOD,first,Perimetry10x2,2,N1_S1, 2.000, 0.000, 2.000, 2.000,69, 0.028, 0.055", lines.get(3));
		assertEquals("T1_I9", lines.get(70).split(",")[4]);

		// The same grid reports a second image to a second file, so the rows must show 3 and 3 x
		// 0.0276 = 0.083, with nothing carried over from the first report.
		lines = report(grid, image(3), "second");
		assertEquals(71, lines.size());
		assertEquals("MPOD,second,Perimetry10x2,1,Fovea, 3.000, 0.000, 3.000, 3.000,69, 0.028, 0.083", lines.get(2));
	}

	@Test
	public void secondConstructorClampsAndNaNPixelsAreLeftOut() throws Exception {
		// a decimal comma makes ';' the separator
		Locale.setDefault(Locale.GERMAN);
		// With the two extra arguments 0 and 1 the uniform value 2 is reported as 1.
		Perimetry10x2 grid = new Perimetry10x2(300, 300, 0.02, 0.02, 600, 30, 0, 0, null, 0, 1);
		FloatProcessor fp = image(2);
		// A NaN at the fovea centre leaves 68 of the 69 disc pixels, so the area is 68 x 0.0004 =
		// 0.0272 mm^2 and the integral is 1 x 0.0272.
		fp.setf(300, 300, Float.NaN);
		List<String> lines = report(grid, fp, "clamped");
		assertEquals("SEP=;", lines.get(0));
		assertEquals("MPOD;clamped;Perimetry10x2;1;Fovea; 1,000; 0,000; 1,000; 1,000;68; 0,027; 0,027", lines.get(2));
	}

	@Test
	public void overlayHasACircleForEachTarget() {
		Overlay overlay = new Perimetry10x2(300, 300, 0.02, 0.02, 600, 30, 0, 0, null).getOverlay(Color.red);
		assertEquals(69, overlay.size());
		OvalRoi fovea = (OvalRoi)overlay.get(0);
		// The fovea circle is centred on x 300, and its width of 9.4 is twice the 4.7 pixel
		// radius.
		assertEquals(300, fovea.getXBase() + fovea.getFloatWidth() / 2, 1e-9);
		assertEquals(9.4, fovea.getFloatWidth(), 1e-9);
	}
}
