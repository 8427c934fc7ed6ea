import ij.plugin.PlugIn;

/**
 * ImageJ's start of the Spectralis browser (Plugins > Spectralis Browser).
 */
public class Spectralis_Browser implements PlugIn {
	public void run(String arg) {
		new SpectralisBrowser();
	}
}
