/*
 * Stand-in for the image and download hosts of the app's API server, which can't be had (see StandInServer).
 * Not part of the app. /img/... answers a small generated PNG (one solid circle, a colour per URL); /dl/... answers
 * a small file, the same bytes for the same path, honouring a Range request with 206 and Content-Range.
 */
package com.dorrevik.standin;

import com.dorrevik.standin.StandInServer.Req;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class FileHandler {

    private static final int SIDE = 96;

    /** A SIDE x SIDE PNG: a light background and a filled circle, both coloured from the path. */
    void image(Req r) throws IOException {
        int h = r.path.hashCode();
        int red = 40 + (h & 0xFF) % 180, green = 40 + ((h >> 8) & 0xFF) % 180, blue = 40 + ((h >> 16) & 0xFF) % 180;
        byte[] raw = new byte[SIDE * (SIDE * 3 + 1)];
        int i = 0;
        for (int y = 0; y < SIDE; y++) {
            raw[i++] = 0;
            for (int x = 0; x < SIDE; x++) {
                double dx = x - SIDE / 2.0 + 0.5, dy = y - SIDE / 2.0 + 0.5;
                boolean in = dx * dx + dy * dy <= (SIDE * 0.38) * (SIDE * 0.38);
                raw[i++] = (byte) (in ? red : 255 - (255 - red) / 5);
                raw[i++] = (byte) (in ? green : 255 - (255 - green) / 5);
                raw[i++] = (byte) (in ? blue : 255 - (255 - blue) / 5);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = new byte[13];
        header[3] = SIDE;
        header[7] = SIDE;
        header[8] = 8; // bit depth
        header[9] = 2; // truecolour RGB
        chunk(png, "IHDR", header);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(packed);
        z.write(raw);
        z.close();
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        r.send(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** Size in bytes of the file served at a /dl/ path: between 2 and 8 KB, fixed per path. */
    static int fileSize(String path) {
        return 2048 + (path.hashCode() & 0x7FFFFFFF) % 6144;
    }

    void download(Req r) throws IOException {
        int size = fileSize(r.path);
        byte[] file = new byte[size];
        new Random(r.path.hashCode()).nextBytes(file);
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = r.ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            r.send(200, contentType(r.path), file);
            return;
        }
        String spec = range.substring(6).split(",")[0].trim();
        int dash = spec.indexOf('-');
        long start = -1, end = size - 1;
        try {
            if (dash == 0) {
                start = Math.max(0, size - Long.parseLong(spec.substring(1)));
            } else if (dash > 0) {
                start = Long.parseLong(spec.substring(0, dash));
                if (dash < spec.length() - 1) {
                    end = Math.min(size - 1, Long.parseLong(spec.substring(dash + 1)));
                }
            }
        } catch (NumberFormatException e) {
            start = -1;
        }
        if (start < 0 || start >= size || start > end) {
            r.ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
            r.send(416, null, new byte[0]);
            return;
        }
        r.ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        r.send(206, contentType(r.path), Arrays.copyOfRange(file, (int) start, (int) end + 1));
    }

    static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (p.endsWith(".png")) {
            return "image/png";
        } else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (p.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }
}
