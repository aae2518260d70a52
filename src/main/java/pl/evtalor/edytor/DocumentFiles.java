/*
 * Tracks one active document opened through Android content providers, plus one freshly picked
 * selection waiting for attach, and returns JSON with Base64 bytes for the editor. The active
 * entry and its SHA-256 fingerprint of raw bytes are persisted in the "document" preferences, so
 * the constructor can restore it while a persisted read grant still covers its URI. The usual flow
 * is open, which sets selected, then attach, which promotes it to active; save then overwrites
 * only if the file's current hash still matches the stored fingerprint. Every write is confirmed
 * by reading the file back. A non-empty original that is about to change is first copied into an
 * atomic backup, which later overwrites refuse to replace until exportRecovery removes it.
 */
package pl.evtalor.edytor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// Pliki z dostawców treści dla edytora: jedna trwała zgoda naraz, a zapis do aktywnego pliku
// wymaga zgodnego fingerprintu jego treści.
final class DocumentFiles {
	/**
	 * 4 << 20 = 4 × 1,048,576 = 4,194,304 bytes (4 MiB); caps every read, every write and every
	 * recovered copy.
	 */
	static final int LIMIT = 4 << 20;
	/**
	 * describe masks caller flags with this, so only the read and write bits ever reach
	 * takePersistableUriPermission.
	 */
	static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION
			| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

	/**
	 * id is a fresh random UUID for each describe call, so picking the same URI again yields a new
	 * id and the editor's older id stops matching; fingerprint changes after each confirmed write.
	 */
	static final class Entry {
		final Uri uri;
		final String id;
		final String name;
		final int grants;
		String fingerprint;

		Entry(Uri uri, String id, String name, int grants, String fingerprint) {
			this.uri = uri;
			this.id = id;
			this.name = name;
			this.grants = grants;
			this.fingerprint = fingerprint;
		}

		JSONObject metadata() throws JSONException {
			return new JSONObject().put("id", id).put("name", name);
		}
	}

	private final Context context;
	private final ContentResolver resolver;
	private final SharedPreferences prefs;
	private final AtomicFile backup;
	/**
	 * The file that save targets, mirrored into prefs by makeActive.
	 */
	private Entry active;
	/**
	 * The last pick from open, held only in memory until attach consumes it.
	 */
	private Entry selected;

	DocumentFiles(Context context) {
		this.context = context.getApplicationContext();
		resolver = context.getContentResolver();
		prefs = context.getSharedPreferences("document", Context.MODE_PRIVATE);
		// AtomicFile keeps the previous complete copy if a write is interrupted; the file lives in
		// app-private storage.
		backup = new AtomicFile(new File(context.getFilesDir(), "original-before-save"));
		var raw = prefs.getString("uri", null);
		if (raw != null) {
			var uri = Uri.parse(raw);
			// Zapamiętany plik wraca tylko, jeśli nadal mamy trwałą zgodę na jego odczyt.
			for (var permission : resolver.getPersistedUriPermissions()) {
				if (covers(permission.getUri(), uri) && permission.isReadPermission()) {
					// Write access is restored only when the persisted permission still includes
					// write, so save later refuses read-only files.
					int grants = permission.isWritePermission() ? GRANTS : Intent.FLAG_GRANT_READ_URI_PERMISSION;
					active = new Entry(uri, prefs.getString("id", ""), prefs.getString("name", ""),
							grants, prefs.getString("hash", ""));
					break;
				}
			}
		}
	}

	Object state() throws JSONException {
		// JSONObject.NULL lets the caller put an explicit JSON null when nothing is active.
		return active == null ? JSONObject.NULL : active.metadata();
	}

	private Entry describe(Uri uri, int grants, byte[] bytes) {
		// The fingerprint covers the raw provider bytes, never the text converted by editorBytes.
		return new Entry(uri, UUID.randomUUID().toString(), name(uri), grants & GRANTS, hash(bytes));
	}

