/*
 * Tests for ImageUtil on small solid red PNGs made in a temporary folder. The results of process
 * and crop are read at once, so they must be written by the time the call returns. resize and
 * square write from a background thread, so awaitImage polls for their output. The tests check
 * sizes after rotating, resizing, squaring and cropping, and check colour after squaring.
 */
package com.elvabex.extras.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Draws a width by height image filled with red and saves it as a PNG under the given name.
     */
    private File image(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, width, height);
        g.dispose();
        File f = new File(tmp.getRoot(), name);
        ImageIO.write(image, "png", f);
        return f;
    }

    /** Waits, at most ten seconds, for a background thread to write a whole image. */
    private static BufferedImage awaitImage(File f) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                // An absent or empty file has length 0 and is skipped. ImageIO.read returns null
                // for data no reader recognises, or throws while the file is half written, and
                // either way the loop tries again.
                BufferedImage image = f.length() > 0 ? ImageIO.read(f) : null;
                if (image != null) {
                    return image;
                }
            } catch (IOException partlyWritten) {
                // not complete yet
            }
            // 100 tries with 100 ms sleeps make up the ten-second limit.
            Thread.sleep(100);
        }
        throw new AssertionError("no image written to " + f);
    }

    private static void assertSize(int width, int height, BufferedImage image) {
        // Comparing "WxH" strings shows both sizes in a single failure message.
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void dimensionOfImageAndNullForOtherFiles() throws Exception {
        File a = image("a.png", 30, 20);
        assertEquals(new Dimension(30, 20), ImageUtil.getDimension(a));
        File twoFrames = new File(tmp.getRoot(), "two.gif");
        // These arguments add a blue 30x20 image after the source in the two-frame output, and
        // getDimension is still expected to report 30x20.
        ImageUtil.process(a, twoFrames, "-size 30x20 xc:blue");
        assertEquals(new Dimension(30, 20), ImageUtil.getDimension(twoFrames));
        File text = tmp.newFile("a.txt");
        FileUtil.writeTextFile(text.getPath(), "not an image");
        assertNull(ImageUtil.getDimension(text));
    }

    @Test
    public void processRunsConvertCommand() throws Exception {
        File result = new File(tmp.getRoot(), "rotated.png");
        ImageUtil.process(image("a.png", 30, 20), result, "-rotate 90");
        assertSize(20, 30, ImageIO.read(result));
    }

    @Test(timeout = 10000)
    public void processSurvivesMuchErrorOutput() throws Exception {
        File result = new File(tmp.getRoot(), "blurred.png");
        ImageUtil.process(image("a.png", 200, 100), result, "-debug All -blur 0x1");
        assertSize(200, 100, ImageIO.read(result));
    }

    @Test
    public void resizeFitsWidthOfLandscapeAndHeightOfPortrait() throws Exception {
        File landscape = new File(tmp.getRoot(), "landscape.png");
        // Each case keeps the aspect ratio by taking the smaller scale. 200x100 into 50x40 scales
        // by min(0.25, 0.4) to 50x25. 100x200 into 40x50 scales by 0.25 to 25x50. 400x300 into
        // 200x100 scales by min(0.5, 0.333) to 133x100.
        ImageUtil.resize(image("wide.png", 200, 100), landscape, 50, 40, false);
        assertSize(50, 25, awaitImage(landscape));
        File portrait = new File(tmp.getRoot(), "portrait.png");
        byte[] tall = FileUtil.readBinaryFile(image("tall.png", 100, 200));
        ImageUtil.resize(tall, portrait, 40, 50, false);
        assertSize(25, 50, awaitImage(portrait));
        File flat = new File(tmp.getRoot(), "flat.png");
        ImageUtil.resize(image("box.png", 400, 300), flat, 200, 100, false);
        assertSize(133, 100, awaitImage(flat));
    }

    @Test
    public void resizeCopiesSmallImageUnlessEnlarged() throws Exception {
        File small = image("small.png", 20, 10);
        File copied = new File(tmp.getRoot(), "copied.png");
        // The image already fits 50x50 and enlarging is off, so the output must be a byte-for-byte
        // copy that exists when resize returns.
        ImageUtil.resize(small, copied, 50, 50, false);
        assertArrayEquals(FileUtil.readBinaryFile(small), FileUtil.readBinaryFile(copied));
        File enlarged = new File(tmp.getRoot(), "enlarged.png");
        // With enlarging on, 20x10 is scaled by 2.5 to 50x25.
        ImageUtil.resize(small, enlarged, 50, 50, true);
        assertSize(50, 25, awaitImage(enlarged));
    }

    @Test
    public void squareWithAndWithoutHints() throws Exception {
        File original = image("a.png", 200, 100);
        File plain = new File(tmp.getRoot(), "plain.png");
        ImageUtil.square(original, plain, 43);
        BufferedImage square = awaitImage(plain);
        assertSize(43, 43, square);
        // Plain squaring keeps the source's red at pixel 1,1.
        assertEquals(Color.RED.getRGB(), square.getRGB(1, 1));
        File hinted = new File(tmp.getRoot(), "hinted.png");
        ImageUtil.square(original, hinted, 43, "-negate");
        square = awaitImage(hinted);
        assertSize(43, 43, square);
        // -negate inverts each channel, so red 255,0,0 becomes cyan 0,255,255.
        assertEquals(Color.CYAN.getRGB(), square.getRGB(1, 1));
    }

    @Test
    public void cropGivesCroppedSize() throws Exception {
        File result = new File(tmp.getRoot(), "cropped.png");
        ImageUtil.crop(image("a.png", 200, 100), result, 10, 10, 50, 40);
        // The result must be 50x40, the last two arguments, whatever the 10,10 pair is.
        assertSize(50, 40, ImageIO.read(result));
    }
}
