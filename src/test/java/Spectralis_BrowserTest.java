/*
 * Runs the Spectralis_Browser plugin through ImageJ on an export folder that also holds a 200 x
 * 100 image and a 120 x 100 one. The en face stacks must end with exactly three slices, the two
 * after the first labelled localizer and registered, so the 120-wide image is not added. Added
 * slices are RGB in the display stack and 32-bit in the data stack.
 */
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Spectralis_BrowserTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeWindows() {
		SpectralisExport.closeAll();
	}

	@Test
	public void pluginAddsLocalizerSizedImagesToTheEnFaceStacks() throws Exception {
		SpectralisExport.write(folder.getRoot(), true);
		SpectralisExport.writeImage(folder.getRoot(), "registered", 200, 100);
		SpectralisExport.writeImage(folder.getRoot(), "odd", 120, 100);
		SpectralisExport.choose(folder.getRoot());
		IJ.runPlugIn("Spectralis_Browser", "");

		// the export folder also holds the localizer itself
		ImageStack stack = WindowManager.getImage("en Face Stack").getStack();
		assertAddedSlices(stack);
		// Three channels mark an RGB colour slice in the display stack.
		assertEquals(3, stack.getProcessor(3).getNChannels());

		// the data stack is the browser's own, so the constructor that the plugin calls is run again
		SpectralisExport.closeAll();
		SpectralisExport.choose(folder.getRoot());
		stack = new SpectralisBrowser().getEnFaceDataStack();
		assertAddedSlices(stack);
		assertEquals(ImagePlus.GRAY32, new ImagePlus("", stack).getType());
	}

	private static void assertAddedSlices(ImageStack stack) {
		assertEquals(3, stack.getSize());
		// The order of the two added slices is not fixed, so their labels are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList("localizer", "registered")),
			new HashSet<String>(Arrays.asList(stack.getSliceLabel(2), stack.getSliceLabel(3))));
	}
}
