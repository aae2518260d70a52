package pl.evtalor.edytor;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the text of a Word document. Nothing in this program starts a preview screen, so this is
 * no Activity.
 */
final class PreviewActivity {
	private static final String WORD = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	private PreviewActivity() {}

	/**
	 * The text of word/document.xml: one line per paragraph, w:tab as a tab and w:br as a line
	 * break. When limited, text over DocumentFiles.LIMIT fails.
	 */
	static String archiveText(InputStream input, boolean limited) throws Exception {
		var zip = new ZipInputStream(input, StandardCharsets.UTF_8);
		for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (!entry.getName().equals("word/document.xml")) continue;
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(zip, "UTF-8");
			var text = new StringBuilder();
			boolean inText = false;
			boolean tabStops = false;
			boolean paragraphs = false;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.TEXT && inText) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG) {
					boolean start = event == XmlPullParser.START_TAG;
					switch (WORD.equals(parser.getNamespace()) ? parser.getName() : "") {
						case "t" -> inText = start;
						// Tab stops in a paragraph's properties are w:tab too, inside w:tabs.
						case "tabs" -> tabStops = start;
						case "tab" -> {
							if (start && !tabStops) text.append('\t');
						}
						case "br" -> {
							if (start) text.append('\n');
						}
						case "p" -> {
							if (start && paragraphs) text.append('\n');
							paragraphs = true;
						}
						default -> {}
					}
				}
				if (limited && text.length() > DocumentFiles.LIMIT) {
					throw new IOException("Plik przekracza limit 4 MiB.");
				}
			}
			return text.toString();
		}
		throw new IOException("To nie jest dokument Word.");
	}
}
