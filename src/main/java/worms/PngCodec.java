package worms;

/**
 * PNG helpers that rotate the uncompressed pixel data of a PNG image
 */
public final class PngCodec
{
    /** Private constructor to prevent instantiation **/
    private PngCodec() {
    }

    /**
     * Rotate the pixel data of a square PNG image in place
     * This function performs the following:
     * - rotate the pixels of the stored IDAT block
     * - recalculate the IDAT adler code
     * - recalculate the IDAT CRC
     * @param pngdata the png data
     **/
    public final static void rewritePng(byte[] pngdata) {
        // Assumes one byte per pixel, rows of width+1 bytes led by a filter byte, and one stored
        // (uncompressed) deflate block in the first IDAT.
        int ofs;
        int width, height;
        // read the IHDR block
        {
            // 'IHDR'
            ofs = findChunk(pngdata, 1229472850, 8);
            // skip past the header
            ofs += 8;
            // read the width
            width = ((pngdata[ofs] & 255) << 24) + ((pngdata[ofs + 1] & 255) << 16) + ((pngdata[ofs + 2] & 255) << 8) + ((pngdata[ofs + 3] & 255));
            // read the height
            height = ((pngdata[ofs + 4] & 255) << 24) + ((pngdata[ofs + 5] & 255) << 16) + ((pngdata[ofs + 6] & 255) << 8) + ((pngdata[ofs + 7] & 255));
        }
        int a, b, c, d;
        {
            // pointers to the four pixels that are rotated together
            int ofs0, ofs1, ofs2, ofs3;
            // get a pointer to the IDAT chunk ('IDAT')
            ofs = findChunk(pngdata, 1229209940, 8);
            // skip past the chunk length and the 'IDAT' header
            ofs += 4;
            ofs += 4;
            // skip past the zlib header and the stored block header
            ofs += 7;
            // set pointers (+ 1 for the filter byte of the first row)
            ofs0 = ofs + 1;
            // Outer ring corners: ofs0 top-left, ofs1 bottom-left, ofs2 bottom-right, ofs3
            // top-right; each row spans width+1 bytes.
            ofs1 = ofs0 + (height - 1) * (width + 1);
            ofs2 = ofs1 + (width - 1);
            ofs3 = ofs0 + (width - 1);
            // rotate each ring
            int n = height >> 1;
            // Rings are processed from the outside in, height/2 of them; the centre pixel of an
            // odd size stays put.
            for (a = 0; a < n; a++) {
                b = height - a;
                // rotate the pixels of the ring
                for (c = a; ++c < b;) {
                    // Top-left goes to bottom-left, bottom-left to bottom-right and so on: a 90
                    // degree counter-clockwise turn, one pixel per side per step.
                    d = pngdata[ofs3];
                    pngdata[ofs3] = pngdata[ofs2];
                    pngdata[ofs2] = pngdata[ofs1];
                    pngdata[ofs1] = pngdata[ofs0];
                    pngdata[ofs0] = (byte)d;
                    ofs0++;
                    ofs1 -= width + 1;
                    ofs2--;
                    ofs3 += width + 1;
                }
                // move to the next ring
                d = (a << 1);
                // After a ring ofs0 has moved side-1 right; adding 3+2a lands one row down and one
                // column in. Width 4, ring 0: 3 + 3 = 6 = width+2.
                int skip = width - 3 - d;
                ofs0 += 3 + d;
                ofs3 = ofs0 + skip;
                ofs2 -= 3 + d;
                ofs1 = ofs2 - skip;
            }
        }
        // get the IDAT chunk length
        int chunkLen = findChunkLength(pngdata, 1229209940, 8);
        // sub len: zlib header and stored block header
        chunkLen -= 7;
        // sub len: adler code
        chunkLen -= 4;
        // recalculate the adler code
        writeAdler(pngdata, ofs, chunkLen);
        // The Adler code is written first because the CRC covers it; moving back 11 reaches the
        // 'IDAT' type field where the CRC starts.
        ofs -= 7;
        ofs -= 4;
        // recalculate the IDAT chunk CRC
        writeCrc(pngdata, ofs, 11 + chunkLen + 4);
    }

