/*
 * Build step run after aapt: moves each packaged resource type one id down and attr last, so that
 * the packaged ids equal R.java's. Debian's aapt always gives attr type id 1, so public.xml pins the
 * project's types one id higher. It rewrites, inside the .ap_, the type ids of resources.arsc's
 * typeSpec and type chunks, the order of its type-name string offsets, and the 0x7f references of
 * the binary AndroidManifest.xml. The table's own values hold no 0x7f reference (ScanTheme's
 * parent is a framework style). Usage: java build/RenumberTypes.java target/app.ap_
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class RenumberTypes {
    private static int types;

    private static byte move(byte id) {
        return (byte) (id == 1 ? types : id - 1);
    }

    public static void main(String[] args) throws Exception {
        List<ZipEntry> entries = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        try (ZipFile zip = new ZipFile(args[0])) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                try (InputStream input = zip.getInputStream(entry)) {
                    entries.add(entry);
                    names.add(entry.getName());
                    contents.add(input.readAllBytes());
                }
            }
        }
        byte[] table = contents.get(names.indexOf("resources.arsc"));
        ByteBuffer buffer = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
        // The table header is followed by the global string pool, then the one package.
        int pkg = buffer.getShort(2) + buffer.getInt(buffer.getShort(2) + 4);
        int typeStrings = pkg + buffer.getInt(pkg + 268);
        types = buffer.getInt(typeStrings + 8);
        int offsets = typeStrings + buffer.getShort(typeStrings + 2);
        int attr = buffer.getInt(offsets);
        for (int type = 1; type < types; type++) {
            buffer.putInt(offsets + 4 * (type - 1), buffer.getInt(offsets + 4 * type));
        }
        buffer.putInt(offsets + 4 * (types - 1), attr);
        for (int at = pkg + buffer.getShort(pkg + 2); at < pkg + buffer.getInt(pkg + 4); at += buffer.getInt(at + 4)) {
            if (buffer.getShort(at) == 0x0201 || buffer.getShort(at) == 0x0202) {
                table[at + 8] = move(table[at + 8]);
            }
        }
        byte[] manifest = contents.get(names.indexOf("AndroidManifest.xml"));
        buffer = ByteBuffer.wrap(manifest).order(ByteOrder.LITTLE_ENDIAN);
        // A typed reference value: size 8, res0 0, TYPE_REFERENCE, then 0x7fTTEEEE.
        for (int at = 0; at + 8 <= manifest.length; at++) {
            if (buffer.getInt(at) == 0x01000008 && manifest[at + 7] == 0x7f) {
                manifest[at + 6] = move(manifest[at + 6]);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(packed)) {
            for (int index = 0; index < entries.size(); index++) {
                byte[] data = contents.get(index);
                ZipEntry entry = new ZipEntry(names.get(index));
                entry.setMethod(entries.get(index).getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setCrc(crc.getValue());
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                }
                output.putNextEntry(entry);
                output.write(data);
                output.closeEntry();
            }
        }
        try (OutputStream output = Files.newOutputStream(Paths.get(args[0]))) {
            packed.writeTo(output);
        }
    }
}
