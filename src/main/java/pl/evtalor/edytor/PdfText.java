/*
 * Extracts the text layer of a PDF given by a content URI and returns it as UTF-8 bytes. The file
 * is staged to a cache copy of at most 128 MiB and parsed by PDFBox with temp-file-only buffering.
 * The stripper's output is collected through a capped Writer, and the copy is deleted afterwards.
 */
package pl.evtalor.edytor;

import android.content.Context;
import android.net.Uri;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

final class PdfText {
    static byte[] read(Context context, Uri uri) throws IOException {
        File source = LocalArchive.stage(context, uri, 128L << 20);
        try {
            PDFBoxResourceLoader.init(context.getApplicationContext());
            // PDFBox may buffer up to 256 MiB in temp files under the cache dir instead of on the
            // heap.
            MemoryUsageSetting memory = MemoryUsageSetting.setupTempFileOnly(256L << 20)
                    .setTempDir(context.getCacheDir());
            try (PDDocument document = PDDocument.load(source, memory)) {
                // Documents whose permissions forbid content extraction are refused before any
                // text is read.
                if (!document.getCurrentAccessPermission().canExtractContent()) {
                    throw new IOException("Dokument PDF ma wyłączone kopiowanie tekstu.");
                }
                if (document.getNumberOfPages() > 1000) {
                    throw new IOException("PDF przekracza limit 1000 stron.");
                }
                PDFTextStripper stripper = new PDFTextStripper();
                // Text comes out in page-position order rather than content-stream order.
                stripper.setSortByPosition(true);
                StringBuilder text = new StringBuilder();
                // Writer routes its other write methods through this three-argument write, so one
                // check covers all output.
                Writer writer = new Writer() {
                    @Override
                    public void write(char[] chunk, int offset, int count)
                            throws IOException {
                        // Rejects any chunk that would take the total past 1,000,000 chars; an
                        // interrupted thread aborts the same way.
                        if (count > 1_000_000 - text.length()
                                || Thread.currentThread().isInterrupted()) {
                            throw new IOException("Przekroczono limit tekstu PDF.");
                        }
                        text.append(chunk, offset, count);
                    }

                    @Override
                    public void flush() {
                    }

                    @Override
                    public void close() {
                    }
                };
                stripper.writeText(document, writer);
                // Whitespace-only output is treated as a scan with no text layer.
                if (text.toString().trim().isEmpty()) {
                    throw new IOException("PDF nie zawiera warstwy tekstowej. Skan wymaga OCR.");
                }
                return text.toString().getBytes(StandardCharsets.UTF_8);
            }
        } finally {
            source.delete();
        }
    }
}
