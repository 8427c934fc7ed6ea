import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ij.gui.Plot;
import ij.process.FloatProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A 100 x 100 image of 0.01 mm pixels spanning 10 degrees, fovea at (50,50), with the value
 * 1 - r^2/400 at r pixels from the fovea. The green radius of 2 degrees (20 pixels) falls in the
 * distance bin of the 12 pixels at r^2 = 400 (value 0) and the 8 at r^2 = 401 (value -1/400), so
 * the zero level is -0.001. The red radius of 0.55 degrees holds the 97 pixels with r^2 <= 30.
 * The image is rotated by 0.1 radians, so that no pixel lies on the edge of a wedge.
 */
public class MPODPlotDistanceFromFoveaTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private List<String> csv(String suffix) throws Exception {
		return Files.readAllLines(new File(folder.getRoot(), "mpod_" + suffix + ".csv").toPath());
	}

	@Test
	public void plotsAndCsvFilesOfTheWholeMaculaAndTheWedges() throws Exception {
		Locale.setDefault(Locale.US);
		FloatProcessor fp = new FloatProcessor(100, 100);
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
				fp.setf(x, y, 1 - ((x - 50) * (x - 50) + (y - 50) * (y - 50)) / 400f);
			}
		}
		PrintStream err = System.err;
		ByteArrayOutputStream summary = new ByteArrayOutputStream();
		System.setErr(new PrintStream(summary));
		MPODPlotDistanceFromFovea mpod;
		try {
			mpod = new MPODPlotDistanceFromFovea(fp, 50, 50, 0.01, 0.01, 0.1, 10,
				0.55, 1, 2, folder.getRoot().getPath() + File.separator, "mpod");
		} finally {
			System.setErr(err);
		}
		assertEquals(13, mpod.getPlots().length);
		for (Plot plot : mpod.getPlots()) {
			assertNotNull(plot);
		}
		assertEquals(-0.001, mpod.getZero(), 1e-6);

		List<String> all = csv("ALL");
		assertEquals("SEP=,", all.get(0));
		assertEquals("MinTheta,MaxTheta,MinRho,MaxRho,N,Mean,Stdev,Min,Max", all.get(1));
		assertEquals(2 + 512, all.size());
		// the first distance bin holds the fovea alone, 1 less the zero level
		String[] fovea = all.get(2).split(",");
		assertEquals("-180.000", fovea[0].trim());
		assertEquals("1", fovea[4]);
		assertEquals("1.001", fovea[5].trim());
		assertEquals(2 + 12 * 512, csv("WEDGES").size());

		List<String> volumes = csv("VOLUMES");
		assertEquals("MinTheta,MaxTheta,Eccentricity1,nPixels1,MPOV1,Eccentricity2,nPixels2,MPOV2,Eccentricity3,nPixels3,MPOV3", volumes.get(1));
		assertEquals(2 + 13, volumes.size());
		assertEquals("97", volumes.get(2).split(",")[3]);
		// the red volume of the distance bins, most of them empty, is that of its 97 pixels
		String sums = summary.toString().split("OD Sum Vol")[1].trim();
		assertEquals(Double.parseDouble(volumes.get(2).split(",")[4]), Double.parseDouble(sums.split("\\s+")[0]), 0.01);
		// the twelve wedges share no pixel
		int sum = 0;
		for (int w = 3; w < volumes.size(); w++) {
			sum += Integer.parseInt(volumes.get(w).split(",")[3]);
		}
		assertEquals(97, sum);
	}
}
