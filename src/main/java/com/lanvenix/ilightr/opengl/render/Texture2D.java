/*
 * Uploads a bitmap as an OpenGL ES texture through the fixed-function GL10 interface and draws it
 * as a textured quad, either centred on a point or stretched over a rectangle. The constructor
 * generates a texture name, binds it, sets its minifying filter and uploads the bitmap as level 0.
 * Each draw call rebinds that name, refills the two shared direct buffers with four corners and
 * their texture coordinates, and draws them as a triangle strip.
 */
package com.lanvenix.ilightr.opengl.render;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Simple OpenGL ES 2D textured rectangle built from a bitmap.
 */
public class Texture2D {
    public enum Texture2DPixelFormat {
        Automatic,
        RGBA8888, // 32-bit texture = 8 bits per component
        RGB565, // 16-bit texture without Alpha channel
        A8,
    }
    
    private Texture2DPixelFormat format;
    private int width, height;
    private float maxS, maxT;
    public int name;
    
    /**
     * Direct buffers in native byte order are used because GL reads client arrays outside the Java
     * heap. coordinates holds four (s, t) pairs and vertices holds four (x, y, z) triples, one of
     * each per corner.
     */
    private final FloatBuffer coordinatesBuffer;
    private final float[] coordinates = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    private final FloatBuffer verticesBuffer;
    private final float[] vertices = new float[12];
    
    public Texture2D (GL10 gl, Bitmap data, Texture2DPixelFormat pixelFormat, int width,
                      int height) {
        
        // Four bytes per float, so the 8 coordinates need 32 bytes and the 12 vertex values need
        // 48.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coordinates.length*4);
        byteBuffer.order(ByteOrder.nativeOrder());
        coordinatesBuffer = byteBuffer.asFloatBuffer();

        byteBuffer = ByteBuffer.allocateDirect(vertices.length*4);
        byteBuffer.order(ByteOrder.nativeOrder());
        verticesBuffer = byteBuffer.asFloatBuffer();
        
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        name = textures[0];
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
        // The default minifying filter uses mipmaps, and only level 0 is uploaded, so without a
        // non-mipmap filter here the texture would not sample.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, data, 0);
        
        this.width = width;
        this.height = height;
        this.format = pixelFormat;
        // Each value is divided by itself, so it is 1 for any nonzero size and the whole texture
        // is sampled.
        maxS = (float)width/width;
        maxT = (float)height/height;
    }
    
    public void dealloc(GL10 gl) {
        if (name != 0) {
            int[] textures = new int[]{name};
            gl.glDeleteTextures(1, textures, 0);
        }
    }
    
    public void drawAtPoint(GL10 gl, PointF point) {

        // clear moves the position to 0 so put overwrites from the start, and position(0)
        // afterwards lets GL read from the first float.
        coordinatesBuffer.clear();
        coordinates[0] = 0f;     // upper left
        coordinates[1] = maxT;
        coordinates[2] = maxS;   // upper right
        coordinates[3] = maxT;
        coordinates[4] = 0f;     // lower left
        coordinates[5] = 0f;
        coordinates[6] = maxS;   // lower right
        coordinates[7] = 0f;
        coordinatesBuffer.put(coordinates);
        coordinatesBuffer.position(0);

        float w = (float) this.width * maxS;
        float h = (float) this.height * maxT;
        float x = point.x;
        float y = point.y;
        
        verticesBuffer.clear();
        // The corners are centred on point: a 64×32 texture drawn at (100, 50) spans x 68 to 132
        // and y 34 to 66.
        vertices[0] = -w/2f + x; // upper left
        vertices[1] = -h/2f + y;
        vertices[2] = 0f;
        vertices[3] = +w/2f + x; // upper right
        vertices[4] = -h/2f + y;
        vertices[5] = 0f;
        vertices[6] = -w/2f + x; // lower left
        vertices[7] = +h/2f + y;
        vertices[8] = 0f;
        vertices[9] = +w/2f + x; // lower right
        vertices[10] = +h/2f + y;
        vertices[11] = 0f;
        verticesBuffer.put(vertices);
        verticesBuffer.position(0);
        
        // Texturing and both arrays are enabled for this draw. The two client states are disabled
        // afterwards so later draws don't read these arrays.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordinatesBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
   }
    
    /**
     * The quad starts at the rectangle's top-left corner and takes its size from the rectangle,
     * not from the texture. A rect from (10, 20) to (110, 70) gives corners at x 10 and 110 and at
     * y 20 and 70.
     */
    public void drawInRect(GL10 gl, RectF rect) {
        // Builds its own arrays and copies them into the direct buffers, which drawAtPoint refills
        // on each draw too.
        float[] coordinates = new float[]{0f, maxT, maxS, maxT, 0f, 0f, maxS, 0f};
        float left = rect.left;
        float top = rect.top;
        float width = rect.width();
        float height = rect.height();
        float[] vertices = new float[]{left, top, 0f, left + width, top, 0f,
                left, top + height, 0f, left + width, top + height, 0f};

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        verticesBuffer.clear();
        verticesBuffer.put(vertices).position(0);
        coordinatesBuffer.clear();
        coordinatesBuffer.put(coordinates).position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordinatesBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

}
