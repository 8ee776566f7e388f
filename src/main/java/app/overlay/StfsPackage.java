package app.overlay;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reader for the parts of an Xbox 360 STFS package needed to list its files: header fields, the file table,
 * and the hash tables that chain each block to the next.
 */
public final class StfsPackage {

    /** Number of blocks covered by one hash table at each level. */
    public static final int[] blockSteps = { 0xAA, 0x70E4, 0x4AF768 };

    public final byte[] data;
    public final long baseOffset, titleId;
    public final boolean isDevkit, hasExtraBlocks;
    public final int hashLevels;            // 1 for devkit packages, 2 otherwise
    public final int[] hashTableSizes;      // 0xAB or 0xAC first, depending on isDevkit
    public final long allocatedBlockCount;
    public final String displayName;
    public final ArrayList<ArchiveEntry> entries = new ArrayList<>();

    public StfsPackage(byte[] data) throws IOException {
        this.data = data;

        // Header layout: metadataSize @832, title id @864 (32-bit big-endian), isDevkit/hasExtraBlocks flags @891,
        // file-table block count @892 (16-bit little-endian), first file-table block @894 (24-bit little-endian),
        // allocated block count @917 (32-bit big-endian), display name @1041 (UTF-16 big-endian).
        baseOffset = (readUInt32(832) + 0xFFF) & ~0xFFFL;
        titleId = readUInt32(864);
        isDevkit = (data[891] & 0x01) != 0;
        hasExtraBlocks = (data[891] & 0x02) != 0;
        hashLevels = isDevkit ? 1 : 2;
        // Table sizes in blocks depend on whether packages keep one copy or two copies of each
        // hash table.
        hashTableSizes = isDevkit ? new int[] { 0xAB, 0x718F } : new int[] { 0xAC, 0x723A };

        int fileTableBlockCount = ((data[892] & 0xFF) | ((data[893] & 0xFF) << 8));
        int nextBlock = readUInt24(894);
        allocatedBlockCount = readUInt32(917);

        StringBuilder nameBuilder = new StringBuilder();
        // The display name has at most 64 UTF-16 characters and stops at the first NUL.
        for (int i = 1041; i < 1169; i += 2) {
            char c = (char) (((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF));
            if (c == '\0') break;
            nameBuilder.append(c);
        }
        displayName = nameBuilder.toString().trim();

        // Each file-table block holds 64 entries of 0x40 bytes, and the chain is followed through
        // the hash tables.
        for (int i = 0; i < fileTableBlockCount; i++) {
            long block = blockAddress(nextBlock);
            checkBounds(block, 0x1000);
            for (int j = 0; j < 64; j++) {
                int off = (int) block + (j * 0x40);
                int nameLen = data[off + 0x28] & 0x3F;
                // A name length of 0 marks an unused slot.
                if (nameLen == 0) continue;
                ArchiveEntry entry = new ArchiveEntry();
                // A name is capped at 0x28 bytes, the size of the name field.
                entry.name = new String(data, off, Math.min(nameLen, 0x28), java.nio.charset.StandardCharsets.ISO_8859_1);
                entry.isContiguous = (data[off + 0x28] & 0x40) != 0;
                entry.isFolder = (data[off + 0x28] & 0x80) != 0;
                entry.startBlock = readUInt24(off + 0x2F);
                // The cast to short sign-extends the 16-bit value.
                entry.parentIndex = (short) (((data[off + 0x32] & 0xFF) << 8) | (data[off + 0x33] & 0xFF));
                entry.size = (int) readUInt32(off + 0x34);
                entries.add(entry);
            }
            nextBlock = getNextBlock(nextBlock);
        }
    }

    public static boolean isValidPackage(byte[] data) {
        // A 4 KiB minimum covers every header field that is read without a bounds check.
        if (data.length < 0x1000) return false;
        String magic = new String(data, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
        return magic.equals("CON ") || magic.equals("LIVE") || magic.equals("PIRS");
    }

    public final long blockAddress(long block) {
        long addr = block;
        for (int i = 0; i < 3; i++) {
            // This adds the hash-table blocks placed before block at each level; the loop stops
            // once a level covers the block.
            addr += ((block + blockSteps[i]) / blockSteps[i]) * hashLevels;
            if (block < blockSteps[i]) break;
        }
        // Shifting by 12 converts blocks to bytes.
        return baseOffset + (addr << 12);
    }

    public final void checkBounds(long offset, int length) throws IOException {
        if (offset < 0 || offset + length > data.length)
            throw new IOException("truncated or invalid Xbox 360 package");
    }

    /**
     * Computes the absolute file offset of the hash table for {@code block} at {@code level} (0 = leaf, 1 = middle level, 2 = top level).
     */
    public final long hashTableAddress(long block, int level) {
        long addr;
        if (level == 0) {
            if (block < blockSteps[0]) {
                addr = 0;
            } else {
                addr = (block / blockSteps[0]) * hashTableSizes[0];
                addr += (block / blockSteps[1] + 1) * hashLevels;
                if (block >= blockSteps[1]) addr += hashLevels;
            }
        } else if (level == 1) {
            if (block < blockSteps[1]) {
                addr = hashTableSizes[0];
            } else {
                addr = (block / blockSteps[1]) * hashTableSizes[1];
                addr += hashLevels;
            }
        } else {
            addr = hashTableSizes[1];
        }
        return baseOffset + (addr << 12);
    }

    /**
     * Returns the block that follows {@code block}, read from its level-0 hash entry. For non-devkit packages the
     * upper-level entries decide whether the 4 KiB-shifted copy of the next table down is read.
     */
    public final int getNextBlock(int block) throws IOException {
        // With two copies, the second copy of a table sits 4 KiB after the first.
        long offset = hasExtraBlocks ? 0x1000 : 0;
        if (!isDevkit) {
            if (allocatedBlockCount > blockSteps[0]) {
                if (allocatedBlockCount > blockSteps[1]) {
                    long addr = hashTableAddress(block, 2) + offset + (block / blockSteps[1] % blockSteps[0]) * 0x18;
                    checkBounds(addr, 0x18);
                    // Bit 30 of the entry's status word selects which copy of the lower table is
                    // current.
                    boolean abnormal = (readUInt32((int) (addr + 0x14)) >>> 30 & 1) != 0;
                    offset = abnormal ? 0x1000 : 0;
                }
                long addr = hashTableAddress(block, 1) + offset + (block / blockSteps[0] % blockSteps[0]) * 0x18;
                checkBounds(addr, 0x18);
                boolean abnormal = (readUInt32((int) (addr + 0x14)) >>> 30 & 1) != 0;
                offset = abnormal ? 0x1000 : 0;
            }
        } else {
            offset = 0;
        }
        long addr = hashTableAddress(block, 0) + offset + (block % blockSteps[0]) * 0x18;
        checkBounds(addr, 0x18);
        // The low 24 bits of the next-block word hold the block number.
        return (int) (readUInt32((int) addr + 0x14) & 0xFFFFFF);
    }

    public final int readUInt24(int offset) {
        // Reads a 24-bit value in little-endian order, unlike readUInt32.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16);
    }

    public final long readUInt32(int offset) {
        // Reads a 32-bit value in big-endian order; a long keeps it unsigned.
        return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFFL) << 16)
                | ((data[offset + 2] & 0xFFL) << 8) | (data[offset + 3] & 0xFFL);
    }
}
