/*
 * Wraps the GL object handed to a GLSurfaceView in a dynamic proxy that forwards each GL10 call to
 * the real object, then logs any pending GL error with a stack trace.
 */
package com.lanvenix.ilightr.opengl;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLProxyFactory implements GLSurfaceView.GLWrapper {
  public static final String TAG = "iLightr.iLightrActivity";
  
  public GL wrap(final GL gl) {
    final GL10 gl10 = (GL10) gl;
    
    final InvocationHandler handler = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
          result = method.invoke(gl10, args);
        } catch (final InvocationTargetException e) {
          // Unwraps the reflection wrapper so that callers see the GL call's own exception.
          throw e.getCause();
        }

        // Queried on the real object rather than the proxy, so the check does not recurse; the new
        // Exception exists only to put the call site in the log.
        final int error = gl10.glGetError();
        if (error != GL10.GL_NO_ERROR) {
          final Exception e = new Exception("stub");
          Log.e(TAG, "GL error: " + error, e);
        }
        
        return result;
      }
    };
    
    // The proxy implements only GL10, so it cannot be cast to any other GL interface.
    return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class }, handler);
  }
}
