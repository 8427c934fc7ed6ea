package VOLXML;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One <Image> of a Spectralis XML export: its type, laterality, file, width and scale (mm per
 * pixel), where a B-scan lies on the localizer (mm from its top left corner) and its segmentation
 * lines (one height in B-scan pixels per A-scan).
 */
public class ImageXML {
	private String type;
	private String laterality;
	private String fileName;
	private int width;
	private double scaleX;
	private double scaleY;
	private double startX;
	private double startY;
	private double endX;
	private double endY;
	private ArrayList<double[]> segLines = new ArrayList<double[]>();

	public String getType() { return type; }
	public String getLaterality() { return laterality; }
	public String getFileName() { return fileName; }
	public int getWidth() { return width; }
	public double getScaleX() { return scaleX; }
	public double getScaleY() { return scaleY; }
	public double getStartX() { return startX; }
	public double getStartY() { return startY; }
	public double getEndX() { return endX; }
	public double getEndY() { return endY; }
	public ArrayList<double[]> getSegLines() { return segLines; }

	public ImageXML(Element image, XPath xPath) throws XPathExpressionException {
		type = xPath.evaluate("ImageType/Type", image).trim();
		laterality = xPath.evaluate("Laterality", image).trim();
		// the ExamURL is a Windows path or an URL, its last part names the file in the export folder
		String url = xPath.evaluate("ImageData/ExamURL", image).trim();
		fileName = url.substring(Math.max(url.lastIndexOf('\\'), url.lastIndexOf('/')) + 1);
		String context = "OphthalmicAcquisitionContext/";
		width = (int)number(xPath, image, context + "Width");
		scaleX = number(xPath, image, context + "ScaleX");
		scaleY = number(xPath, image, context + "ScaleY");
		startX = number(xPath, image, context + "Start/Coord/X");
		startY = number(xPath, image, context + "Start/Coord/Y");
		endX = number(xPath, image, context + "End/Coord/X");
		endY = number(xPath, image, context + "End/Coord/Y");
		NodeList arrays = (NodeList)xPath.evaluate("Segmentation/SegLine/Array", image, XPathConstants.NODESET);
		for (int i = 0; i < arrays.getLength(); i++) {
			String text = arrays.item(i).getTextContent().trim();
			String[] parts = text.isEmpty() ? new String[0] : text.split("\\s+");
			double[] heights = new double[parts.length];
			for (int a = 0; a < parts.length; a++) {
				heights[a] = Double.parseDouble(parts[a]);
			}
			segLines.add(heights);
		}
	}

	// a missing element gives NaN
	private static double number(XPath xPath, Element image, String path) throws XPathExpressionException {
		String text = xPath.evaluate(path, image).trim();
		return text.isEmpty() ? Double.NaN : Double.parseDouble(text);
	}
}
