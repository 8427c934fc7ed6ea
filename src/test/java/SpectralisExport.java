import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Toolbar;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.PrintStream;

/**
 * Writes a small Spectralis XML export for the tests: a 200 x 100 localizer of 0.01 mm pixels and
 * three 64 x 40 B-scans whose lines run from x = 20 to 180 at y = 20, 50 and 80 en face pixels,
 * each with one SegLine at height 10 + its index, whose second value is missing.
 */
public class SpectralisExport {
	// the browser sets ImageJ's tool, so it needs ImageJ's toolbar
	static {
		new Toolbar();
	}

	static void writeImage(File dir, String name, int width, int height) {
		ByteProcessor ip = new ByteProcessor(width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				ip.set(x, y, (x + y) % 256);
			}
		}
		IJ.saveAsTiff(new ImagePlus(name, ip), new File(dir, name + ".tif").getPath());
	}

	static String image(String type, String file, int width, int height, String more) {
		return "<Image><Laterality>R</Laterality><ImageType><Type>" + type + "</Type></ImageType>"
			+ "<ImageData><ExamURL>C:\\export\\" + file + ".tif</ExamURL></ImageData>"
			+ "<OphthalmicAcquisitionContext><Width>" + width + "</Width><Height>" + height + "</Height>"
			+ "<ScaleX>0.01</ScaleX><ScaleY>0.01</ScaleY>" + more + "</OphthalmicAcquisitionContext></Image>";
	}

	static void write(File dir, boolean withCsv) throws Exception {
		writeImage(dir, "localizer", 200, 100);
		String images = image("LOCALIZER", "localizer", 200, 100, "");
		for (int b = 0; b < 3; b++) {
			writeImage(dir, "bscan" + b, 64, 40);
			String y = String.valueOf(0.2 + 0.3 * b);
			StringBuilder heights = new StringBuilder();
			for (int a = 0; a < 64; a++) {
				heights.append(1 == a ? "3.0E+038 " : (10 + b) + " ");
			}
			images += image("OCT", "bscan" + b, 64, 40,
				"<Start><Coord><X>0.2</X><Y>" + y + "</Y></Coord></Start><End><Coord><X>1.8</X><Y>" + y + "</Y></Coord></End>")
				.replace("</Image>", "<Segmentation><SegLine><Name>ILM</Name><Array>" + heights + "</Array></SegLine></Segmentation></Image>");
		}
		PrintStream xml = new PrintStream(new File(dir, "export.xml"));
		xml.print("<?xml version=\"1.0\"?><HEDX><BODY><Patient><Study><Series>" + images + "</Series></Study></Patient></BODY></HEDX>");
		xml.close();
		if (withCsv) {
			PrintStream csv = new PrintStream(new File(dir, "FoveaAndDiskEdge.csv"));
			csv.print("FoveaX,FoveaY,DiskEdgeX,DiskEdgeY\n101,45,150,50\n");
			csv.close();
		}
	}

	// answers the directory choosers as a macro does
	static void choose(File dir) {
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions("choose=[" + dir.getPath() + File.separator + "]");
	}

	static void closeAll() {
		Macro.setOptions(null);
		int[] ids = WindowManager.getIDList();
		if (null == ids) return;
		for (int id : ids) {
			ImagePlus imp = WindowManager.getImage(id);
			imp.changes = false;
			imp.close();
		}
	}
}
