package pl.evtalor.edytor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MessagingWebView.class, EditorActivityTest.GrantList.class})
public class EditorActivityTest {
	/** Android hands out a copy of the persisted grants; Robolectric's own list would change under the loop. */
	@Implements(ContentResolver.class)
	public static class GrantList extends ShadowContentResolver {
		@Implementation
		@Override
		protected List<UriPermission> getPersistedUriPermissions() {
			return new ArrayList<>(super.getPersistedUriPermissions());
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private EditorActivity activity;
	private WebView web;
	private RoboWebMessagePort page;
	private int seen;

	@Before
	public void documents() {
		TestDocuments.folder = folder.getRoot();
		TestDocuments.brokenWrites = 0;
		Robolectric.setupContentProvider(TestDocuments.class, "documents");
	}

	private void launch(Uri document) {
		var intent = document == null ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_EDIT, document).addFlags(DocumentFiles.GRANTS);
		activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		var root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		web = (WebView) root.getChildAt(0);
	}

	private MessagingWebView shadow() {
		return Shadow.extract(web);
	}

	private void connect() {
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		page = (RoboWebMessagePort) shadow().posted.getPorts()[0];
		seen = 0;
	}

	private static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int tries = 0; tries < 500; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			var result = value.get();
			if (result != null) return result;
			Thread.sleep(10);
		}
		return null;
	}

	private void post(String op, String fields) {
		page.postMessage(new WebMessage("{\"id\":\"r-" + op + "\",\"op\":\"" + op + "\"" + fields + "}"));
	}

	private JSONObject send(String op, String fields) throws Exception {
		post(op, fields);
		return reply();
	}

	private JSONObject reply() throws Exception {
		var text = await(() -> page.getReceivedMessages().size() > seen
				? page.getReceivedMessages().get(seen) : null);
		seen++;
		return text == null ? null : new JSONObject(text);
	}

	/** Sends a picker request; the reply comes from the answer. */
	private IntentForResult pick(String op, String fields) throws Exception {
		post(op, fields);
		return await(() -> shadowOf(activity).getNextStartedActivityForResult());
	}

	private JSONObject answer(IntentForResult picker, Uri document, int grants) throws Exception {
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(document).addFlags(grants));
		return reply();
	}

	private Uri document(String name, String text) throws Exception {
		Files.writeString(new File(folder.getRoot(), name).toPath(), text);
		return TestDocuments.uri(name);
	}

	private String content(String name) throws Exception {
		return Files.readString(new File(folder.getRoot(), name).toPath());
	}

	private static String base64(String text) {
		return android.util.Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
				android.util.Base64.NO_WRAP);
	}

	private static String text(JSONObject reply) throws Exception {
		return new String(android.util.Base64.decode(reply.getString("bytes"), 0), StandardCharsets.UTF_8);
	}

	/** Opens a document through the picker and links it, as the page's Otwórz does. */
	private JSONObject openAndAttach(Uri document, int grants) throws Exception {
		var opened = answer(pick("open", ""), document, grants);
		return send("attach", ",\"fileId\":\"" + opened.getJSONObject("file").getString("id") + "\"");
	}

	@Test
	public void startLoadsTheSiteAndMarksALaunchDocument() throws Exception {
		launch(null);
		assertEquals(BuildConfig.SITE_ORIGIN + "/?app=3&build=5", shadowOf(web).getLastLoadedUrl());
		launch(document("a.txt", "A"));
		assertEquals(BuildConfig.SITE_ORIGIN + "/?app=3&build=5&selected=1", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void openAttachesTheChosenDocument() throws Exception {
		launch(null);
		connect();
		var picker = pick("open", "");
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		var opened = answer(picker, document("a.txt", "Ala ma kota"), DocumentFiles.GRANTS);
		assertEquals("ok", opened.getString("status"));
		assertEquals("r-open", opened.getString("id"));
		assertEquals("Ala ma kota", text(opened));
		var attached = send("attach", ",\"fileId\":\"" + opened.getJSONObject("file").getString("id") + "\"");
		assertEquals("a.txt", attached.getJSONObject("file").getString("name"));
		assertEquals("Wybierz plik ponownie.", send("attach", ",\"fileId\":\"other\"").getString("message"));
	}

	@Test
	public void openSelectedReadsTheLaunchDocument() throws Exception {
		launch(document("a.txt", "Z menedżera"));
		connect();
		assertEquals("Z menedżera", text(send("openSelected", "")));
		assertEquals("Wybierz plik w menedżerze.", send("openSelected", "").getString("message"));
	}

	@Test
	public void saveWritesTheLinkedDocument() throws Exception {
		launch(null);
		connect();
		var id = openAndAttach(document("a.txt", "stara"), DocumentFiles.GRANTS).getJSONObject("file").getString("id");
		assertEquals("ok", send("save", ",\"fileId\":\"" + id + "\",\"bytes\":\"" + base64("nowa") + "\"").getString("status"));
		assertEquals("nowa", content("a.txt"));
		document("a.txt", "zmieniona gdzie indziej");
		assertEquals("Plik zmienił się poza edytorem. Otwórz go ponownie lub użyj „Zapisz jako”.",
				send("save", ",\"fileId\":\"" + id + "\",\"bytes\":\"" + base64("moja") + "\"").getString("message"));
		assertEquals("zmieniona gdzie indziej", content("a.txt"));
	}

	@Test
	public void saveRefusesReadOnlyAndWordDocuments() throws Exception {
		launch(null);
		connect();
		var id = openAndAttach(document("a.txt", "A"), Intent.FLAG_GRANT_READ_URI_PERMISSION)
				.getJSONObject("file").getString("id");
		assertEquals("Plik jest tylko do odczytu. Użyj „Zapisz jako”.",
				send("save", ",\"fileId\":\"" + id + "\",\"bytes\":\"\"").getString("message"));
		Files.write(new File(folder.getRoot(), "w.docx").toPath(), WordFiles.create(new byte[0]));
		id = openAndAttach(TestDocuments.uri("w.docx"), DocumentFiles.GRANTS).getJSONObject("file").getString("id");
		assertEquals("Dokument Word zapisz jako nową kopię.",
				send("save", ",\"fileId\":\"" + id + "\",\"bytes\":\"\"").getString("message"));
		assertEquals("Połączenie z plikiem wygasło. Użyj „Zapisz jako”.",
				send("save", ",\"fileId\":\"old\",\"bytes\":\"\"").getString("message"));
	}

	@Test
	public void failedSaveRollsBackOrKeepsARecoveryCopy() throws Exception {
		launch(null);
		connect();
		var id = openAndAttach(document("a.txt", "pierwsza"), DocumentFiles.GRANTS).getJSONObject("file").getString("id");
		var save = ",\"fileId\":\"" + id + "\",\"bytes\":\"" + base64("druga") + "\"";
		TestDocuments.brokenWrites = 1;
		assertEquals("Nie udało się zapisać. Poprzednia treść pliku została zachowana.",
				send("save", save).getString("message"));
		assertEquals("pierwsza", content("a.txt"));
		TestDocuments.brokenWrites = 2;
		assertEquals("Dostawca przerwał zapis. Sprawdź plik. "
				+ "Poprzednią treść możesz odzyskać po ponownym otwarciu aplikacji.",
				send("save", save).getString("message"));
		assertEquals("", content("a.txt"));
		// The next start offers the copy once the page connects, and writes it where the user picks.
		launch(null);
		connect();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		var picker = await(() -> shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("Kopia-a.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(document("kopia.txt", "")));
		assertEquals("Zapisano odzyskaną kopię.", await(ShadowToast::getTextOfLatestToast));
		assertEquals("pierwsza", content("kopia.txt"));
	}

	@Test
	public void saveAsWritesANewLinkedTextFile() throws Exception {
		launch(null);
		connect();
		var picker = pick("saveAs", ",\"name\":\"Lista.txt\",\"bytes\":\"" + base64("mleko") + "\"");
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
		assertEquals("Lista.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		var saved = answer(picker, document("Lista.txt", ""), DocumentFiles.GRANTS);
		assertEquals("Lista.txt", saved.getJSONObject("file").getString("name"));
		assertEquals("mleko", content("Lista.txt"));
		assertEquals("Lista.txt", send("state", "").getJSONObject("file").getString("name"));
	}

	@Test
	public void saveAsWordWritesADocumentThatOpensAsItsText() throws Exception {
		launch(null);
		connect();
		var text = "Pierwszy <akapit> & \"cytat\"\n\tWcięty\n\nOstatni";
		var picker = pick("saveAs", ",\"name\":\"Raport\",\"format\":\"docx\",\"bytes\":\"" + base64(text) + "\"");
		assertEquals("Raport.docx", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("ok", answer(picker, document("Raport.docx", ""), DocumentFiles.GRANTS).getString("status"));
		assertEquals(text, text(answer(pick("open", ""), TestDocuments.uri("Raport.docx"), DocumentFiles.GRANTS)));
	}

	@Test
	public void newFilesAreWrittenOnlyIntoEmptyTargets() throws Exception {
		launch(null);
		connect();
		var word = ",\"format\":\"docx\",\"bytes\":\"" + base64("A") + "\"";
		assertEquals("Wybierz nowy, pusty plik DOCX.",
				answer(pick("saveAs", word), document("full.docx", "B"), DocumentFiles.GRANTS).getString("message"));
		assertEquals("Dokument Word musi mieć rozszerzenie .docx.",
				answer(pick("saveAs", word), document("empty.txt", ""), DocumentFiles.GRANTS).getString("message"));
		assertEquals("Wybierz nowy, pusty plik.", answer(pick("exportPng", ",\"bytes\":\"" + base64("png") + "\""),
				document("full.png", "B"), DocumentFiles.GRANTS).getString("message"));
		assertEquals("B", content("full.png"));
		assertEquals(JSONObject.NULL, send("state", "").get("file"));
	}

	@Test
	public void importReadsTextPdfWordAndPictures() throws Exception {
		launch(null);
		connect();
		var plain = answer(pick("import", ""), document("a.txt", "zwykły"), DocumentFiles.GRANTS);
		assertEquals("text/plain", plain.getString("mime"));
		assertEquals("zwykły", text(plain));
		PDFBoxResourceLoader.init(activity);
		try (var pdf = new PDDocument()) {
			var pdfPage = new PDPage();
			pdf.addPage(pdfPage);
			try (var stream = new PDPageContentStream(pdf, pdfPage)) {
				stream.beginText();
				stream.setFont(PDType1Font.HELVETICA, 12);
				stream.newLineAtOffset(50, 700);
				stream.showText("Tekst z PDF");
				stream.endText();
			}
			pdf.save(new File(folder.getRoot(), "a.pdf"));
		}
		assertEquals("Tekst z PDF", text(answer(pick("import", ""), TestDocuments.uri("a.pdf"), DocumentFiles.GRANTS)).trim());
		Files.write(new File(folder.getRoot(), "a.docx").toPath(), WordFiles.create("z Worda".getBytes(StandardCharsets.UTF_8)));
		var word = answer(pick("import", ""), TestDocuments.uri("a.docx"), DocumentFiles.GRANTS);
		assertEquals("text/plain", word.getString("mime"));
		assertEquals("z Worda", text(word));
		var picture = answer(pick("import", ""), document("a.png", "PNG"), DocumentFiles.GRANTS);
		assertEquals("image/png", picture.getString("mime"));
		assertEquals("PNG", text(picture));
	}

	@Test
	public void exportPngWritesTheDrawingIntoANewFile() throws Exception {
		launch(null);
		connect();
		var picker = pick("exportPng", ",\"bytes\":\"" + base64("obraz") + "\"");
		assertEquals("image/png", picker.intent.getType());
		assertEquals("Notatka.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("ok", answer(picker, document("n.png", ""), DocumentFiles.GRANTS).getString("status"));
		assertEquals("obraz", content("n.png"));
	}

	@Test
	public void pickersAnswerCancelOneAtATime() throws Exception {
		launch(null);
		connect();
		var first = pick("open", "");
		page.postMessage(new WebMessage("{\"id\":\"second\",\"op\":\"import\"}"));
		var refused = reply();
		assertEquals("second", refused.getString("id"));
		assertEquals("Dokończ wybór pliku w Androidzie.", refused.getString("message"));
		shadowOf(activity).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
		assertEquals("cancel", reply().getString("status"));
	}

	@Test
	public void aNewPageDropsTheChannelAndItsPicker() throws Exception {
		launch(null);
		connect();
		assertEquals("notatnik-files-v1", shadow().posted.getData());
		assertEquals(Uri.parse(BuildConfig.SITE_ORIGIN), shadow().origin);
		var old = page;
		var picker = pick("open", "");
		shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
		assertTrue(old.getConnectedPort().isClosed());
		connect();
		assertTrue(page != old);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document("a.txt", "A")));
		assertNotNull(pick("open", ""));
		assertEquals(0, old.getReceivedMessages().size());
		assertEquals(0, page.getReceivedMessages().size());
	}

	@Test
	public void requestsWithoutAUsableIdOrOpAreAnsweredOrDropped() throws Exception {
		launch(null);
		connect();
		page.postMessage(new WebMessage("{\"id\":\"\",\"op\":\"state\"}"));
		page.postMessage(new WebMessage("{\"op\":\"state\"}"));
		var missing = reply();
		assertEquals("", missing.getString("id"));
		assertEquals("error", missing.getString("status"));
		assertEquals("Nieznana operacja plikowa.", send("rename", "").getString("message"));
	}

	@Test
	public void documentsAndRequestsOver4MiBAreRefused() throws Exception {
		launch(null);
		connect();
		var big = "x".repeat(DocumentFiles.LIMIT + 1);
		assertEquals("Plik przekracza limit 4 MiB.",
				answer(pick("open", ""), document("big.txt", big), DocumentFiles.GRANTS).getString("message"));
		assertEquals("Plik przekracza limit 4 MiB.",
				send("saveAs", ",\"bytes\":\"" + base64(big) + "\"").getString("message"));
		Files.write(new File(folder.getRoot(), "big.docx").toPath(), WordFiles.create(big.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Plik przekracza limit 4 MiB.",
				answer(pick("open", ""), TestDocuments.uri("big.docx"), DocumentFiles.GRANTS).getString("message"));
	}

	private static WebResourceRequest request(String url, boolean gesture) {
		return new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return true;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return gesture;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return Map.of();
			}
		};
	}

	private void network(boolean validated) {
		var connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		var capabilities = ShadowNetworkCapabilities.newInstance();
		if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
	}

	@Test
	public void offlineThePageComesFromTheAssets() throws Exception {
		network(false);
		launch(null);
		var client = shadowOf(web).getWebViewClient();
		for (var path : new String[]{"/", "/index.html", "/style.css", "/editor.js"}) {
			var response = client.shouldInterceptRequest(web, request(BuildConfig.SITE_ORIGIN + path, false));
			var asset = path.equals("/") ? "index.html" : path.substring(1);
			assertEquals(new String(activity.getAssets().open(asset).readAllBytes(), StandardCharsets.UTF_8),
					new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
		}
		assertNull(client.shouldInterceptRequest(web, request("https://other.example/", false)));
	}

	@Test
	public void aFailedSiteFallsBackToTheAssets() throws Exception {
		network(true);
		launch(null);
		var client = shadowOf(web).getWebViewClient();
		var home = request(BuildConfig.SITE_ORIGIN + "/", false);
		assertNull(client.shouldInterceptRequest(web, home));
		client.onReceivedError(web, home, null);
		assertEquals("text/html", client.shouldInterceptRequest(web, home).getMimeType());
	}

	@Test
	public void onlyTheTrustedSiteIsShown() throws Exception {
		launch(null);
		var client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true)));
		assertTrue(client.shouldOverrideUrlLoading(web, request("http://edytor-tekstu.example/", true)));
		assertFalse(client.shouldOverrideUrlLoading(web, request(BuildConfig.SITE_ORIGIN + "/pomoc", true)));
		var link = EditorActivity.class.getDeclaredField("UPDATE_APK");
		link.setAccessible(true);
		var apk = link.get(null).toString();
		assertTrue(client.shouldOverrideUrlLoading(web, request(apk, false)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web, request(apk, true)));
		var started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(apk, started.getDataString());
	}

	private RoboMenu selectionMenu() {
		var menu = new RoboMenu(activity);
		var mode = new ActionMode() {
			public void setTitle(CharSequence title) {}
			public void setTitle(int title) {}
			public void setSubtitle(CharSequence subtitle) {}
			public void setSubtitle(int subtitle) {}
			public void setCustomView(View view) {}
			public void invalidate() {}
			public void finish() {}
			public Menu getMenu() {
				return menu;
			}
			public CharSequence getTitle() {
				return null;
			}
			public CharSequence getSubtitle() {
				return null;
			}
			public View getCustomView() {
				return null;
			}
			public MenuInflater getMenuInflater() {
				return null;
			}
		};
		mode.setType(ActionMode.TYPE_FLOATING);
		activity.onActionModeStarted(mode);
		return menu;
	}

	@Test
	public void pasteMenuAllowsOneClipboardRead() throws Exception {
		launch(null);
		connect();
		activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "ze schowka"));
		((RoboMenuItem) selectionMenu().findMenuItem("Wklej ze schowka")).click();
		assertEquals("if (typeof pasteContent === 'function') run(() => pasteContent(true))",
				shadowOf(web).getLastEvaluatedJavascript());
		assertEquals("ze schowka", send("clipboard", "").getString("text"));
		assertEquals("Użyj menu schowka po przytrzymaniu pola tekstowego.", send("clipboard", "").getString("message"));
		((RoboMenuItem) selectionMenu().findMenuItem("Wklej ze schowka")).click();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("error", send("clipboard", "").getString("status"));
	}

	@Test
	public void importMenuPressesTheImportButton() throws Exception {
		launch(null);
		((RoboMenuItem) selectionMenu().findMenuItem("Importuj…")).click();
		assertEquals("document.getElementById('importFile')?.click()", shadowOf(web).getLastEvaluatedJavascript());
	}

	@Test
	public void printHandsThePageToThePrintService() throws Exception {
		launch(null);
		connect();
		assertEquals("ok", send("print", ",\"name\":\"Lista.txt\"").getString("status"));
		assertEquals("Lista.txt", await(() -> shadow().printed));
	}

	@Test
	public void theLinkedFileSurvivesARestartUntilDetached() throws Exception {
		launch(null);
		connect();
		var id = openAndAttach(document("a.txt", "A"), DocumentFiles.GRANTS).getJSONObject("file").getString("id");
		launch(null);
		connect();
		var file = send("state", "").getJSONObject("file");
		assertEquals(id, file.getString("id"));
		assertEquals("a.txt", file.getString("name"));
		assertEquals(JSONObject.NULL, send("detach", "").get("file"));
		assertEquals(JSONObject.NULL, send("state", "").get("file"));
	}

	@Test
	public void exitClosesTheActivity() throws Exception {
		launch(null);
		connect();
		page.postMessage(new WebMessage("{\"id\":\"1\",\"op\":\"exit\"}"));
		assertNotNull(await(() -> activity.isFinishing() ? true : null));
		assertEquals(0, page.getReceivedMessages().size());
	}
}
