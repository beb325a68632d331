// Stand-in for the WindowBuilder SWTResourceManager, which no registry serves: hands out images, colours,
// fonts and cursors, creating each once per key and keeping it for the life of the program (the project
// never disposes them). A missing or unreadable image gives a small blank placeholder instead of failing.
package org.eclipse.wb.swt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static final Map<String, Image> images = new HashMap<>();
	private static final Map<RGB, Color> colors = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();
	private static Image placeholder;

	private static Display display() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	/** A system colour; the display owns it. */
	public static Color getColor(int systemColorId) {
		return display().getSystemColor(systemColorId);
	}

	public static Color getColor(int r, int g, int b) {
		return colors.computeIfAbsent(new RGB(r, g, b), rgb -> new Color(display(), rgb));
	}

	/** A system cursor; the display creates each once and owns it. */
	public static Cursor getCursor(int id) {
		return display().getSystemCursor(id);
	}

	public static Font getFont(String name, int height, int style) {
		return fonts.computeIfAbsent(name + '|' + height + '|' + style, k -> new Font(display(), name, height, style));
	}

	/** An image from the class path, looked up the way clazz.getResourceAsStream(path) does. */
	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		Image image = images.get(key);
		if (image == null) {
			try (InputStream in = clazz.getResourceAsStream(path)) {
				image = load(in, path);
			} catch (IOException e) {
				image = load(null, path);
			}
			images.put(key, image);
		}
		return image;
	}

	/** An image from a file. */
	public static Image getImage(String filePath) {
		Image image = images.get(filePath);
		if (image == null) {
			try (InputStream in = new FileInputStream(filePath)) {
				image = load(in, filePath);
			} catch (IOException e) {
				image = load(null, filePath);
			}
			images.put(filePath, image);
		}
		return image;
	}

	private static Image load(InputStream in, String path) {
		if (in != null) {
			try {
				return new Image(display(), in);
			} catch (SWTException e) {
				// not an image SWT can read: fall through to the placeholder
			}
		}
		Logger.getLogger(SWTResourceManager.class.getName()).warning("image not found: " + path);
		// Unlike WindowBuilder's SWTResourceManager, which gives a small red square for a missing
		// image, this stub logs a warning and shares one transparent 16x16 blank.
		if (placeholder == null) {
			ImageData data = new ImageData(16, 16, 1, new PaletteData(new RGB(255, 255, 255), new RGB(0, 0, 0)));
			data.transparentPixel = 0;
			placeholder = new Image(display(), data);
		}
		return placeholder;
	}
}
