package com.lanvenix.ilightr.stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;
import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the device's OpenGL ES (a device, not rebuilt here). Under Robolectric a
 * GLSurfaceView never calls its renderer; this shadow keeps the renderer given to setRenderer and
 * calls it when a run asks, with a GL10 that draws nothing, hands out texture names and reports
 * no error. Registered for every run in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class GLStandIn extends ShadowGLSurfaceView
{
	public static final int SURFACE_WIDTH = 320;
	public static final int SURFACE_HEIGHT = 480;

	private static int nextTextureName = 1;

	/**
	 * The GL10 the renderer draws with: glGenTextures hands out new names, the array pointer calls
	 * refuse a buffer that is not direct, as the device's GL binding does, and every other call
	 * draws nothing and returns zero (GL_NO_ERROR for glGetError).
	 */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				if (method.getName().endsWith("Pointer") && !((Buffer) args[3]).isDirect()) {
					throw new IllegalArgumentException("Must use a native order direct Buffer");
				}
				if (method.getName().equals("glGenTextures")) {
					int[] names = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++) {
						names[(Integer) args[2] + i] = nextTextureName++;
					}
				}
				// glGetString returns null here, where a device's GL returns a string.
				Class<?> type = method.getReturnType();
				if (type == int.class) return 0;
				if (type == boolean.class) return false;
				if (type == float.class) return 0f;
				return null;
			});

	private GLSurfaceView.Renderer renderer;
	private boolean surfaceCreated;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		// A second setRenderer replaces the renderer here, whereas GLSurfaceView itself throws
		// IllegalStateException.
		this.renderer = renderer;
		surfaceCreated = false;
	}

	public GLSurfaceView.Renderer getRenderer()
	{
		return renderer;
	}

	/**
	 * Draws one frame as the GL thread would, creating the 320x480 surface before the first.
	 */
	public void drawFrame()
	{
		if (!surfaceCreated) {
			renderer.onSurfaceCreated(GL, null);
			renderer.onSurfaceChanged(GL, SURFACE_WIDTH, SURFACE_HEIGHT);
			surfaceCreated = true;
		}
		renderer.onDrawFrame(GL);
	}
}
