/*
 * Parses plist-style XML into a SpriteAtlas of frame rectangles. It walks plist, then a dict, then
 * a nested dict, and reads each dict inside that as key nodes each followed by value nodes. Each
 * frame with positive width and height becomes a SpriteData with no texture and base frame -1. Any
 * exception, or an atlas with no usable frame, yields null.
 */
package net.garvavex.zombieDefense.content;

import java.util.ArrayList;
import java.util.List;

import net.garvavex.monoHelper.XmlDocument;
import net.garvavex.monoHelper.XmlNode;

public class SpriteAtlasReader {

	public static SpriteAtlas parseXml(String xml) {
		try {
			XmlDocument xmlDocument = new XmlDocument();
			xmlDocument.loadXml(xml);
			List<SpriteData> sprites = new ArrayList<>();
			// The original size is not reset per frame, so the last value read in the whole
			// document wins.
			int originalWidth = 0;
			int originalHeight = 0;
			// Only the chain plist, dict, dict, dict is examined; frame dicts at any other depth
			// are ignored.
			for (XmlNode root : xmlDocument.childNodes()) {
				if (root.name().equals("plist")) {
					for (XmlNode node : root.childNodes()) {
						if (node.name().equals("dict")) {
							for (XmlNode dict : node.childNodes()) {
								if (dict.name().equals("dict")) {
									for (XmlNode child : dict.childNodes()) {
										if (child.name().equals("dict")) {
											String varName = null;
											// Position and offset default to 0 for each frame
											// whose keys are missing.
											int x = 0, y = 0, w = 0, h = 0;
											int offsetx = 0, offsety = 0;
											for (XmlNode data : child.childNodes()) {
												// varName is not cleared after use, so a second
												// value node after the same key overwrites that
												// field, and a value before any key, or under an
												// unlisted key, is ignored.
												if (data.name().equals("key")) {
													varName = data.innerText();
												} else {
													String varValue = data.innerText();
													if (varName != null && varValue != null) {
														if (varName.equals("x")) {
															x = Integer.parseInt(varValue);
														} else if (varName.equals("y")) {
															y = Integer.parseInt(varValue);
														} else if (varName.equals("offsetX")) {
															offsetx = Integer.parseInt(varValue);
														} else if (varName.equals("offsetY")) {
															offsety = Integer.parseInt(varValue);
														} else if (varName.equals("originalWidth")) {
															originalWidth = Integer.parseInt(varValue);
														} else if (varName.equals("originalHeight")) {
															originalHeight = Integer.parseInt(varValue);
														} else if (varName.equals("width")) {
															w = Integer.parseInt(varValue);
														} else if (varName.equals("height")) {
															h = Integer.parseInt(varValue);
														}
													}
												}
											}
											// A frame without width or height, or with a zero
											// size, is dropped; a dict holding only x and y is
											// skipped.
											if (w > 0 && h > 0)
												sprites.add(new SpriteData(x, y, w, h, offsetx, offsety, null, -1));
										}
									}
								}
							}
						}
					}
				}
			}
			if (sprites.size() == 0)
				return null;
			SpriteData[] spriteData = new SpriteData[sprites.size()];
			for (int index = 0; index < sprites.size(); index++)
				spriteData[index] = sprites.get(index);
			// The scale is always 1.0 for a parsed atlas.
			return new SpriteAtlas(spriteData, originalWidth, originalHeight, 1.0f);
		} catch (Exception ignored) {
		}
		// Reached when parsing throws, for example when Integer.parseInt meets a non-numeric
		// value, which discards the whole atlas rather than one frame.
		return null;
	}

	public static class SpriteAtlas {
		private final SpriteData[] m_sprites;
		private int m_originalWidth;
		private int m_originalHeight;
		private float m_scale;

		public SpriteData[] getSprites() {
			return m_sprites;
		}

		public int getOriginalHeight() {
			return m_originalHeight;
		}

		public int getOriginalWidth() {
			return m_originalWidth;
		}

		public float getScale() {
			return m_scale;
		}

		public SpriteAtlas(SpriteData[] sprites, int originalWidth, int originalHeight, float scale) {
			this.m_sprites = sprites;
			m_originalWidth = originalWidth;
			m_originalHeight = originalHeight;
			m_scale = scale;
		}
	}

	public static class SpriteData {
		public final int X;
		public final int Y;
		public final int Width;
		public final int Height;
		public final int OffsetX;
		public final int OffsetY;
		public final String Texture;
		public final int BaseFrame;

		public SpriteData(int x, int y, int w, int h, int offsetx, int offsety, String texture, int baseFrame) {
			this.X = x;
			this.Y = y;
			this.Width = w;
			this.Height = h;
			this.OffsetX = offsetx;
			this.OffsetY = offsety;
			this.Texture = texture;
			this.BaseFrame = baseFrame;
		}

	}

}
