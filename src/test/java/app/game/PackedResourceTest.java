/*
 * Writes a small packed file in the layout BinResource reads and checks that its offsets and data
 * come back with the bias taken off. The file holds a bias byte, a biased count, one biased int
 * offset per entry plus an end offset, then every data byte raised by the bias.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** A packed file read by BinResource gives back its entries and offsets, bias removed. */
public class PackedResourceTest {
    @Test
    public void biasedPackGivesBackEntriesAndOffsets() throws Exception {
        Phone.boot();
        byte[][] entries = {{1, 2, 3}, {}, {(byte) 250, 9}};
        int bias = 7;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(bias);
        // The count of offsets is entries + 1 = 4, stored as 4 + 7 = 11.
        out.writeShort(entries.length + 1 + bias);
        int offset = 0;
        for (int i = 0; i <= entries.length; i++) {
            // Offset i is stored as offset + i * bias: the true offsets 0, 3, 3, 5 are written as
            // 0, 10, 17, 26.
            out.writeInt(offset + i * bias);
            offset += i < entries.length ? entries[i].length : 0;
        }
        for (byte[] entry : entries) {
            for (byte b : entry) {
                // (byte) 250 is -6, so -6 + 7 = 1 is written; reading subtracts 7 to give 250
                // back.
                out.writeByte(b + bias);
            }
        }
        File file = new File(System.getProperty("phone.classes", "target/classes"), "testpack");
        file.deleteOnExit();
        FileOutputStream f = new FileOutputStream(file);
        f.write(bytes.toByteArray());
        f.close();

        Object pack = Phone.type("app.bin.BinResource").getConstructor(String.class, int.class, int.class)
                .newInstance("testpack", 3, 0);
        assertEquals(0, Phone.call(pack, "getOffset", 0));
        assertEquals(3, Phone.call(pack, "getOffset", 1));
        assertEquals(3, Phone.call(pack, "getOffset", 2));
        assertEquals(5, Phone.call(pack, "getOffset", 3));
        // An index past the end offset gives -1.
        assertEquals(-1, Phone.call(pack, "getOffset", 4));
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 250, 9}, (byte[]) Phone.call(pack, "getData"));
    }
}
