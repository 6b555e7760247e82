/*
 * Stand-in for the GIF encoder of the androidndkgif library, whose native library is not served.
 * It writes a real animated GIF through javax.imageio's GIF writer, in the "simple" layout the
 * library's ENCODING_TYPE_SIMPLE_FAST uses: one fixed 256-colour global palette, and the looping
 * (NETSCAPE2.0) block right after it, so its loop-count byte is at offset 797 as the editor
 * expects. Only the members the editor calls are here.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;


import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST
    }

    private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";
    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";
    private static final int TRANSPARENT_INDEX = 0;
    private static final int CUBE_START = 1;
    private static final int GREY_START = CUBE_START + 216;

    private int width;
    private int height;
    private FileOutputStream fileOutputStream;
    private ByteArrayOutputStream gifBytes;
    private ImageOutputStream imageOutputStream;
    private ImageWriter writer;
    private IndexColorModel palette;
    private boolean isFirstFrame;

    /**
     * Opens the file (FileNotFoundException when it can't be created); frames are written to it by
     * close().
     */
    public void init(int width, int height, String path, EncodingType encodingType) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        fileOutputStream = new FileOutputStream(path);
        gifBytes = new ByteArrayOutputStream();
        imageOutputStream = new MemoryCacheImageOutputStream(gifBytes);
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
        writer = writers.next();
        writer.setOutput(imageOutputStream);
        palette = createPalette();
        isFirstFrame = true;
    }

    /**
     * Adds the bitmap as the next frame, shown for delayMs (GIF keeps hundredths of a second).
     * Pixels less than half opaque become transparent.
     */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) throws IOException {
        int frameWidth = Math.min(width, bitmap.getWidth());
        int frameHeight = Math.min(height, bitmap.getHeight());
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, frameWidth, frameHeight);
        encodeFrame(argb, delayMs);
        return true;
    }

    void encodeFrame(int[] argb, int delayMs) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, palette);
        byte[] indexes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < argb.length; i++) {
            indexes[i] = (byte) toPaletteIndex(argb[i]);
        }
        if (isFirstFrame) {
            writer.prepareWriteSequence(createStreamMetadata());
        }
        writer.writeToSequence(new IIOImage(image, null, createImageMetadata(image, delayMs, isFirstFrame)), null);
        isFirstFrame = false;
    }

    /**
     * Finishes the GIF and writes it to the file given to init.
     */
    public void close() throws IOException {
        try {
            if (!isFirstFrame) {
                writer.endWriteSequence();
            }
            imageOutputStream.close();
            writer.dispose();
            fileOutputStream.write(moveLoopBlockAfterGlobalPalette(gifBytes.toByteArray()));
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Index 0 is transparent, then a 6x6x6 colour cube, then 39 greys.
     */
    private static IndexColorModel createPalette() {
        byte[] r = new byte[256];
        byte[] g = new byte[256];
        byte[] b = new byte[256];
        int index = CUBE_START;
        for (int ri = 0; ri < 6; ri++) {
            for (int gi = 0; gi < 6; gi++) {
                for (int bi = 0; bi < 6; bi++) {
                    r[index] = (byte) (ri * 51);
                    g[index] = (byte) (gi * 51);
                    b[index] = (byte) (bi * 51);
                    index++;
                }
            }
        }
        for (int i = 0; index < 256; i++, index++) {
            int grey = (i + 1) * 255 / 40;
            r[index] = (byte) grey;
            g[index] = (byte) grey;
            b[index] = (byte) grey;
        }
        return new IndexColorModel(8, 256, r, g, b, TRANSPARENT_INDEX);
    }

    /**
     * The nearer of the closest cube colour and the closest grey.
     */
    private int toPaletteIndex(int pixel) {
        if ((pixel >>> 24) < 128) {
            return TRANSPARENT_INDEX;
        }
        int red = (pixel >> 16) & 0xFF;
        int green = (pixel >> 8) & 0xFF;
        int blue = pixel & 0xFF;
        int ri = (red + 25) / 51;
        int gi = (green + 25) / 51;
        int bi = (blue + 25) / 51;
        int cubeIndex = CUBE_START + ri * 36 + gi * 6 + bi;
        int greyStep = Math.max(0, Math.min(38, Math.round((red + green + blue) / 3f * 40 / 255f) - 1));
        int greyIndex = GREY_START + greyStep;
        return distance(red, green, blue, greyIndex) < distance(red, green, blue, cubeIndex) ? greyIndex : cubeIndex;
    }

    private int distance(int red, int green, int blue, int index) {
        int dr = red - palette.getRed(index);
        int dg = green - palette.getGreen(index);
        int db = blue - palette.getBlue(index);
        return dr * dr + dg * dg + db * db;
    }

    private IIOMetadata createStreamMetadata() throws IOException {
        IIOMetadata metadata = writer.getDefaultStreamMetadata(null);
        IIOMetadataNode root = new IIOMetadataNode(STREAM_FORMAT);
        IIOMetadataNode version = new IIOMetadataNode("Version");
        version.setAttribute("value", "89a");
        root.appendChild(version);
        IIOMetadataNode screen = new IIOMetadataNode("LogicalScreenDescriptor");
        screen.setAttribute("logicalScreenWidth", String.valueOf(width));
        screen.setAttribute("logicalScreenHeight", String.valueOf(height));
        screen.setAttribute("colorResolution", "8");
        screen.setAttribute("pixelAspectRatio", "0");
        root.appendChild(screen);
        IIOMetadataNode table = new IIOMetadataNode("GlobalColorTable");
        table.setAttribute("sizeOfGlobalColorTable", "256");
        table.setAttribute("backgroundColorIndex", String.valueOf(TRANSPARENT_INDEX));
        table.setAttribute("sortFlag", "FALSE");
        for (int i = 0; i < 256; i++) {
            IIOMetadataNode entry = new IIOMetadataNode("ColorTableEntry");
            entry.setAttribute("index", String.valueOf(i));
            entry.setAttribute("red", String.valueOf(palette.getRed(i)));
            entry.setAttribute("green", String.valueOf(palette.getGreen(i)));
            entry.setAttribute("blue", String.valueOf(palette.getBlue(i)));
            table.appendChild(entry);
        }
        root.appendChild(table);
        metadata.mergeTree(STREAM_FORMAT, root);
        return metadata;
    }

    private IIOMetadata createImageMetadata(BufferedImage image, int delayMs, boolean withLoopBlock) throws IOException {
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        IIOMetadataNode root = new IIOMetadataNode(IMAGE_FORMAT);
        IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
        // Each frame replaces the previous one, so transparent areas don't show older frames.
        control.setAttribute("disposalMethod", "restoreToBackgroundColor");
        control.setAttribute("userInputFlag", "FALSE");
        control.setAttribute("transparentColorFlag", "TRUE");
        control.setAttribute("delayTime", String.valueOf(Math.max(0, delayMs / 10)));
        control.setAttribute("transparentColorIndex", String.valueOf(TRANSPARENT_INDEX));
        root.appendChild(control);
        if (withLoopBlock) {
            IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
            IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
            loop.setAttribute("applicationID", "NETSCAPE");
            loop.setAttribute("authenticationCode", "2.0");
            // Sub-block 1 with a loop count of 0: repeat forever.
            loop.setUserObject(new byte[]{1, 0, 0});
            extensions.appendChild(loop);
            root.appendChild(extensions);
        }
        metadata.mergeTree(IMAGE_FORMAT, root);
        return metadata;
    }

    /**
     * javax.imageio writes the first frame's control block before the looping block; this moves
     * the looping block to just after the global palette, where GIF readers accept it as well.
     */
    static byte[] moveLoopBlockAfterGlobalPalette(byte[] gif) {
        int flags = gif[10] & 0xFF;
        int start = 13 + ((flags & 0x80) != 0 ? 3 * (1 << ((flags & 0x07) + 1)) : 0);
        int position = start;
        while (position < gif.length && (gif[position] & 0xFF) == 0x21) {
            int blockStart = position;
            boolean isLoopBlock = (gif[position + 1] & 0xFF) == 0xFF
                    && new String(gif, position + 3, 11, Charset.forName("US-ASCII")).equals("NETSCAPE2.0");
            position += 2;
            while ((gif[position] & 0xFF) != 0) {
                position += (gif[position] & 0xFF) + 1;
            }
            position++;
            if (isLoopBlock) {
                if (blockStart == start) {
                    return gif;
                }
                byte[] result = new byte[gif.length];
                int blockLength = position - blockStart;
                System.arraycopy(gif, 0, result, 0, start);
                System.arraycopy(gif, blockStart, result, start, blockLength);
                System.arraycopy(gif, start, result, start + blockLength, blockStart - start);
                System.arraycopy(gif, position, result, position, gif.length - position);
                return result;
            }
        }
        return gif;
    }
}
