/*
 * Rewrites an aapt-built resource archive in place, then the generated R.java sources, so that ids
 * of resource types 0x01 and 0x04 trade places everywhere. main copies each zip entry into a .tmp
 * archive, passing resources.arsc through table and binary XML through xml; these walk the chunks
 * and call swapId on every id they meet. After the archive, the R.java text is edited the same
 * way. Archive and sources must be swapped in the same run, because a second run undoes the first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step run after aapt 1: swaps the app's resource type ids 0x01 (attr) and 0x04 (anim), so
 * that the anim ids pinned at 0x7f04.... in public.xml get the fixed numbers 0x7f01.... the code
 * holds. It rewrites resources.arsc (type chunks, type names, references), every compiled XML in
 * the package (attribute ids and references) and the generated R.java files.
 * Usage: java SwapTypeIds.java target/resources.ap_ target/generated-sources/r
 */
public class SwapTypeIds {
    /**
     * The two type bytes being traded; swapId, pkg and the chunk id byte all use this pair.
     */
    static final int ATTR = 0x01, ANIM = 0x04;

    public static void main(String[] args) throws IOException {
        Path apk = Paths.get(args[0]);
        // Entries are written here and moved over the original only after the zip streams are
        // closed at the end of the try block.
        Path tmp = Paths.get(args[0] + ".tmp");
        try (ZipFile zip = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                byte[] data;
                try (InputStream in = zip.getInputStream(entry)) {
                    data = in.readAllBytes();
                }
                // Android's binary resource formats are little-endian, and the buffer wraps data
                // itself, so every edit lands in the bytes written below.
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) {
                    table(buf);
                } else if (entry.getName().endsWith(".xml") && data.length > 8 && buf.getShort(0) == 0x0003) {
                    xml(buf);
                }
                // A fresh entry keeps only the name and method, so no size or CRC from the source
                // entry is carried over to the edited bytes.
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                // ZipOutputStream needs size, compressed size and CRC before putNextEntry for
                // STORED entries; deflated entries get them while being written.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        List<Path> sources = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(Paths.get(args[1]))) {
            walk.filter(p -> p.toString().endsWith("R.java")).forEach(sources::add);
        }
        for (Path source : sources) {
            String text = Files.readString(source);
            // A three-step swap through a placeholder: 0x7f010005 becomes 0x7fXX0005 and then
            // 0x7f040005, while 0x7f040002 becomes 0x7f010002; two direct replaces would merge
            // both types into one.
            text = text.replace("0x7f01", "0x7fXX").replace("0x7f04", "0x7f01").replace("0x7fXX", "0x7f04");
            Files.writeString(source, text);
        }
    }

    /**
     * Only package 0x7f ids of the two types change; 0x7f040003 gives (0x7f000003) | (0x01 << 16)
     * = 0x7f010003, and framework ids pass through unchanged.
     */
    static int swapId(int id) {
        int type = (id >>> 16) & 0xff;
        if ((id >>> 24) == 0x7f && (type == ATTR || type == ANIM)) {
            return (id & 0xff00ffff) | ((type == ATTR ? ANIM : ATTR) << 16);
        }
        return id;
    }

    /** A Res_value at offset: size(2) res0(1) dataType(1) data(4). */
    static void value(ByteBuffer buf, int offset) {
        int type = buf.get(offset + 3) & 0xff;
        // Only these data types hold a resource id in their data word (references and attribute
        // references); strings, numbers and colours are left alone.
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) {
            buf.putInt(offset + 4, swapId(buf.getInt(offset + 4)));
        }
    }

    static void table(ByteBuffer buf) {
        // Children of the table start right after its header, whose size is the short at offset 2;
        // size then steps from chunk to chunk.
        int pos = buf.getShort(2) & 0xffff;
        while (pos < buf.limit()) {
            int type = buf.getShort(pos) & 0xffff;
            int size = buf.getInt(pos + 4);
            if (type == 0x0200 && buf.getInt(pos + 8) == 0x7f) {
                pkg(buf, pos);
            }
            pos += size;
        }
    }

    static void pkg(ByteBuffer buf, int start) {
        // The typeStrings offset follows the chunk header (8), package id (4) and the 256-byte
        // name, and it is relative to the package start.
        int typeStrings = start + buf.getInt(start + 8 + 4 + 256);
        // swap the names of types ATTR and ANIM in the type string pool's offsets
        int offsets = typeStrings + (buf.getShort(typeStrings + 2) & 0xffff);
        // Type id n names string n - 1, so index 0 is type 0x01 and index 3 is type 0x04.
        int first = buf.getInt(offsets + 4 * (ATTR - 1));
        buf.putInt(offsets + 4 * (ATTR - 1), buf.getInt(offsets + 4 * (ANIM - 1)));
        buf.putInt(offsets + 4 * (ANIM - 1), first);
        int end = start + buf.getInt(start + 4);
        int pos = start + (buf.getShort(start + 2) & 0xffff);
        while (pos < end) {
            int type = buf.getShort(pos) & 0xffff;
            int size = buf.getInt(pos + 4);
            if (type == 0x0201 || type == 0x0202) {
                // Type spec and type chunks both keep the type id in the byte at offset 8.
                int id = buf.get(pos + 8) & 0xff;
                if (id == ATTR || id == ANIM) {
                    buf.put(pos + 8, (byte) (id == ATTR ? ANIM : ATTR));
                }
            }
            // Only type chunks carry entries; type spec chunks hold per-entry flags only.
            if (type == 0x0201) {
                entries(buf, pos);
            }
            pos += size;
        }
    }

    static void entries(ByteBuffer buf, int chunk) {
        // entryCount at 12 and entriesStart at 16 of the type chunk header; the offsets array
        // follows the header.
        int count = buf.getInt(chunk + 12);
        int entriesStart = chunk + buf.getInt(chunk + 16);
        int offsets = chunk + (buf.getShort(chunk + 2) & 0xffff);
        for (int i = 0; i < count; i++) {
            int offset = buf.getInt(offsets + 4 * i);
            // -1 marks an index with no entry in this configuration.
            if (offset == -1) {
                continue;
            }
            int entry = entriesStart + offset;
            int entrySize = buf.getShort(entry) & 0xffff;
            int flags = buf.getShort(entry + 2) & 0xffff;
            // Map entry: parent id at +8, map count at +12, then 12-byte items of a name id
            // followed by a Res_value.
            if ((flags & 0x0001) != 0) {
                buf.putInt(entry + 8, swapId(buf.getInt(entry + 8)));
                int maps = buf.getInt(entry + 12);
                int map = entry + entrySize;
                for (int m = 0; m < maps; m++, map += 12) {
                    buf.putInt(map, swapId(buf.getInt(map)));
                    value(buf, map + 4);
                }
            } else {
                // Simple entry: a single Res_value directly after the entry header.
                value(buf, entry + entrySize);
            }
        }
    }

    static void xml(ByteBuffer buf) {
        int pos = buf.getShort(2) & 0xffff;
        while (pos < buf.limit()) {
            int type = buf.getShort(pos) & 0xffff;
            int headerSize = buf.getShort(pos + 2) & 0xffff;
            int size = buf.getInt(pos + 4);
            // Resource map: a flat array of attribute ids, each swapped in place.
            if (type == 0x0180) {
                for (int p = pos + headerSize; p < pos + size; p += 4) {
                    buf.putInt(p, swapId(buf.getInt(p)));
                }
            } else if (type == 0x0102) {
                int ext = pos + headerSize;
                // Start element: the attribute start, size and count sit at 8, 10 and 12 of the
                // extension that follows the header.
                int attrStart = buf.getShort(ext + 8) & 0xffff;
                int attrSize = buf.getShort(ext + 10) & 0xffff;
                int attrCount = buf.getShort(ext + 12) & 0xffff;
                for (int a = 0; a < attrCount; a++) {
                    // Each attribute is namespace, name and raw value (4 bytes each), so its typed
                    // value begins at +12.
                    value(buf, ext + attrStart + a * attrSize + 12);
                }
            }
            pos += size;
        }
    }
}
