import java.awt.Dimension;
import java.io.File;

import com.elvabex.extras.util.Cache;
import com.elvabex.extras.util.FileUtil;
import com.elvabex.extras.util.ImageUtil;

/**
 * Uses the library as a caller would. Run after `mvn -B package`:
 * java -cp target/classes example/Example.java IMAGE
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The first argument is the expiration interval and the second the capacity, the same
        // order CacheTest uses.
        Cache<String> cache = new Cache<String>(Cache.INTERVAL_MINUTE, 100);
        // "messages" names a part, so invalidateParts("messages") would drop this entry.
        cache.store("greeting", "Hello from the cache", "messages");
        System.out.println(cache.retrieve("greeting"));

        File text = File.createTempFile("example_", ".txt");
        FileUtil.writeTextFile(text.getPath(), "written and read back by FileUtil");
        System.out.println(FileUtil.readTextFile(text.getPath()));
        text.delete();

        if (args.length == 0) {
            System.out.println("Give an image file to see its dimension and a square thumbnail of it.");
            return;
        }
        File image = new File(args[0]);
        Dimension dimension = ImageUtil.getDimension(image);
        System.out.println(image + ": " + (dimension == null ? "not an image" : dimension.width + "x" + dimension.height));
        // The file is made absolute so that a bare file name still has a parent directory.
        File thumbnail = new File(image.getAbsoluteFile().getParentFile(), "square_" + image.getName());
        // square writes from a background thread; the program ends once it is done
        ImageUtil.square(image, thumbnail, 64);
        // square has returned, but the thumbnail may not exist yet when this prints.
        System.out.println("Writing a 64x64 thumbnail to " + thumbnail);
    }
}
