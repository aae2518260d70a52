/*
 * Relays file requests from a WebView page to Android storage over a private message channel.
 * connect hands one port to the page, and each incoming JSON request is parsed and served on one
 * background thread, so requests run one at a time in arrival order. Operations that need a system
 * file picker are parked in a single Pending slot and finished in result once the picker returns.
 * Answers go back through reply or error, which post on the UI thread and drop the answer if the
 * port has changed since. A short clipboard window and a one-time recovery prompt add two more
 * guarded paths.
 */
package pl.evtalor.edytor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class FileBridge {
    /**
     * One worker thread shared by all bridges, so file work never runs concurrently and tasks
     * finish in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Request codes for startActivityForResult; result tells the paths apart by them, and
     * PICK_RECOVERY bypasses the Pending slot.
     */
    private static final int PICK_OPEN = 101;
    private static final int PICK_CREATE = 102;
    private static final int PICK_RECOVERY = 103;
    private static final int PICK_IMPORT = 104;
    private static final int PICK_EXPORT = 105;
    private static final int PICK_WORD = 106;
    private final Activity owner;
    private final DocumentFiles files;
    /**
     * The live end of the channel; callbacks, replies and picker results compare their own port
     * with this one, so replacing or clearing it quietly invalidates outstanding work.
     */
    private WebMessagePort port;
    /**
     * At most one picker request may be in flight; pick rejects a second until result or
     * disconnect clears this.
     */
    private Pending picker;
    /**
     * openSelected consumes this once and sets it to null, so a repeat call fails the
     * content-scheme check.
     */
    private Uri selectedUri;
    private final int selectedFlags;
    private boolean recoveryOffered;
    /**
     * Elapsed-realtime deadline for the clipboard op, where zero means no paste is allowed; it is
     * written by allowClipboardPaste and read and cleared in dispatch on the worker thread.
     */
    private volatile long clipboardUntil;

    FileBridge(Activity owner, Uri selectedUri, int selectedFlags) {
        this.owner = owner;
        files = new DocumentFiles(owner);
        this.selectedUri = selectedUri;
        this.selectedFlags = selectedFlags;
    }

    /**
     * Dropping the port and the pending picker turns any later callback, reply or picker result
     * for the old channel into a no-op.
     */
    void disconnect() {
        if (port != null) {
            port.close();
            port = null;
        }
        picker = null;
    }

    /**
     * Does nothing while a port is live; a new channel is created only after disconnect has
     * cleared the old one.
     */
    void connect(WebView view, Uri origin) {
        if (port != null) {
            return;
        }
        WebMessagePort[] channel = view.createWebMessageChannel();
        WebMessagePort local = channel[0];
        port = local;
        local.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort sender, WebMessage message) {
                // Messages arriving on a port that was closed or replaced are ignored.
                if (local != port) {
                    return;
                }
                String data = message.getData();
                // Odrzucanie przed dekodowaniem zachowuje proporcje Base64:
                // plik 4 MiB plus nagłówek JSON zajmuje mniej niż ta granica.
                if (data != null && data.length() <= 5_600_000) {
                    // Null or longer messages get no reply at all; accepted ones are parsed on the
                    // worker thread, not the UI thread.
                    IO.execute(() -> dispatch(local, data));
                }
            }
        });
        // The second port goes to the page under the tag "notatnik-files-v1" and is delivered only
        // if the page matches origin.
        view.postWebMessage(new WebMessage("notatnik-files-v1", new WebMessagePort[]{channel[1]}), origin);
        // The recovery dialog appears at most once per bridge, on the first connect that finds a
        // recovery copy.
        if (!recoveryOffered && files.hasRecovery()) {
            offerRecovery();
        }
    }

    private void dispatch(WebMessagePort sender, String text) {
        // Declared outside the try so error can echo the id; if the text is not JSON, the error
        // goes out with an empty id.
        String id = "";
        try {
            JSONObject request = new JSONObject(text);
            id = request.getString("id");
            // Ids outside 1 to 128 chars get no reply.
            if (id.length() == 0 || id.length() > 128) {
                return;
            }
            JSONObject reply;
            switch (request.getString("op")) {
                case "openSelected":
                    if (!contentUri(selectedUri)) {
                        throw new IOException("Wybierz plik w menedżerze.");
                    }
                    reply = files.open(selectedUri, selectedFlags);
                    selectedUri = null;
                    break;
                case "exit":
                    // No reply is sent; the activity just finishes.
                    owner.runOnUiThread(owner::finish);
                    return;
                case "print":
                    String printName = request.optString("name", "Uninotates");
                    // The owner is cast to EditorActivity, and the empty ok reply does not wait
                    // for printing.
                    owner.runOnUiThread(() -> ((EditorActivity) owner).printDocument(printName));
                    reply = new JSONObject();
                    break;
                case "open":
                    // Picker ops return without replying here; the answer comes from result, or
                    // from pick when the picker cannot start.
                    pick(new Pending(sender, id, PICK_OPEN, null), "");
                    return;
                case "import":
                    pick(new Pending(sender, id, PICK_IMPORT, null), "");
                    return;
                case "clipboard":
                    // One paste is allowed per allowClipboardPaste call within 2,500 ms of it, and
                    // the window is cleared before reading so a second request fails.
                    if (clipboardUntil == 0 || SystemClock.elapsedRealtime() > clipboardUntil) {
                        throw new IOException("Użyj menu schowka po przytrzymaniu pola tekstowego.");
                    }
                    clipboardUntil = 0;
                    readClipboard(sender, id);
                    return;
                case "exportPng":
                    byte[] png = decode(request);
                    // Bytes are decoded and size-checked before the picker opens, so oversized
                    // content fails without showing one.
                    pick(new Pending(sender, id, PICK_EXPORT, png), "Notatka.png");
                    return;
                case "saveAs":
                    // Backslash, slash and control characters become underscores and then
                    // whitespace is trimmed; for example, "a/b\t.txt" gives "a_b_.txt".
                    String requested = request.optString("name", "Notatka.txt")
                            .replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
                    String fileName = requested.isEmpty() ? "Notatka.txt" : requested;
                    // The name is cut to 180 chars before ".docx" may be appended, so a Word name
                    // can reach 185.
                    if (fileName.length() > 180) {
                        fileName = fileName.substring(0, 180);
                    }
                    if ("docx".equals(request.optString("format"))) {
                        // The suffix check ignores case: "Raport.DOCX" is kept, while "Raport"
                        // becomes "Raport.docx".
                        String docxName = fileName.toLowerCase(Locale.ROOT).endsWith(".docx")
                                ? fileName : fileName + ".docx";
                        byte[] docx = WordFiles.create(decode(request));
                        pick(new Pending(sender, id, PICK_WORD, docx), docxName);
                        return;
                    }
                    byte[] content = decode(request);
                    pick(new Pending(sender, id, PICK_CREATE, content), fileName);
                    return;
                case "state":
                    reply = new JSONObject().put("file", files.state());
                    break;
                case "attach":
                    reply = files.attach(request.getString("fileId"));
                    break;
                case "save":
                    reply = files.save(request.getString("fileId"), decode(request));
                    break;
                case "detach":
                    files.detach();
                    reply = new JSONObject().put("file", JSONObject.NULL);
                    break;
                default:
                    throw new IOException("Nieznana operacja plikowa.");
            }
            // Only the inline ops reach here; errors from any branch, including a missing field,
            // go to error with whatever id was read.
            reply(sender, id, "ok", reply);
        } catch (Exception e) {
            error(sender, id, e);
        }
    }

    private byte[] decode(JSONObject request) throws Exception {
        String data = request.getString("bytes");
        // 5,592,408 is the Base64 length of 4,194,304 bytes without line breaks (4 ×
        // ceil(4,194,304 / 3)), so longer text is rejected before decoding.
        if (data.length() > 5_592_408) {
            throw new IOException("Plik przekracza limit 4 MiB.");
        }
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        if (bytes.length > DocumentFiles.LIMIT) {
            throw new IOException("Plik przekracza limit 4 MiB.");
        }
        return bytes;
    }

    /**
     * The clip is read on the UI thread, while the type lookup and any file reading move to the
     * worker thread.
     */
    private void readClipboard(WebMessagePort sender, String id) {
        owner.runOnUiThread(() -> {
            ClipboardManager manager = owner.getSystemService(ClipboardManager.class);
            ClipData clip = manager.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                error(sender, id, new IOException("Schowek jest pusty."));
                return;
            }
            ClipData.Item item = clip.getItemAt(0);
            Uri uri = item.getUri();
            IO.execute(() -> {
                try {
                    // A first item whose content URI has an image/ MIME type is imported as an
                    // image; anything else falls back to the item's text.
                    String type = contentUri(uri) ? owner.getContentResolver().getType(uri) : null;
                    boolean image = type != null && type.startsWith("image/");
                    if (image) {
                        reply(sender, id, "ok", files.readImport(uri));
                        return;
                    }
                    if (item.getText() == null) {
                        throw new IOException("Schowek nie zawiera tekstu ani obsługiwanego obrazu.");
                    }
                    // The limit is compared with the text's char count, not its encoded byte size.
                    if (item.getText().length() > DocumentFiles.LIMIT) {
                        throw new IOException("Tekst w schowku jest zbyt długi.");
                    }
                    reply(sender, id, "ok",
                            new JSONObject().put("text", item.getText().toString()));
                } catch (Exception error) {
                    error(sender, id, error);
                }
            });
        });
    }

    void allowClipboardPaste() {
        // The window is measured on the elapsed-realtime clock, which does not jump when the wall
        // clock changes.
        clipboardUntil = SystemClock.elapsedRealtime() + 2_500;
    }

    private void pick(Pending request, String name) {
        owner.runOnUiThread(() -> {
            // A request whose channel was replaced before this UI-thread task ran is dropped
            // without reply.
            if (port != request.sender) {
                return;
            }
            if (picker != null) {
                error(request.sender, request.id,
                        new IOException("Dokończ wybór pliku w Androidzie."));
                return;
            }
            int code = request.code;
            // Open and import use ACTION_OPEN_DOCUMENT with any type; the other codes create a
            // document whose MIME type matches the content.
            boolean opening = code == PICK_OPEN || code == PICK_IMPORT;
            String mime = code == PICK_EXPORT ? "image/png"
                    : code == PICK_WORD ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    : code == PICK_CREATE ? "application/octet-stream" : "*/*";
            Intent intent = new Intent(opening ? Intent.ACTION_OPEN_DOCUMENT
                    : Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            if (!opening) {
                intent.putExtra(Intent.EXTRA_TITLE, name);
            }
            // Set before starting the picker so result can match the code, and cleared again if
            // the activity cannot be started.
            picker = request;
            try {
                owner.startActivityForResult(intent, code);
            } catch (RuntimeException e) {
                picker = null;
                error(request.sender, request.id, e);
            }
        });
    }

    void result(int code, int result, Intent data) {
        // Recovery results never touch the Pending slot; success and failure are reported only by
        // toast.
        if (code == PICK_RECOVERY) {
            if (result == Activity.RESULT_OK && data != null && contentUri(data.getData())) {
                IO.execute(() -> {
                    try {
                        files.exportRecovery(data.getData());
                        notifyUser("Zapisano odzyskaną kopię.");
                    } catch (Exception e) {
                        notifyUser("Nie udało się zapisać kopii. Spróbuj ponownie po otwarciu aplikacji.");
                    }
                });
            }
            return;
        }
        Pending request = picker;
        // A result with a different code leaves the pending request in place.
        if (request == null || request.code != code) {
            return;
        }
        // Cleared before the port check, so a result for a stale channel still frees the slot.
        picker = null;
        if (request.sender != port) {
            return;
        }
        if (result != Activity.RESULT_OK) {
            reply(request.sender, request.id, "cancel", new JSONObject());
            return;
        }
        if (data == null || !contentUri(data.getData())) {
            error(request.sender, request.id, new IOException("Nieprawidłowy plik."));
            return;
        }
        IO.execute(() -> {
            try {
                Uri uri = data.getData();
                JSONObject payload;
                if (code == PICK_OPEN) {
                    payload = files.open(uri, data.getFlags());
                } else if (code == PICK_IMPORT) {
                    payload = files.readImport(uri);
                } else if (code == PICK_EXPORT) {
                    files.export(uri, request.content);
                    payload = new JSONObject();
                } else {
                    // PICK_CREATE and PICK_WORD both land here; the boolean marks a Word document.
                    payload = files.saveAs(uri, data.getFlags(), request.content, code == PICK_WORD);
                }
                reply(request.sender, request.id, "ok", payload);
            } catch (Exception e) {
                error(request.sender, request.id, e);
            }
        });
    }

    private static boolean contentUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme());
    }

    private void reply(WebMessagePort sender, String id, String status, JSONObject payload) {
        try {
            // The caller's payload object is modified in place to carry the id and status.
            payload.put("id", id).put("status", status);
            String text = payload.toString();
            owner.runOnUiThread(() -> {
                // Checked on the UI thread at delivery time, so a reply finished after disconnect
                // or destruction is discarded.
                if (port == sender && !owner.isDestroyed()) {
                    sender.postMessage(new WebMessage(text));
                }
            });
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private void error(WebMessagePort sender, String id, Exception exception) {
        JSONObject payload = new JSONObject();
        // Only exceptions whose class is exactly IOException show their own message; subclasses
        // such as FileNotFoundException and all other exceptions get the generic access message.
        String message = exception.getClass() == IOException.class
                ? exception.getMessage()
                : "Brak dostępu do pliku. Wybierz go ponownie lub użyj „Zapisz jako”.";
        try {
            payload.put("message", message);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        reply(sender, id, "error", payload);
    }

    private void notifyUser(String text) {
        owner.runOnUiThread(() -> {
            if (!owner.isDestroyed()) {
                Toast.makeText(owner, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void offerRecovery() {
        // Set before the dialog is built, so later connects skip it even if the user chose the
        // later option.
        recoveryOffered = true;
        new AlertDialog.Builder(owner)
                .setTitle("Kopia sprzed przerwanego zapisu")
                .setMessage("Możesz zachować poprzednią treść w osobnym pliku.")
                .setNegativeButton("Później", null)
                .setPositiveButton("Odzyskaj kopię", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
                                .putExtra(Intent.EXTRA_TITLE, "Kopia-" + files.recoveryName());
                        owner.startActivityForResult(intent, PICK_RECOVERY);
                    } catch (Exception e) {
                        notifyUser("Nie można otworzyć selektora plików.");
                    }
                })
                .show();
    }

    /**
     * Snapshot of a request waiting on the picker: the channel and id to answer, the request code,
     * and the bytes to write, which are null for open and import.
     */
    private static final class Pending {
        final WebMessagePort sender;
        final String id;
        final int code;
        final byte[] content;

        Pending(WebMessagePort sender, String id, int code, byte[] content) {
            this.sender = sender;
            this.id = id;
            this.code = code;
            this.content = content;
        }
    }
}
