import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PosteriorPoleImageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void reportSavesTheRotatedImageAroundTheFovea() throws Exception {
		// each pixel's value tells where it lies: x + 1000 y
		FloatProcessor fp = new FloatProcessor(200, 200);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				fp.setf(x, y, x + 1000 * y);
			}
		}
		// 10.24 mm on 1024 pixels of 0.01 mm, input pixels of 0.02 mm with the fovea at (100,100)
		PosteriorPoleImage pole = new PosteriorPoleImage(100, 100, 0.02, 0.02, 200, 30, 0, Math.PI / 2, null, 10.24);
		String path = folder.getRoot().getPath() + File.separator;
		pole.report(fp, path, "MPOD", "eye");
		ImagePlus saved = IJ.openImage(path + "PosteriorPoleImage_MPOD_eye.tif");
		assertEquals(1024, saved.getWidth());
		assertEquals(1024, saved.getHeight());
		Calibration cal = saved.getCalibration();
		assertEquals("mm", cal.getUnit());
		assertEquals(0.01, cal.pixelWidth, 1e-9);
		assertEquals(512, cal.xOrigin, 1e-9);
		assertEquals(512, cal.yOrigin, 1e-9);
		// 0.41 mm right of and 0.21 mm above the centre; turned back by a quarter turn that is
		// 0.21 mm right of and 0.41 mm below the fovea: input pixel (110,120)
		assertEquals(120110, saved.getProcessor().getPixelValue(553, 491), 0);
	}
}
