package evp.android.games.framework.impl;

/**
 * An area of a texture in normalised coordinates: (u1, v1) top left, (u2, v2) bottom right.
 */
public final class TextureRegion
{
	public final float u1, v1, u2, v2;

	public TextureRegion(float u1, float v1, float u2, float v2)
	{
		this.u1 = u1;
		this.v1 = v1;
		this.u2 = u2;
		this.v2 = v2;
	}
}
