/*
 * Checks that loadResource reads a four-byte little-endian length and returns exactly that many
 * following bytes. It tries several bundled resources, then a written file whose body runs three
 * bytes past its prefix, and finally expects null for a missing resource.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ResourceLengthPrefixTest
{
    static byte[] load(String path) throws Exception
    {
        return (byte[]) MenuHarness.call("loadResource", path);
    }

    @Test
    public void readsExactlyTheLittleEndianPrefixedLength() throws Exception
    {
        for (String path : new String[] { "/fs", "/sin", "/a.bin", "/texts0.bin", "/m", "/i5" })
        {
            byte[] file = Files.readAllBytes(new File(getClass().getResource(path).toURI()).toPath());
            // Masking each byte with 255 keeps bytes above 127 from sign-extending into the higher
            // bits.
            int length = (file[0] & 255) | (file[1] & 255) << 8 | (file[2] & 255) << 16 | (file[3] & 255) << 24;
            assertArrayEquals(path, Arrays.copyOfRange(file, 4, 4 + length), load(path));
        }

        // 70000 = 0x011170, prefixed 70 11 01 00, followed by three bytes more than it says.
        byte[] file = new byte[4 + 70003];
        // Byte 3 stays 0 from the array's initialisation, which completes the prefix.
        file[0] = 0x70;
        file[1] = 0x11;
        file[2] = 0x01;
        for (int i = 4; i < file.length; i++)
        {
            // A varying fill makes a shifted or truncated copy fail the comparison.
            file[i] = (byte) (i * 31);
        }
        // Writing into the test classes' code-source directory makes the file loadable as the
        // classpath resource "/prefix-test.bin".
        File resource = new File(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()),
                "prefix-test.bin");
        Files.write(resource.toPath(), file);
        try
        {
            assertArrayEquals(Arrays.copyOfRange(file, 4, 70004), load("/prefix-test.bin"));
        }
        finally
        {
            // Deleting it in finally removes the file even when the comparison fails.
            resource.delete();
        }
        assertNull("a missing resource gives null", load("/no-such-resource"));
    }
}
