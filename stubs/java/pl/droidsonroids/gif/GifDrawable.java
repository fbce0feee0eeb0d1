// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif; the served package decodes
// through an Android-only native library): decodes every frame of a GIF file with the JDK's GIF
// reader, each frame drawn over the ones before as the file's disposal says, and gives them as
// bitmaps with the corner radius cut out.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes every frame eagerly in the constructor and keeps a full-screen ARGB copy of each: pixels
 * with zero alpha are skipped, so earlier frames show through. After each frame is stored, its
 * disposal is applied, which either clears its rectangle or rolls back to the snapshot taken
 * before it was drawn. seekToFrameAndGet cuts the corners from a copy of a stored frame. Unlike
 * the library's GifDrawable, this class is not a Drawable and does no playback.
 */
public class GifDrawable {
    private final List<int[]> frames = new ArrayList<>();
    private final int width;
    private final int height;
    private float cornerRadius;

    public GifDrawable(String filePath) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(new File(filePath))) {
            Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("not an image: " + filePath);
            }
            ImageReader reader = readers.next();
            if (!"gif".equalsIgnoreCase(reader.getFormatName())) {
                throw new IOException("not a GIF: " + filePath);
            }
            reader.setInput(input);
            IIOMetadataNode screen = node((IIOMetadataNode) reader.getStreamMetadata()
                    .getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            int count = reader.getNumImages(true);
            BufferedImage first = reader.read(0);
            width = screen == null ? first.getWidth() : Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
            height = screen == null ? first.getHeight() : Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
            int[] canvas = new int[width * height];
            for (int i = 0; i < count; i++) {
                BufferedImage image = i == 0 ? first : reader.read(i);
                IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode place = node(tree, "ImageDescriptor");
                IIOMetadataNode control = node(tree, "GraphicControlExtension");
                int left = place == null ? 0 : Integer.parseInt(place.getAttribute("imageLeftPosition"));
                int top = place == null ? 0 : Integer.parseInt(place.getAttribute("imageTopPosition"));
                String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
                int[] before = canvas.clone();
                for (int y = 0; y < image.getHeight() && top + y < height; y++) {
                    for (int x = 0; x < image.getWidth() && left + x < width; x++) {
                        int argb = image.getRGB(x, y);
                        if ((argb >>> 24) != 0) {
                            canvas[(top + y) * width + left + x] = argb;
                        }
                    }
                }
                frames.add(canvas.clone());
                if (disposal.equals("restoreToBackgroundColor")) {
                    for (int y = top; y < Math.min(height, top + image.getHeight()); y++) {
                        for (int x = left; x < Math.min(width, left + image.getWidth()); x++) {
                            canvas[y * width + x] = 0;
                        }
                    }
                } else if (disposal.equals("restoreToPrevious")) {
                    canvas = before;
                }
            }
            reader.dispose();
        }
    }

    private static IIOMetadataNode node(IIOMetadataNode tree, String name) {
        return tree.getElementsByTagName(name).getLength() == 0 ? null
                : (IIOMetadataNode) tree.getElementsByTagName(name).item(0);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
    }

    /** Frees the decoded frames; the bitmaps already taken are copies and stay. */
    public void recycle() {
        frames.clear();
    }

    public int getNumberOfFrames() {
        return frames.size();
    }

    /** The frame's pixels with the parts outside the rounded corners transparent. */
    public Bitmap seekToFrameAndGet(int frameIndex) {
        int[] pixels = frames.get(frameIndex).clone();
        float r = Math.min(cornerRadius, Math.min(width, height) / 2f);
        if (r > 0) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    float dx = Math.max(0, Math.max(r - x - 0.5f, x + 0.5f - (width - r)));
                    float dy = Math.max(0, Math.max(r - y - 0.5f, y + 0.5f - (height - r)));
                    if (dx > 0 && dy > 0 && dx * dx + dy * dy > r * r) {
                        pixels[y * width + x] = 0;
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
