/*
 * Builds plist atlases as strings and checks that SpriteAtlasReader.parseXml reads each frame's
 * integer keys, drops frames without a size, reads missing keys as 0, and returns null for an
 * atlas with no usable frame, a non-integer value or broken XML.
 */
package net.garvavex.zombieDefense.content;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteAtlasReaderTest {

	private static String atlas(String... frames) {
		// All frame dicts follow the single a.png key inside the frames dict.
		return "<plist><dict><key>frames</key><dict><key>a.png</key>" + String.join("", frames) + "</dict></dict></plist>";
	}

	private static String frame(String... pairs) {
		StringBuilder b = new StringBuilder("<dict>");
		// pairs alternate key and value, each value written as an integer entry.
		for (int i = 0; i < pairs.length; i += 2)
			b.append("<key>").append(pairs[i]).append("</key><integer>").append(pairs[i + 1]).append("</integer>");
		return b.append("</dict>").toString();
	}

	@Test
	public void readsFramesAndRejectsBadAtlases() {
		SpriteAtlasReader.SpriteAtlas a = SpriteAtlasReader.parseXml(atlas(
				frame("x", "2", "y", "4", "width", "16", "height", "8", "offsetX", "1", "offsetY", "-1", "originalWidth", "20", "originalHeight", "10"),
				frame("x", "18", "width", "0", "height", "8"),
				frame("x", "30", "width", "5", "height", "6", "originalWidth", "40")));
		assertEquals("a frame without size is dropped", 2, a.getSprites().length);
		SpriteAtlasReader.SpriteData s = a.getSprites()[0];
		assertArrayEquals(new int[] {2, 4, 16, 8, 1, -1}, new int[] {s.X, s.Y, s.Width, s.Height, s.OffsetX, s.OffsetY});
		// The third frame has no y, so it reads 0.
		assertEquals(30, a.getSprites()[1].X);
		assertEquals(0, a.getSprites()[1].Y);
		// The atlas reports 40, the third frame's originalWidth, and the 10 given only by the
		// first frame.
		assertEquals(40, a.getOriginalWidth());
		assertEquals(10, a.getOriginalHeight());
		// An atlas whose only frame has no size yields null, not an empty atlas.
		assertNull(SpriteAtlasReader.parseXml(atlas(frame("x", "1"))));
		assertNull(SpriteAtlasReader.parseXml(atlas(frame("width", "two", "height", "8"))));
		assertNull(SpriteAtlasReader.parseXml("<plist><dict>"));
	}
}
