/*
 * Checks the wrapper that GLProxyFactory.wrap puts around a GL10. A reflective proxy stands in for
 * the real GL: it records every method name in calls, answers glGetError with the error field and
 * throws from glFlush. The wrapped GL must follow each call with exactly one glGetError, log under
 * GLProxyFactory.TAG only when that returns something other than GL_NO_ERROR, and let a failing
 * call's own exception reach the caller.
 */
package com.lanvenix.ilightr.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * GLProxyFactory, called directly, wraps a GL10 and logs GL errors.
 */
@RunWith(RobolectricTestRunner.class)
public class GLProxyFactoryTest
{
	private final List<String> calls = new ArrayList<String>();
	/**
	 * The proxy reads this on every glGetError, so changing it part-way through the test changes
	 * what the wrapper sees on its next check.
	 */
	private int error = GL10.GL_NO_ERROR;

	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				calls.add(method.getName());
				if (method.getName().equals("glFlush")) {
					throw new IllegalStateException("lost context");
				}
				// Every other method gets null back, which the proxy allows for void methods such
				// as glClear and glEnable; glGetError gets the current error.
				return method.getName().equals("glGetError") ? error : null;
			});

	@Test
	public void theWrapperPassesCallsOnChecksForErrorsAndLogsThem()
	{
		GL10 wrapped = (GL10) new GLProxyFactory().wrap(gl);
		wrapped.glClear(GL10.GL_COLOR_BUFFER_BIT);
		assertEquals(List.of("glClear", "glGetError"), calls);
		assertTrue(ShadowLog.getLogsForTag(GLProxyFactory.TAG).isEmpty());

		// From here each glGetError reports GL_INVALID_ENUM, so the next wrapped call must write
		// its first log line.
		error = GL10.GL_INVALID_ENUM;
		wrapped.glEnable(GL10.GL_TEXTURE_2D);
		assertEquals("GL error: " + GL10.GL_INVALID_ENUM, ShadowLog.getLogsForTag(GLProxyFactory.TAG).get(0).msg);

		try {
			wrapped.glFlush();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("the call's own failure comes through", "lost context", e.getMessage());
		}
	}
}