    /**
     * Build a copy of a png image rotated by 90 degrees, swapping its width and height
     * @param oldpngdata the png data
     * @return the new png data
     **/
    public final static byte[] buildPng(byte[] oldpngdata) {
        int ofs;
        int ofs0, ofs1;
        int ihdrLength, width1, height1;
        // read the IHDR block
        {
            // 'IHDR'
            ofs = ofs0 = findChunk(oldpngdata, 1229472850, 8);
            // the IHDR chunk length
            ihdrLength = findChunkLength(oldpngdata, 1229472850, 8);
            // skip past the header
            ofs += 8;
            // read the width
            width1 = ((oldpngdata[ofs] & 255) << 24) + ((oldpngdata[ofs + 1] & 255) << 16) + ((oldpngdata[ofs + 2] & 255) << 8) + ((oldpngdata[ofs + 3] & 255));
            // read the height
            height1 = ((oldpngdata[ofs + 4] & 255) << 24) + ((oldpngdata[ofs + 5] & 255) << 16) + ((oldpngdata[ofs + 6] & 255) << 8) + ((oldpngdata[ofs + 7] & 255));
        }
        // A square image keeps its size, so a copy is rotated in place.
        if (width1 == height1) {
            byte[] pngdata = new byte[oldpngdata.length];
            System.arraycopy(oldpngdata, 0, pngdata, 0, pngdata.length);
            rewritePng(pngdata);
            return pngdata;
        }
        // Rotated data is (height1+1)*width1 bytes against (width1+1)*height1, which is
        // width1-height1 more; a 4x2 image grows by 2.
        byte[] pngdata = new byte[oldpngdata.length + (width1 - height1)];
        // find the IDAT start ('IDAT') and copy everything before it
        ofs = ofs1 = findChunk(oldpngdata, 1229209940, 8);
        // Everything before IDAT keeps its length, so the pixel data starts at the same offset in
        // both arrays.
        System.arraycopy(oldpngdata, 0, pngdata, 0, ofs);
        // write the swapped IHDR width and height
        int n;
        // skip past the chunk length and the 'IHDR' header
        ofs0 += 8;
        pngdata[ofs0] = (byte)(height1 >> 24);
        pngdata[ofs0 + 1] = (byte)(height1 >> 16);
        pngdata[ofs0 + 2] = (byte)(height1 >> 8);
        pngdata[ofs0 + 3] = (byte)height1;
        pngdata[ofs0 + 4] = (byte)(width1 >> 24);
        pngdata[ofs0 + 5] = (byte)(width1 >> 16);
        pngdata[ofs0 + 6] = (byte)(width1 >> 8);
        pngdata[ofs0 + 7] = (byte)width1;
        // calculate IHDR CRC
        ofs0 -= 4;
        // The CRC covers the type field and the data.
        writeCrc(pngdata, ofs0, ihdrLength + 4);
        // recalculate the IDAT chunk length
        n = findChunkLength(oldpngdata, 1229209940, 8);
        n += width1 - height1;
        pngdata[ofs] = (byte)(n >> 24);
        pngdata[ofs + 1] = (byte)(n >> 16);
        pngdata[ofs + 2] = (byte)(n >> 8);
        pngdata[ofs + 3] = (byte)n;
        ofs += 4;
        // write 'IDAT' header
        pngdata[ofs] = (byte)'I';
        pngdata[ofs + 1] = (byte)'D';
        pngdata[ofs + 2] = (byte)'A';
        pngdata[ofs + 3] = (byte)'T';
        ofs += 4;
        // IDAT is zlib compressed
        n -= 7;
        // an adler code follows the block
        n -= 4;
        // zlib header, then one final stored block: LEN little-endian and NLEN its ones'
        // complement. LEN has 16 bits, so the data must stay under 65536 bytes.
        pngdata[ofs] = 0x78;
        pngdata[ofs + 1] = (byte)0xda;
        // is last block flag
        pngdata[ofs + 2] = (byte)1;
        pngdata[ofs + 3] = (byte)n;
        pngdata[ofs + 4] = (byte)(n >> 8);
        pngdata[ofs + 5] = (byte)(0xffff - n);
        pngdata[ofs + 6] = (byte)((0xffff - n) >> 8);
        ofs += 7;
        // skip the filter byte of the first row
        ofs++;
        // copy the columns of the old image as rows
        int src = ofs + width1 - 1;
        for (int a = width1; --a >= 0;) {
            // add one row
            for (int c = height1; --c >= 0;) {
                pngdata[ofs] = oldpngdata[src];
                ofs++;
                src += width1 + 1;
            }
            // the filter byte of the next row
            pngdata[ofs] = 0;
            ofs++;
            // Back up to the old first row, one column to the left.
            src -= height1 * (width1 + 1) + 1;
        }
        ofs0 = ofs1;
        // recalculate the adler code
        ofs0 += 4;
        ofs0 += 4;
        ofs0 += 7;
        writeAdler(pngdata, ofs0, n);
        ofs0 -= 7;
        ofs0 -= 4;
        // recalculate the IDAT chunk CRC
        writeCrc(pngdata, ofs0, 11 + n + 4);
        // copy the rest of the old pngdata
        System.arraycopy(oldpngdata, ofs1 + 4 + 4 + 7 + (width1 + 1) * height1 + 4 + 4, pngdata, ofs0 + (15 + n + 4), oldpngdata.length - (ofs1 + 4 + 4 + 7 + (width1 + 1) * height1 + 4 + 4));
        return pngdata;
    }

