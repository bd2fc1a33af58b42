/*
 * Replacement for the image hosts (media.example): a plain placeholder PNG for every image path, in one colour derived
 * from the path, WIDTHxHEIGHT when the path names it (e.g. /expeditions/1/header_640x480.png), else 320x240.
 */
package replacement.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class ImageService extends Service {
	private static final Pattern SIZE = Pattern.compile("(\\d{1,4})x(\\d{1,4})");
	private static final Map<String, byte[]> made = new ConcurrentHashMap<String, byte[]>();

	void handle(Exchange x) throws IOException {
		if (!x.path.toLowerCase().matches(".+\\.(png|jpe?g|gif)")) {
			x.json(404, map("error", "Not an image: " + x.path));
			return;
		}
		Matcher m = SIZE.matcher(x.path);
		boolean sized = m.find();
		x.send(200, "image/png", png(x.path, sized ? Integer.parseInt(m.group(1)) : 320, sized ? Integer.parseInt(m.group(2)) : 240));
	}

	/** A WIDTH x HEIGHT PNG in one colour derived from KEY. */
	static byte[] png(String key, int width, int height) throws IOException {
		String id = key + "@" + width + "x" + height;
		byte[] bytes = made.get(id);
		if (bytes == null) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			int[] pixels = new int[width * height];
			Arrays.fill(pixels, (key.hashCode() & 0x7f7f7f) + 0x404040);
			image.setRGB(0, 0, width, height, pixels, 0, width);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			bytes = out.toByteArray();
			made.put(id, bytes);
		}
		return bytes;
	}
}
