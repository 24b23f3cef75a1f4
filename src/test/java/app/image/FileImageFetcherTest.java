package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileImageFetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsAFileUrlWithItsLength() throws Exception {
        // The space in the name makes the test cover a path written into the file URI as it
        // stands, without URL encoding.
        File file = tmp.newFile("page 1.png");
        byte[] data = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), data);
        FileImageFetcher fetcher = new FileImageFetcher(RuntimeEnvironment.getApplication());
        try (InputStream in = fetcher.getStream(Scheme.FILE.wrap(file.getPath()), null)) {
            // available() must report the whole length of 5 before anything is read.
            assertEquals(5, in.available());
            byte[] read = new byte[5];
            assertEquals(5, in.read(read));
            // The fifth byte read is the fifth byte written, 5.
            assertEquals(5, read[4]);
        }
    }

    @Test
    public void readsAPlainPathToo() throws Exception {
        File file = tmp.newFile("cover.jpg");
        Files.write(file.toPath(), new byte[] {7, 8});
        FileImageFetcher fetcher = new FileImageFetcher(RuntimeEnvironment.getApplication());
        // A path with no scheme prefix is accepted too.
        try (InputStream in = fetcher.getStream(file.getPath(), null)) {
            assertEquals(7, in.read());
        }
    }

    @Test
    public void aMissingFileGivesNoStream() throws Exception {
        FileImageFetcher fetcher = new FileImageFetcher(RuntimeEnvironment.getApplication());
        // The second argument is the loader's extra object, which these tests pass as null.
        assertNull(fetcher.getStream(Scheme.FILE.wrap(new File(tmp.getRoot(), "gone.jpg").getPath()), null));
    }
}
