/*
 * Drives the ImageMagick convert and identify programs to transform image files: a free-form
 * convert call, aspect-preserving resizing, square thumbnails and cropping. Each operation first
 * checks IMAGEMAGICK_ENABLED and, when it is off, only copies the input to the output with
 * FileUtil.copyFile. resize calls getDimension to measure the image through identify before
 * choosing the target size. process and crop wait for convert to finish. resize and square start
 * convert on a low-priority background thread and return at once, so the result file may not exist
 * yet on return. Non-zero exit codes are printed, not thrown.
 */
package com.elvabex.extras.util;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ImageUtil {
    
    // NOTE: these have to point to the actual binary locations with ImageMagick enabled!
    public static final String CONVERT_BIN = "/usr/bin/convert"; 
    public static final String IDENTIFY_BIN = "/usr/bin/identify"; 
    
    /**
     * Read once at class load. Any value of the imagemagick.enabled property other than exactly
     * "true" turns each operation into a plain copy.
     */
    public static final boolean IMAGEMAGICK_ENABLED = System.getProperty("imagemagick.enabled", "true").equals("true");

    public static void process(File original, File result, String command) throws IOException {
        if (!IMAGEMAGICK_ENABLED) {
            FileUtil.copyFile(original, result);
            return;
        }
        // Splitting on single spaces means no argument can contain a space, and doubled spaces
        // give empty arguments. The array holds convert, the split options, then input and output:
        // "-resize 50%" gives five elements, with the files at indexes 3 and 4.
        String[] tempCommand = command.split(" ");
        String[] execCommand = new String[tempCommand.length + 3];
        System.arraycopy(tempCommand, 0, execCommand, 1, tempCommand.length);
        execCommand[0] = CONVERT_BIN;
        execCommand[tempCommand.length + 1] = original.getAbsolutePath();
        execCommand[tempCommand.length + 2] = result.getAbsolutePath();
        System.out.println("Processing convert command: " + CONVERT_BIN + " " + command + " " + execCommand[tempCommand.length + 1] + " " + execCommand[tempCommand.length + 2]);
        final Process p = Runtime.getRuntime().exec(execCommand);
        StringBuffer sbInput = new StringBuffer();
        final StringBuffer sbError = new StringBuffer();
        // read the error stream beside the output, so that neither pipe fills up and blocks convert
        Thread errorReader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader dis = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    String l;
                    while ((l = dis.readLine()) != null) {
                        sbError.append(l).append("\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        errorReader.start();
        // Standard output is drained on this thread while the helper thread drains standard error.
        BufferedReader dis = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String l;
        while ((l = dis.readLine()) != null) {
            sbInput.append(l).append("\n");
        }
        try {
            // Joining first makes sure sbError is complete before it is printed. The exit code is
            // only logged, so the caller gets no exception when convert fails.
            errorReader.join();
            int retValue = p.waitFor();
            if (retValue != 0) {
                System.out.println("convert returned error value: " + retValue);
                System.out.println("Input: " + sbInput.toString());
                System.out.println("Error: " + sbError.toString());
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }
    
    public static void resize(byte[] originalData, File result, int maxWidth, int maxHeight, boolean enlarge) throws IOException {
        // The bytes go to a temporary file because convert reads from a path. deleteOnExit keeps
        // the file until the JVM exits, which the background conversion needs, since it may still
        // read the file after this method returns.
        File tempFile = File.createTempFile("tmp_", "_img");
        FileOutputStream fos = new FileOutputStream(tempFile);
        fos.write(originalData);
        fos.close();
        tempFile.deleteOnExit();
        resize(tempFile, result, maxWidth, maxHeight, enlarge);
    }

    public static void resize(final File original, final File result, int maxWidth, int maxHeight, boolean enlarge) throws IOException {
        if (!IMAGEMAGICK_ENABLED) {
            FileUtil.copyFile(original, result);
            return;
        }
        // A null dimension means the identify output could not be read, and the image is copied
        // unchanged.
        Dimension dimension = getDimension(original);
        if (dimension == null) {
            FileUtil.copyFile(original, result);
        } else {
            int originalWidth = dimension.width;
            int originalHeight = dimension.height;
            // Compares aspect ratios to pick the limiting side. Example: 1000x500 into 200x200
            // gives 2.0 >= 1.0, so width binds: factor 0.2 gives 200x100. For 300x600 into
            // 200x200, 0.5 < 1.0, so height binds: factor 1/3 gives 100x200.
            boolean landscape = 1.0 * originalWidth / originalHeight >= 1.0 * maxWidth / maxHeight;
            // Without enlarge, an image already inside both limits is copied as is. With enlarge,
            // a smaller image is scaled up until it touches a limit.
            if (!enlarge && originalWidth <= maxWidth && originalHeight <= maxHeight) {
                FileUtil.copyFile(original, result);
                return;
            }
            final int newHeight;
            final int newWidth;
            if (landscape) {
                double factor = 1.0 * maxWidth / originalWidth;
                // The int cast truncates, so the derived side can fall one pixel short of the
                // exact proportion.
                newHeight = (int) (factor * originalHeight);
                newWidth = maxWidth;
            } else {
                double factor = 1.0 * maxHeight / originalHeight;
                newWidth = (int) (factor * originalWidth);
                newHeight = maxHeight;
            }
            // Starts convert in the background and returns before it finishes. Errors are only
            // printed, and the process's output streams are not read.
            Thread convertThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // -sample scales by picking pixels, without smoothing. The computed size
                        // is passed as WIDTHxHEIGHT.
                        String[] cmd = new String[] {CONVERT_BIN, "-sample", newWidth + "x" + newHeight, original.getAbsolutePath(), result.getAbsolutePath()};
                        Process p = Runtime.getRuntime().exec(cmd);
                        int retValue = p.waitFor();
                        if (retValue != 0) {
                            System.out.println("convert returned error value: " + retValue);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            convertThread.setPriority(Thread.MIN_PRIORITY);
            convertThread.start();
        }
    }
    
    public static Dimension getDimension(File original) throws IOException {
        // Asks identify for WIDTHxHEIGHT and reads only the first line, so when identify prints
        // several lines only the first is used. Example: "640x480" yields width 640 and height
        // 480.
        String[] args = new String[] {IDENTIFY_BIN, "-format", "%wx%h\n", original.getAbsolutePath() };
        Process p = Runtime.getRuntime().exec(args);
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String dimension = reader.readLine();
        try {
            int xPos = dimension.indexOf('x');
            if (xPos == -1) {
                throw new IOException("identify returned invalid dimension format: " + dimension);
            } else {
                try {
                    int width = Integer.parseInt(dimension.substring(0, xPos));
                    int height = Integer.parseInt(dimension.substring(xPos + 1));
                    return new Dimension(width, height);
                } catch (NumberFormatException e) {
                    throw new IOException("identify returned invalid dimension format: " + dimension);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static void square(File original, File result, int size) throws IOException {
    	square(original, result, size, null);
    }

    public static void square(final File original, final File result, final int size, final String imHints)
            throws IOException {
        if (!IMAGEMAGICK_ENABLED) {
            FileUtil.copyFile(original, result);
            return;
        }
        Thread convertThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The steps scale to height 2*size, widen to 2*size if narrower, halve, then
                    // take a centered size-by-size crop, so both sides are at least size before
                    // cropping. For size 43 the arguments are x86, 86x<, 50% and 43x43+0+0.
                    String[] cmd = new String[] { CONVERT_BIN, "-thumbnail", "x" + size * 2, "-resize", size * 2 + "x<",
                            "-resize", "50%", "-gravity", "center", "-crop", size + "x" + size + "+0+0",
                            original.getAbsolutePath(), result.getAbsolutePath() };
                    if (imHints != null) {
                        // insert the extra options just before the input and output file
                        String[] imStrings = imHints.split(" ");
                        // Example: the base command has 13 elements. The hints "-quality 80" make
                        // 15: the first 11 are copied, the hints sit at 11 and 12, and the file
                        // paths are rewritten at 13 and 14.
                        String[] tempDest = new String[cmd.length + imStrings.length];
                        System.arraycopy(cmd, 0, tempDest, 0, cmd.length - 2);
                        System.arraycopy(imStrings, 0, tempDest, cmd.length - 2, imStrings.length);
                        cmd = tempDest;
                        cmd[cmd.length - 2] = original.getAbsolutePath();
                        cmd[cmd.length - 1] = result.getAbsolutePath();
                    }
                    StringBuilder debug = new StringBuilder();
                    for (String s : cmd) {
                        debug.append(s);
                        debug.append("_");
                    }
                    System.out.println("[DEV DBG] square: " + debug.toString());
                    Process p = Runtime.getRuntime().exec(cmd);
                    // Only standard error is read and echoed; standard output is left unread.
                    BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    String l = null;
                    while ((l = r.readLine()) != null) {
                        System.out.println(l);
                    }
                    int retValue = p.waitFor();
                    if (retValue != 0) {
                        System.out.println("convert returned error value: " + retValue);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        convertThread.setPriority(Thread.MIN_PRIORITY);
        convertThread.start();
        // Printed once the thread has started, not when the thumbnail has been written.
        System.out.println("ImageUtil.square READY");
    }

    /**
     * Unlike resize and square, this runs convert on the calling thread and waits for it. The
     * geometry is WxH+X+Y: w=100, h=50, x1=10, y1=20 gives "100x50+10+20". IOException and
     * InterruptedException from convert are printed, so only the copy in the disabled case can
     * throw to the caller.
     */
    public static void crop(File original, final File result, int x1, int y1, int w, int h) throws IOException {
        System.out.println("IMAGEMAGICK_ENABLED? " + IMAGEMAGICK_ENABLED);
        if (!IMAGEMAGICK_ENABLED) {
            FileUtil.copyFile(original, result);
            return;
        }
        try {
            String[] cmd = new String[] { CONVERT_BIN, "-crop", w + "x" + h + "+" + x1 + "+" + y1,
                    original.getAbsolutePath(), result.getAbsolutePath() };
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String l = null;
            while ((l = r.readLine()) != null) {
                System.out.println(l);
            }
            int retValue = p.waitFor();
            if (retValue != 0) {
                System.out.println("convert returned error value: " + retValue);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs square once on fixed input and output files with size 43 and no extra hints.
     */
    public static void main(String[] args) {
    	try {
			square(new File("/home/devuser/temp/photo.jpg"), new File("/home/devuser/temp/temp.jpg"), 43, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

}
