/*
 * Pins the three FileUtil behaviours the file-print screen depends on: naming a file from its URI,
 * the text form of a file size, and telling a file's charset. Charset tests write a text in a
 * chosen encoding under the temporary folder and read back the name that getCharset reports.
 */
package com.zalrobex.cattleprinter.util;

import android.net.Uri;

import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.ui.FilePrintTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The FileUtil rules FilePrintActivity rests on: the file's name, its size text, its charset. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest extends TestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileNameFromContentAndFileUris() throws Exception {
        // The provider takes its folder from this static field, so it must be set before the
        // provider is registered.
        FilePrintTest.Documents.dir = tmp.getRoot();
        Robolectric.setupContentProvider(FilePrintTest.Documents.class, FilePrintTest.Documents.AUTHORITY);
        // A content URI is named through the registered provider.
        assertEquals("report.docx", FileUtil.getFileNameFromUri(app(),
                Uri.parse("content://test.documents/report.docx")));
        // A file URI is named from its last path segment.
        assertEquals("notes.txt", FileUtil.getFileNameFromUri(app(),
                Uri.fromFile(new File(tmp.getRoot(), "notes.txt"))));
        // the screen tells "file_load_failed" for what it cannot name
        assertNull(FileUtil.getFileNameFromUri(app(), Uri.parse("http://127.0.0.14/a.pdf")));
        // A null URI gives null rather than an exception.
        assertNull(FileUtil.getFileNameFromUri(app(), null));
    }

    @Test
    public void fileSizeTextIsTheFormTheScreenParses() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a decimal comma must not reach the text
        try {
            assertEquals("0 B", FileUtil.formatFileSize(0)); // the screen's empty-file test
            assertEquals("1023 B", FileUtil.formatFileSize(1023));
            // 1023 stays in bytes and 1024 is the first value shown in KB, with one decimal.
            assertEquals("1.0 KB", FileUtil.formatFileSize(1024));
            String over40 = FileUtil.formatFileSize(41L * 1024 * 1024);
            assertEquals("41.0 MB", over40);
            // Under the German locale, "41,0" would make parseDouble throw, so this checks that
            // the number uses a decimal point.
            assertTrue(Double.parseDouble(over40.split(" ")[0]) > 40);
            // 3 × 1024³ bytes is in the GB range.
            assertTrue(FileUtil.formatFileSize(3L * 1024 * 1024 * 1024).endsWith(" GB"));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void charsetTellsUtf8FromGbk() throws Exception {
        StringBuilder text = new StringBuilder("a");
        for (int i = 0; i < 4000; i++) { // longer than one read buffer, characters across its edge
            text.append("中文打印");
        }
        assertEquals("UTF-8", charset("u.txt", text.toString(), StandardCharsets.UTF_8));
        // The same long text, encoded as GBK, must not be taken for UTF-8.
        assertEquals("GBK", charset("g.txt", text.toString(), Charset.forName("GBK")));
        // Four GBK bytes are enough to be told apart.
        assertEquals("GBK", charset("s.txt", "打印", Charset.forName("GBK")));
        // Pure ASCII bytes are also valid UTF-8, so the expected answer is UTF-8.
        assertEquals("UTF-8", charset("a.txt", "plain text", StandardCharsets.US_ASCII));
    }

    private String charset(String name, String text, Charset charset) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(charset));
        return new FileUtil().getCharset(file);
    }
}