    /**
     * Find a PNG chunk offset
     * @param pngdata input PNG data
     * @param header the wanted header
     * @param start start searching at this offset
     * @return the chunk offset or -1 if not found
     **/
    public final static int findChunk(byte[] pngdata, int header, int start) {
        // Callers start at 8, past the PNG signature; the type is the 4 ASCII letters read as a
        // big-endian int. Returns -1 once the walk passes the end.
        int ofs;
        boolean found = false;
        int chunkheader;
        int n = 0;
        ofs = start;
        // loop through the chunks
        do {
            // retrieve the chunk length
            n = ((pngdata[ofs] & 255) << 24) + ((pngdata[ofs + 1] & 255) << 16) + ((pngdata[ofs + 2] & 255) << 8) + ((pngdata[ofs + 3] & 255));
            // retrieve the header
            chunkheader = ((pngdata[ofs + 4] & 255) << 24) + ((pngdata[ofs + 5] & 255) << 16) + ((pngdata[ofs + 6] & 255) << 8) + ((pngdata[ofs + 7] & 255));
            // stop at the wanted chunk
            if (chunkheader == header) {
                found = true;
            }
            else {
                // find the next chunk header
                ofs += 8;
                // skip past the chunkdata
                ofs += n;
                // skip past the CRC
                ofs += 4;
            }
        }
        while (!found && ofs < pngdata.length);
        // -1 if the chunk was not found
        return ofs >= pngdata.length ? -1 : ofs;
    }

    /**
     * Get the length of a PNG chunk
     * @param pngdata input PNG data
     * @param header the wanted header
     * @param start start searching at this offset
     * @return the chunk length or -1 if not found
     **/
    public final static int findChunkLength(byte[] pngdata, int header, int start) {
        // The same walk as findChunk, returning the length field instead of the offset.
        int ofs;
        boolean found = false;
        int chunkheader;
        int chunklength = 0;
        ofs = start;
        // loop through the chunks
        do {
            // retrieve the chunk length
            chunklength = ((pngdata[ofs] & 255) << 24) + ((pngdata[ofs + 1] & 255) << 16) + ((pngdata[ofs + 2] & 255) << 8) + ((pngdata[ofs + 3] & 255));
            // retrieve the header
            chunkheader = ((pngdata[ofs + 4] & 255) << 24) + ((pngdata[ofs + 5] & 255) << 16) + ((pngdata[ofs + 6] & 255) << 8) + ((pngdata[ofs + 7] & 255));
            // stop at the wanted chunk
            if (chunkheader == header) {
                found = true;
            }
            else {
                // find the next chunk header
                ofs += 8;
                // skip past the chunkdata
                ofs += chunklength;
                // skip past the CRC
                ofs += 4;
            }
        }
        while (!found && ofs < pngdata.length);
        // -1 if the chunk was not found
        return ofs >= pngdata.length ? -1 : chunklength;
    }

    private final static int[] crcTable = new int[256];
    private static boolean crcTableComputed = false;

    /** initialises the crc32 table **/
    private static void initCrcTable() {
        // populate the crc32 table
        for (int n = 256; --n >= 0;) {
            // Reflected CRC-32 with polynomial 0xedb88320, as PNG uses; the table is built once,
            // on first use.
            long c = n;
            for (int k = 0; k < 8; k++)
                c = ((c & 1) != 0) ? (0xedb88320L ^ (c >> 1)) : (c >> 1);
            crcTable[n] = (int)c;
        }
        // mark the table as being computed
        crcTableComputed = true;
    }

    /**
     * Calculate a CRC and store it after the data
     * @param buf the data
     * @param ofs buffer offset
     * @param len buffer length
     **/
    public final static void writeCrc(byte[] buf, int ofs, int len) {
        long crc = 0xffffffffL;
        int k;
        // initialise the crc32 table
        if (!crcTableComputed)
            initCrcTable();
        // create the crc32 sum
        for (int n = 0; n < len; n++) {
            crc = crcTable[(int)((crc ^ (buf[ofs + n] & 0xff)) & 0xff)] ^ (crc >> 8);
            // Table entries with the top bit set sign-extend into the long, so the sum is masked
            // back to 32 bits.
            crc &= 0xffffffffL;
        }
        // store the crc32 sum
        crc ^= 0xffffffffL;
        k = ofs + len;
        // Stored big-endian right after the covered bytes, as PNG chunks require.
        buf[k] = (byte)(crc >> 24);
        buf[k + 1] = (byte)(crc >> 16);
        buf[k + 2] = (byte)(crc >> 8);
        buf[k + 3] = (byte)crc;
    }

    /**
     * Calculate an adler code and store it after the data
     * @param data the data
     * @param ofs the offset
     * @param len the length
     **/
    public final static void writeAdler(byte[] data, int ofs, int len) {
        // Adler-32: 65521 is the largest prime below 65536, and reducing every step keeps s1 and
        // s2 small. The result packs s2 high and s1 low, big-endian.
        final int m = 65521;
        int s1 = 1, s2 = 0;
        for (int n = 0; n < len; n++) {
            s1 = (s1 + (data[ofs + n] & 0xff)) % m;
            s2 = (s2 + s1) % m;
        }
        s2 = (s2 << 16) + s1;
        int k = ofs + len;
        data[k] = (byte)(s2 >> 24);
        data[k + 1] = (byte)(s2 >> 16);
        data[k + 2] = (byte)(s2 >> 8);
        data[k + 3] = (byte)s2;
    }
}