	/**
	 * Falls back to "Notatka.txt" when the provider returns no cursor, no row or a null display
	 * name.
	 */
	private String name(Uri uri) {
		try (Cursor cursor = resolver.query(
				uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
		}
		return "Notatka.txt";
	}

	private byte[] editorBytes(byte[] bytes, String name) throws Exception {
		// For a docx name the archive is replaced by text that PreviewActivity.archiveText
		// extracts, encoded as UTF-8; other files pass through unchanged.
		return FileManagerActivity.extension(name).equals("docx")
				? PreviewActivity.archiveText(new ByteArrayInputStream(bytes), true)
						.getBytes(StandardCharsets.UTF_8)
				: bytes;
	}

	JSONObject open(Uri uri, int grants) throws Exception {
		var bytes = read(uri);
		selected = describe(uri, grants, bytes);
		// Runs after selected is set, so the new pick's grant survives while stale non-tree grants
		// are released.
		cleanGrants();
		return new JSONObject()
				.put("file", selected.metadata())
				.put("bytes", Base64.encodeToString(editorBytes(bytes, selected.name), Base64.NO_WRAP));
	}

	/**
	 * Reads content for insertion without creating an entry. PDF is detected by MIME type or
	 * extension and read through PdfText. For PDF and docx the reported type becomes text/plain
	 * because the bytes now hold text; otherwise the provider's type is passed on unchanged,
	 * possibly null.
	 */
	JSONObject readImport(Uri uri) throws Exception {
		var name = name(uri);
		var type = resolver.getType(uri);
		boolean pdf = "application/pdf".equals(type)
				|| FileManagerActivity.extension(name).equals("pdf");
		var bytes = pdf ? PdfText.read(context, uri) : editorBytes(read(uri), name);
		if (pdf || FileManagerActivity.extension(name).equals("docx")) type = "text/plain";
		return new JSONObject()
				.put("name", name)
				.put("mime", type)
				.put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP));
	}

	void export(Uri uri, byte[] bytes) throws IOException {
		// Any non-empty target is refused, and the target never becomes active.
		if (read(uri).length != 0) throw new IOException("Wybierz nowy, pusty plik.");
		writeVerified(uri, bytes);
	}

	// Gdy ponownie wybrano aktywny plik, a jego treść się zmieniła, edytor dostaje nowe bajty.
	JSONObject attach(String id) throws Exception {
		// Only the id returned by the latest open is accepted.
		if (selected == null || !selected.id.equals(id)) {
			throw new IOException("Wybierz plik ponownie.");
		}
		var result = new JSONObject();
		if (active != null && active.uri.equals(selected.uri)
				&& !active.fingerprint.equals(selected.fingerprint)) {
			// Rereads instead of reusing open's bytes, so the stored fingerprint matches exactly
			// the content sent to the editor now.
			var bytes = read(selected.uri);
			selected.fingerprint = hash(bytes);
			result.put("bytes", Base64.encodeToString(editorBytes(bytes, selected.name), Base64.NO_WRAP));
		}
		makeActive(selected);
		// selected is cleared before cleanGrants, so only the active file's grant is kept.
		selected = null;
		cleanGrants();
		return result.put("file", state());
	}

	JSONObject save(String id, byte[] bytes) throws Exception {
		if (active == null || !active.id.equals(id)) {
			throw new IOException("Połączenie z plikiem wygasło. Użyj „Zapisz jako”.");
		}
		// The checks run in order (id, then extension, then write grant), and a docx active file
		// is never overwritten in place.
		if (FileManagerActivity.extension(active.name).equals("docx")) {
			throw new IOException("Dokument Word zapisz jako nową kopię.");
		}
		if ((active.grants & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
			throw new IOException("Plik jest tylko do odczytu. Użyj „Zapisz jako”.");
		}
		replace(active, bytes);
		// Persisting the refreshed fingerprint lets a later launch keep saving without a false
		// "changed outside" error.
		prefs.edit().putString("hash", active.fingerprint).apply();
		return new JSONObject().put("file", state());
	}

	JSONObject saveAs(Uri uri, int grants, byte[] bytes, boolean docx) throws Exception {
		// The current content is not hash-checked here. It serves as the rollback and backup copy,
		// so a non-empty non-docx target may be overwritten after being backed up.
		var original = read(uri);
		var target = describe(uri, grants, original);
		if (docx && !FileManagerActivity.extension(target.name).equals("docx")) {
			throw new IOException("Dokument Word musi mieć rozszerzenie .docx.");
		}
		// Dokument Word zapisujemy tylko do nowego, pustego pliku.
		if (docx && original.length != 0) {
			throw new IOException("Wybierz nowy, pusty plik DOCX.");
		}
		replaceChecked(target, original, bytes);
		makeActive(target);
		cleanGrants();
		return new JSONObject().put("file", state());
	}

	void detach() {
		// selected is left untouched, so cleanGrants keeps a pending pick's grant.
		active = null;
		prefs.edit().clear().apply();
		cleanGrants();
	}

	private void makeActive(Entry entry) {
		// If the provider refuses a persistable grant, the entry is still active for this session,
		// but the constructor cannot restore it on the next launch.
		try {
			resolver.takePersistableUriPermission(entry.uri, entry.grants);
		} catch (SecurityException ignored) {}
		active = entry;
		prefs.edit()
				.putString("uri", entry.uri.toString())
				.putString("id", entry.id)
				.putString("name", entry.name)
				.putString("hash", entry.fingerprint)
				.apply();
	}

	private void cleanGrants() {
		for (var permission : resolver.getPersistedUriPermissions()) {
			var uri = permission.getUri();
			// Tree grants are never released here.
			if (DocumentsContract.isTreeUri(uri)
					|| (active != null && uri.equals(active.uri))
					|| (selected != null && uri.equals(selected.uri))) continue;
			// The release flags mirror exactly what was persisted.
			int flags = (permission.isReadPermission() ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)
					| (permission.isWritePermission() ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
			try {
				resolver.releasePersistableUriPermission(uri, flags);
			} catch (SecurityException ignored) {}
		}
	}

	private static boolean covers(Uri permission, Uri file) {
		// A match is either the same URI or two tree URIs with the same authority and the same
		// tree document id.
		return permission.equals(file) || (DocumentsContract.isTreeUri(permission)
				&& DocumentsContract.isTreeUri(file)
				&& permission.getAuthority().equals(file.getAuthority())
				&& DocumentsContract.getTreeDocumentId(permission)
						.equals(DocumentsContract.getTreeDocumentId(file)));
	}

	private static String hash(byte[] bytes) {
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException error) {
			// SHA-256 is always available on Android, so its absence is treated as impossible.
			throw new AssertionError(error);
		}
	}

	private byte[] read(Uri uri) throws IOException {
		try (InputStream input = resolver.openInputStream(uri)) {
			if (input == null) throw new IOException("Dostawca nie udostępnił pliku.");
			var result = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int length;
			while ((length = input.read(chunk)) != -1) {
				// The limit is checked before appending, so the buffer never exceeds LIMIT.
				// Example: 512 full 8192-byte chunks reach exactly 4,194,304 and pass, while one
				// more byte fails.
				if (result.size() + length > LIMIT) throw new IOException("Plik przekracza limit 4 MiB.");
				result.write(chunk, 0, length);
			}
			return result.toByteArray();
		}
	}

	private void replace(Entry entry, byte[] bytes) throws IOException {
		var current = read(entry.uri);
		// This optimistic check rejects the save when another app has changed the file since it
		// was opened or last saved.
		if (!hash(current).equals(entry.fingerprint)) {
			throw new IOException("Plik zmienił się poza edytorem. Otwórz go ponownie lub użyj „Zapisz jako”.");
		}
		replaceChecked(entry, current, bytes);
	}

	private void replaceChecked(Entry entry, byte[] original, byte[] bytes) throws IOException {
		// Identical content skips both the write and the backup, but the fingerprint below is
		// still refreshed.
		if (!Arrays.equals(original, bytes)) {
			// remember throws while an earlier backup exists, before the file is touched.
			if (original.length > 0) remember(entry.name, original);
			try {
				writeVerified(entry.uri, bytes);
			} catch (IOException | RuntimeException failure) {
				// Przywracamy poprzednią treść, jeśli nieudany zapis ją zmienił.
				try {
					// The original is rewritten only if the failed write actually changed the
					// file.
					if (!Arrays.equals(read(entry.uri), original)) writeVerified(entry.uri, original);
				} catch (IOException | RuntimeException rollback) {
					// The backup is kept here, so hasRecovery stays true for the next launch.
					throw new IOException("Dostawca przerwał zapis. Sprawdź plik. "
							+ "Poprzednią treść możesz odzyskać po ponownym otwarciu aplikacji.");
				}
				// Oryginał jest znów w pliku, więc kopia zapasowa jest zbędna.
				if (original.length > 0) backup.delete();
				throw new IOException("Nie udało się zapisać. Poprzednia treść pliku została zachowana.");
			}
			// Zapis potwierdzony; kopia zapasowa jest zbędna.
			if (original.length > 0) backup.delete();
		}
		entry.fingerprint = hash(bytes);
	}

	private void writeVerified(Uri uri, byte[] bytes) throws IOException {
		// Zapis potwierdzamy ponownym odczytem całego pliku.
		// The read-back is bound by LIMIT, so larger content is refused before the file is touched.
		if (bytes.length > LIMIT) throw new IOException("Plik przekracza limit 4 MiB.");
		// Mode "wt" truncates, so shorter content leaves no stale tail.
		try (OutputStream output = resolver.openOutputStream(uri, "wt")) {
			if (output == null) throw new IOException("Nie można otworzyć pliku do zapisu.");
			output.write(bytes);
		}
		if (!Arrays.equals(read(uri), bytes)) {
			throw new IOException("Nie potwierdzono zawartości pliku.");
		}
	}

	private void remember(String name, byte[] bytes) throws IOException {
		// Nie nadpisujemy wcześniejszej kopii, której jeszcze nie odzyskano.
		if (hasRecovery()) {
			throw new IOException("Odzyskaj poprzednią kopię przy ponownym uruchomieniu aplikacji "
					+ "lub zapisz jako nowy plik.");
		}
		var output = backup.startWrite();
		try {
			// Layout is name (writeUTF), length (int), then bytes; recoveryName and exportRecovery
			// read it back in the same order.
			var data = new DataOutputStream(output);
			data.writeUTF(name);
			data.writeInt(bytes.length);
			data.write(bytes);
			data.flush();
			backup.finishWrite(output);
		} catch (IOException error) {
			backup.failWrite(output);
			throw error;
		}
	}

	boolean hasRecovery() {
		// Only a finished AtomicFile write creates the base file.
		return backup.getBaseFile().exists();
	}

	String recoveryName() throws IOException {
		try (var input = new DataInputStream(backup.openRead())) {
			return input.readUTF();
		}
	}

	void exportRecovery(Uri uri) throws IOException {
		try (var input = new DataInputStream(backup.openRead())) {
			input.readUTF();
			int length = input.readInt();
			// The stored length is validated before allocation, so a corrupt header cannot request
			// more than LIMIT bytes.
			if (length < 0 || length > LIMIT) throw new IOException("Kopia ma niepoprawny rozmiar.");
			var bytes = new byte[length];
			input.readFully(bytes);
			if (read(uri).length != 0) throw new IOException("Wybierz nowy, pusty plik na kopię.");
			writeVerified(uri, bytes);
		}
		// Deleted only after the verified write; any earlier exception leaves the backup in place.
		backup.delete();
	}
}
