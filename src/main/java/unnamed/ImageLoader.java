package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    /**
     * The resource holds one length byte, then that many name bytes, then bytes to overwrite
     * inside the named base image.
     */
    public static Image loadImage(String path) {
        try {
            // The first byte gives the length of the name of the base image file.
            InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            // read() yields 0 to 255. At end of stream it yields -1, which makes the allocation
            // throw; that exception is rethrown below.
            byte[] nameRaw = new byte[stream.read()];
            stream.read(nameRaw);

            byte[] pixelRGB = new byte[stream.available()];
            stream.read(pixelRGB);
            stream.close();

            // The base image lies in the same directory as the given resource.
            String fileName = new String(nameRaw);
            // 47 is '/'. The prefix keeps the trailing slash. A path without a slash gives an
            // empty prefix, so the name resolves on its own.
            StringBuffer resolvedPath = new StringBuffer(String.valueOf(path.substring(0, path.lastIndexOf(47) + 1)));
            resolvedPath.append(fileName);
            fileName = resolvedPath.toString();

            InputStream imageStream = Runtime.getRuntime().getClass().getResourceAsStream(fileName);
            byte[] imageData = new byte[imageStream.available()];
            imageStream.read(imageData);
            imageStream.close();

            // Patch the stored bytes into the base image starting at offset 37.
            for (int scan = 0; scan < pixelRGB.length; scan++) {
                // The base image must be at least 37 + pixelRGB.length bytes long. Otherwise the
                // index exception is rethrown to the caller.
                imageData[scan + 37] = pixelRGB[scan];
            }

            return Image.createImage(new ByteArrayInputStream(imageData));
        }
        catch (Throwable ex) {
            // sneakyThrow always throws, so the returned value is never used. The throw statement
            // only satisfies the compiler.
            throw sneakyThrow(ex);
        }
    }

    // Rethrows any exception unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
