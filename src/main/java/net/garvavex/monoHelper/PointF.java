package net.garvavex.monoHelper;

/**
 * A point with float coordinates, as .NET's PointF
 */
public class PointF {
	/**
	 * One shared instance with public mutable fields, so writing Empty.X or Empty.Y changes it for
	 * every user.
	 */
	public final static PointF Empty = new PointF(0, 0);

	public float X;
	public float Y;

	public PointF(float x, float y) {
		X = x;
		Y = y;
	}
}
