/*
 * Tests for DocumentConversionTest, run against a live office. The first test starts the program
 * as a separate JVM inside a temporary folder that holds a prepared results tree. It then checks
 * which PDFs were written and what summary was printed. The other tests call the static members
 * directly: performConversion must leave no UNO bridges open, and makePropertyValue must keep the
 * name and value it is given and refuse a null name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.star.beans.PropertyValue;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the headless office listening on port 8199, as .ci/run starts it.
 */
public class DocumentConversionTestTest {

    /**
     * Each test gets a fresh directory, and the child process uses it as its working directory, so
     * relative paths such as results/ resolve there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rerunConvertsUntilAConversionFailsAndEnds() throws Exception {
        File dir = folder.getRoot();
        File source = new File(dir, "source/sourceDocument2.xhtml");
        source.getParentFile().mkdirs();
        // The program opens source/sourceDocument2.xhtml relative to its working directory, so the
        // file is copied in from the project's own source folder.
        Files.copy(new File("source/sourceDocument2.xhtml").toPath(), source.toPath());
        // An earlier run's tree: its copy of the source, and a folder where the third PDF goes.
        new File(dir, "results/00001").mkdirs();
        Files.copy(source.toPath(), new File(dir, "results/00001/sourceDocument2.xhtml").toPath());
        // A directory named resultDocument.pdf means no file can be written at that path, so the
        // third conversion is expected to fail and the run to stop there.
        new File(dir, "results/00003/resultDocument.pdf").mkdirs();

        File output = new File(dir, "output.txt");
        // The child uses the test's own JRE. It takes surefire's class path and falls back to
        // java.class.path outside Maven.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "DocumentConversionTest")
                .directory(dir).redirectErrorStream(true).redirectOutput(output).start();
        boolean ended = process.waitFor(2, TimeUnit.MINUTES);
        // waitFor returns false on timeout. Destroying afterwards kills a hung child and does
        // nothing if the child has already exited.
        process.destroyForcibly();
        String printed = new String(Files.readAllBytes(output.toPath()), "UTF-8");

        assertTrue(printed, ended);
        for (String run : new String[] {"00001", "00002"}) {
            byte[] pdf = Files.readAllBytes(new File(dir, "results/" + run + "/resultDocument.pdf").toPath());
            // Arrays.copyOf pads a file shorter than four bytes with zeros, so a truncated PDF
            // fails the comparison instead of throwing.
            assertArrayEquals(printed, "%PDF".getBytes("US-ASCII"), Arrays.copyOf(pdf, 4));
        }
        assertFalse(new File(dir, "results/00003/resultDocument.pdf").isFile());
        assertFalse(new File(dir, "results/00004").exists());
        // The count of 2 matches the runs 00001 and 00002 checked above.
        assertTrue(printed, printed.contains("DocumentConversionTest terminated with 2 documents converted"));
    }

    @Test
    public void conversionDisposesItsBridges() throws Exception {
        // performConversion reads these static fields, so they are set first. The connection
        // string is the prefix, then the Linux port, then the suffix.
        DocumentConversionTest.programDir = DocumentConversionTest.programDirLinux;
        DocumentConversionTest.sConnectionString = DocumentConversionTest.sConnectionString1
                + DocumentConversionTest.oooPortLinux + DocumentConversionTest.sConnectionString2;
        assertTrue(DocumentConversionTest.performConversion(new File("source/sourceDocument2.xhtml").toURI().toString(),
                new File(folder.getRoot(), "resultDocument.pdf").toURI().toString()));
        // An empty bridge list means every bridge opened by the conversion was disposed before it
        // returned.
        assertEquals(0, UnoRuntime.getBridges().length);
    }

    @Test
    public void makePropertyValueKeepsNameAndValue() {
        PropertyValue property = DocumentConversionTest.makePropertyValue("FilterName", "writer_pdf_Export");
        assertEquals("FilterName", property.Name);
        assertEquals("writer_pdf_Export", property.Value);
        // A null value is kept as null rather than rejected.
        assertNull(DocumentConversionTest.makePropertyValue("Overwrite", null).Value);
    }

    @Test(expected = IllegalArgumentException.class)
    public void makePropertyValueRefusesANullName() {
        DocumentConversionTest.makePropertyValue(null, "value");
    }
}
