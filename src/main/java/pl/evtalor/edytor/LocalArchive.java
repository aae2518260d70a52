/*
 * Streams the entries of a ZIP, 7z or RAR archive from a content URI to caller-supplied outputs
 * through libarchive, and adds entries to an archive being written. visit first copies the source
 * into a cache file with stage, opens that copy, and for each header asks the Visitor for an
 * output stream before copying the entry's data into it. Limits on entry count, total expanded
 * bytes and thread interruption abort the read with an IOException. The temp file and the native
 * archive handle are released whether the read succeeds or fails.
 */
package pl.evtalor.edytor;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import me.zhanghai.android.libarchive.Archive;
import me.zhanghai.android.libarchive.ArchiveEntry;

final class LocalArchive {
    /**
     * 512 MiB (536,870,912 bytes), used both as the staged-input limit and as the cap on bytes
     * written out across all entries of one archive.
     */
    static final long MAX_BYTES = 512L << 20;

    interface Visitor {
        /**
         * Returns the stream for one entry, or null to skip its data; visit closes a returned
         * stream after the entry.
         */
        OutputStream open(String path, boolean directory, long size) throws Exception;
    }

    static boolean supports(String format) {
        // Exact lowercase match; a null format throws.
        return format.equals("zip") || format.equals("7z") || format.equals("rar");
    }

    static File stage(Context context, Uri uri, long limit) throws IOException {
        // Created in the app's cache dir; on success the caller owns the file and must delete it.
        File file = File.createTempFile("input-", ".cache", context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Nie udało się otworzyć pliku.");
            }
            copy(in, out, limit);
            return file;
        } catch (Throwable failure) {
            // Any failure, including the size limit, deletes the partial copy before rethrowing.
            file.delete();
            throw failure;
        }
    }

    static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            // Checked before each write, so at most limit bytes reach out: with limit 100 and two
            // 64-byte reads, the second check sees 128 and throws after 64 bytes were written.
            if (total > limit || Thread.currentThread().isInterrupted()) {
                throw new IOException("Przekroczono limit rozmiaru pliku.");
            }
            out.write(buffer, 0, read);
        }
    }

    static void visit(Context context, Uri uri, boolean safePath, Visitor visitor) throws Exception {
        File source = stage(context, uri, MAX_BYTES);
        try {
            long archive = Archive.readNew();
            try {
                Archive.readSupportFormatZip(archive);
                Archive.readSupportFormat7zip(archive);
                Archive.readSupportFormatRar(archive);
                Archive.readSupportFormatRar5(archive);
                // The staged path is passed as UTF-8 bytes with a 64 KiB read block size.
                Archive.readOpenFileName(archive,
                        source.getAbsolutePath().getBytes(StandardCharsets.UTF_8), 64 * 1024);
                long expanded = 0;
                int entries = 0;
                ByteBuffer buffer = ByteBuffer.allocateDirect(32 * 1024);
                byte[] local = new byte[buffer.capacity()];
                long entry;
                while ((entry = Archive.readNextHeader(archive)) != 0) {
                    // Counted per header, so the 5,001st entry aborts even if earlier ones were
                    // skipped.
                    if (++entries > 5000 || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Za dużo pozycji lub przerwano odczyt archiwum.");
                    }
                    String path = ArchiveEntry.pathnameUtf8(entry);
                    if (path == null) {
                        byte[] encoded = ArchiveEntry.pathname(entry);
                        if (encoded == null) {
                            throw new IOException("Brak nazwy wpisu.");
                        }
                        // Bez nazwy UTF-8 surowe bajty nazwy są dekodowane jako UTF-8.
                        path = new String(encoded, StandardCharsets.UTF_8);
                    }
                    int type = ArchiveEntry.filetype(entry);
                    boolean directory = type == ArchiveEntry.AE_IFDIR;
                    // With safePath, only regular files and directories that carry no hard or
                    // symbolic link are allowed.
                    if (safePath && ((!directory && type != ArchiveEntry.AE_IFREG)
                            || ArchiveEntry.hardlink(entry) != null
                            || ArchiveEntry.symlink(entry) != null)) {
                        throw new IOException("Archiwum zawiera dowiązanie lub plik specjalny.");
                    }
                    long expectedOutput = ArchiveEntry.size(entry);
                    // The declared size must be known and fit in what remains of the 512 MiB
                    // budget; an unknown size, reported as negative, is rejected.
                    if (safePath && !directory
                            && (expectedOutput < 0 || expectedOutput > MAX_BYTES - expanded)) {
                        throw new IOException("Przekroczono limit wypakowania 512 MiB.");
                    }
                    try (OutputStream output = visitor.open(path, directory, expectedOutput)) {
                        // A null output skips the entry without reading its data.
                        if (output == null) {
                            continue;
                        }
                        // The casts to Buffer bind clear and flip to Buffer's own methods, which
                        // exist on every Android version.
                        while (true) {
                            ((Buffer) buffer).clear();
                            Archive.readData(archive, buffer);
                            // readData reports the bytes read through the buffer's position, and
                            // zero marks the end of the entry.
                            int count = buffer.position();
                            if (count == 0) {
                                break;
                            }
                            expanded += count;
                            // Counted on actual output across all entries regardless of safePath,
                            // so an entry whose declared size is wrong still cannot push past the
                            // cap.
                            if (expanded > MAX_BYTES || Thread.currentThread().isInterrupted()) {
                                throw new IOException("Przekroczono limit wypakowania 512 MiB.");
                            }
                            ((Buffer) buffer).flip();
                            buffer.get(local, 0, count);
                            output.write(local, 0, count);
                        }
                    }
                }
            } finally {
                Archive.free(archive);
            }
        } finally {
            source.delete();
        }
    }

    /**
     * Writes one entry to an already opened write archive: a null file makes a 0755 directory of
     * size 0, otherwise a 0644 regular file whose length is declared before its bytes are copied.
     */
    static void add7z(long archive, String path, File file) throws Exception {
        long entry = ArchiveEntry.new2(archive);
        try {
            ArchiveEntry.setPathnameUtf8(entry, path);
            ArchiveEntry.setFiletype(entry, file == null ? ArchiveEntry.AE_IFDIR : ArchiveEntry.AE_IFREG);
            ArchiveEntry.setPerm(entry, file == null ? 0755 : 0644);
            ArchiveEntry.setSize(entry, file == null ? 0L : file.length());
            Archive.writeHeader(archive, entry);
            if (file != null) {
                try (InputStream input = new FileInputStream(file)) {
                    ByteBuffer buffer = ByteBuffer.allocateDirect(32 * 1024);
                    byte[] local = new byte[buffer.capacity()];
                    int read;
                    while ((read = input.read(local)) != -1) {
                        ((Buffer) buffer).clear();
                        // Each chunk is put into the direct buffer and flipped, so writeData sees
                        // exactly the bytes just read.
                        buffer.put(local, 0, read);
                        ((Buffer) buffer).flip();
                        Archive.writeData(archive, buffer);
                    }
                }
            }
            Archive.writeFinishEntry(archive);
        } finally {
            ArchiveEntry.free(entry);
        }
    }
}
