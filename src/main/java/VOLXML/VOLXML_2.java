package VOLXML;

import ij.IJ;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Spectralis XML export (HEDX/BODY/Patient/Study/Series/Image): the localizer, the B-scans in
 * document order and the images of any other type. A file that cannot be read is logged and
 * leaves all of them empty.
 */
public class VOLXML_2 {
	private ImageXML localizer = null;
	private ArrayList<ImageXML> bScans = new ArrayList<ImageXML>();
	private ArrayList<ImageXML> otherImages = new ArrayList<ImageXML>();

	public ImageXML getLocalizer() { return localizer; }
	public ImageXML[] getBScans() { return bScans.toArray(new ImageXML[bScans.size()]); }
	public ArrayList<ImageXML> getOtherImages() { return otherImages; }

	public VOLXML_2(String path) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
			NodeList images = document.getElementsByTagName("Image");
			XPath xPath = XPathFactory.newInstance().newXPath();
			for (int i = 0; i < images.getLength(); i++) {
				Element image = (Element)images.item(i);
				if (!"Series".equals(image.getParentNode().getNodeName())) continue;
				ImageXML imageXML = new ImageXML(image, xPath);
				if (imageXML.getType().equals("LOCALIZER") && null == localizer) localizer = imageXML;
				else if (imageXML.getType().equals("OCT")) bScans.add(imageXML);
				else otherImages.add(imageXML);
			}
		} catch (Exception e) {
			IJ.log(String.format("VOLXML_2: cannot read \"%s\": %s", path, e));
		}
	}
}
