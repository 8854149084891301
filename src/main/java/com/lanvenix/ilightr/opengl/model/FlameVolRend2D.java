/*
 * Converts a flame simulation's temperature grid into a 64×64 RGB texture and draws it with OpenGL
 * ES 1.x client-side arrays. setVolumeData reads the grid from Flame2D.getT0, upsamples it
 * twofold, colours each texel through a static per-row colour cache and writes the result into the
 * volume byte array. update2DTexture then uploads that array into the texture that init created,
 * so init must run first. render draws a textured quad and renderBlueCore a blue-tinted
 * three-triangle patch, both from static buffers that the static initializer builds once.
 */
package com.lanvenix.ilightr.opengl.model;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class FlameVolRend2D {

    private static final String TAG = "iLightr.iLightrActivity";

    private static final int VOLUME_RES_FACTOR = 2;
    private int idTex2D;
    /**
     * RGB texel bytes, row-major, 3 per texel: 192 per row and 12288 in all. setVolumeData fills
     * this array and update2DTexture uploads it.
     */
    private byte[] volume = new byte[imgNX_3*imgNY];
    /**
     * One-slot array because glGenTextures and glDeleteTextures take an array plus an offset.
     */
    private final int[] texIdBuffer = new int[1];
    private static final Random rand = new Random();
    private Flame2D flame2D;
    /**
     * imgNX_3 is the byte width of one texture row.
     */
    private static final int imgNX = 64, imgNY = 64, imgNX_3 = 3*imgNX;
    private static final float inv_SmokeT_Minus_AirT = 0.00033557048f;
    private static final float inv_13 = 1.0f/13.0f;
    private static final float yLimit = 246.4f;
    /**
     * The reciprocal of yLimit (246.4 × 0.0040584416 ≈ 1), so multiplying by it divides by yLimit.
     */
    private static final float invYLimit = 0.0040584416f;
    // colours cached by row (upper bits) and blended temperature (lower bits)
    private static final int[] colorCache;
    /**
     * Running total of milliseconds and call count, used for the averaged timing log in
     * setVolumeData.
     */
    long updateVolTime = 0, updateVolCount = 0;
    static {
        // Both setup methods run before colorCache is assigned; neither of them reads colorCache.
        renderSetup();
        renderBlueCoreSetup();
        // 2^18 = 262144 slots: 64 rows of 4096 temperature bins each. Entry 0 means "not computed
        // yet". Because the cache is static, computed colours persist across calls and instances.
        colorCache = new int[(int) Math.pow(2, 18)];
    }

    public FlameVolRend2D(Flame2D flame2D) { this.flame2D = flame2D; }

    /**
     * Needs a current GL context; the generated name is stored in idTex2D for later binding and
     * deletion.
     */
    public void init(GL10 gl) {
        gl.glGenTextures(1, texIdBuffer, 0);
        idTex2D = texIdBuffer[0];
        Log.i(TAG, "idTex2D = " + idTex2D);
    }

    void destructor(GL10 gl) {
        texIdBuffer[0] = idTex2D;
        gl.glDeleteTextures(1, texIdBuffer, 0);
        idTex2D = texIdBuffer[0];
    }

    void setVolumeData() {
        long now = System.currentTimeMillis();
        final int srcResX = 34; // imgNX/VOLUME_RES_FACTOR plus a border cell on each side
        float[] T0 = flame2D.getT0();
        int ind00ThisY, indNextY, ind00, ind11, ind01, ind10;
        byte[] volume = this.volume;
        float r1, g1, b1, b2, alpha, T;
        int r, g, b;
        int yimgNX_3, volInd, color, colorMapIndex;
        final int[] colorCache = FlameVolRend2D.colorCache;
        // Texels whose source cell is at or below the threshold are skipped in the loop, so they
        // stay black only because of this fill.
        Arrays.fill(volume, (byte) 0);  // need to reset colors
        final int imgNX = FlameVolRend2D.imgNX, imgNY = FlameVolRend2D.imgNY;
        final int imgNX_3 = FlameVolRend2D.imgNX_3;
        final float inv_13 = FlameVolRend2D.inv_13;
        final float inv_SmokeT_Minus_AirT = FlameVolRend2D.inv_SmokeT_Minus_AirT;
        final float yLimit = FlameVolRend2D.yLimit;
        final float invYLimit = FlameVolRend2D.invYLimit;
        final float airT = 20.0f;
        float blueCoreWeight, invBlueCoreWeight, pSqr, weight1, weight2;

        for (int y = 0; y < imgNY; y++) {
            // Each source cell feeds a 2×2 block of texels, and the +1 skips the grid's border
            // row. For example, y=4 gives row 3, so the offset is 34×3 = 102.
            ind00ThisY = srcResX*((y>>1)+1);
            // -34 for even y and +34 for odd y, so the vertical neighbour lies on the side of the
            // cell that this texel occupies.
            indNextY = srcResX*((y & 1)*2-1);
            yimgNX_3 = y*imgNX_3;
            for (int x = 0; x < imgNX; x++) {
                ind00 = ind00ThisY + ((x>>1)+1);
                // Only cells hotter than 64 get a colour; all others keep the zero from the fill.
                if (T0[ind00] > 64.0f) {
                    // As with rows: x=5 gives column 3, and being odd, its horizontal neighbour is
                    // column 4; x=4 would take column 2.
                    ind10 = ind00 + ((x & 1)*2-1);
                    ind01 = ind00 + indNextY;
                    ind11 = ind10 + indNextY;
                    // weighted blend of the source cell and its neighbours (weights sum to 13)
                    T = (T0[ind00] * 8.0f + T0[ind10] * 2.0f + T0[ind01] * 2.0f + T0[ind11]);
                    // The row selects a 4096-slot block and the blended sum is binned in steps of
                    // 16. For example, y=10 and T=2000 give 40960 + 125 = 41085. The bin stays
                    // inside its row only while T is below 65536.
                    colorMapIndex = (y << 12) + ((int) T >> 4);
                    color = colorCache[colorMapIndex];
                    // A colour that works out to exactly 0 is never distinguishable from an empty
                    // slot, so it is recomputed on every hit and logged below.
                    if (color == 0) {
                        // T×inv_13 is the weighted mean of the four cells. Subtracting airT and
                        // scaling gives the normalised temperature p that drives everything below.
                        T = (T*inv_13-airT)*inv_SmokeT_Minus_AirT;
                        pSqr = (T*T);
                        // alpha saturates quickly: p=0.5 gives 6×0.25 = 1.5, which is clamped to
                        // 1.
                        alpha = 6.0f*pSqr;
                        if (alpha < 0.0f) alpha = 0.0f; else if (alpha > 1.0f) alpha = 1.0f;
                        r1 = 8032.5f*alpha*3.0f;
                        g1 = 4697.0f*alpha*3.0f;
                        b1 = 1680.0f*alpha*3.0f;
                        b2 = T*155.0f;
                        // Once alpha is 1 this reduces to p². For p=0.5, weight2=0.25 and
                        // weight1=0.75, so r=(int)(24097.5×0.75)=18073 before the row blend.
                        weight2 = (3.0f*pSqr - 2.0f*pSqr*alpha);  // 1 weights the bright bits (r1, g1, b1), 2 the dark blue (b2)
                        weight1 = 1.0f-weight2;
                        r = (int) (r1*weight1);
                        g = (int) (g1*weight1);
                        b = (int) (b1*weight1 + b2*weight2);
                        // Falls linearly with the row: 1 at y=0 and (246.4-63)/246.4 ≈ 0.744 at
                        // y=63, so no row here ever reaches full bright colour.
                        blueCoreWeight = (yLimit-y)*invYLimit;
                        invBlueCoreWeight = 1.0f-blueCoreWeight;
                        // At y=0 red and green vanish and blue equals b2 (77 for p=0.5). Higher
                        // rows mix in more of the bright colour.
                        r = (int) (r*invBlueCoreWeight); g = (int) (g*invBlueCoreWeight); b = (int) (b2*blueCoreWeight + b*invBlueCoreWeight);
                        // Large products are common: p=0.5 at y=63 gives r ≈ 18073×0.256 ≈ 4621,
                        // which is capped to 255 so each channel fits its byte in the packed
                        // colour.
                        if (r > 255) r = 255; if (g > 255) g = 255; if (b > 255) b = 255;
                        color = (r << 16) | (g << 8) | b;
                        colorCache[colorMapIndex] = color;
                        if (color == 0) Log.e("error", "color is 0 for T0 " + T0[ind00] + "!");
                    }
                    // Byte offset of texel (x, y) in volume: 3 bytes per texel within a 192-byte
                    // row.
                    volInd = yimgNX_3+(x*3);
                    volume[volInd    ] = (byte)((color >> 16) & 0xFF);
                    volume[volInd + 1] = (byte)((color >>  8) & 0xFF);
                    volume[volInd + 2] = (byte)((color      ) & 0xFF);
                }
            }
        }
        // The average is logged on every 50th call.
        long thisOne = System.currentTimeMillis()-now;
        updateVolTime += thisOne;
        if (++updateVolCount % 50 == 0) {
            Log.i("updateVol", "updateVol avg = " + (updateVolTime/(float) updateVolCount) + ", this = " + thisOne);
        }
    }

    /**
     * Binds idTex2D, which leaves it bound for render, and re-specifies the whole 64×64 image from
     * volume on each call.
     */
    void update2DTexture(GL10 gl) {

        // make texture object
        gl.glPixelStorei( GL10.GL_UNPACK_ALIGNMENT, 4 );
        gl.glBindTexture( GL10.GL_TEXTURE_2D, idTex2D );
        gl.glTexImage2D( GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB,
                         imgNX, imgNY,
                         0, GL10.GL_RGB,
                         GL10.GL_UNSIGNED_BYTE,
                         ByteBuffer.wrap(volume) );
        // Clamping stops linear filtering from sampling the opposite edge at the quad's borders.
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    }



    // flame render data
    private static FloatBuffer vertexArrayBuffer;
    private static FloatBuffer texCoord2ArrayBuffer;
    private static ByteBuffer indexArrayBuffer;
    private static final int numIndices = 6;

    /**
     * Builds one quad: four corners at z=0.5 scaled by 10, giving x and y in [-5, 5] at z=5, with
     * texture coordinates spanning the whole texture.
     */
    private static void renderSetup() {
        final int numVertices = 12;
        final float[] vertexArray = new float[numVertices];
        final float[] texCoord2Array = new float[8];
        final byte[] indexArray = new byte[6];
        float u, v;
        int vertexIndex = 0, tmpVertexIndex, indIndex = 0;
        int texCoordCIndex = 0, vertCIndex = 0;
        float[][] pnts = new float[4][3];
        int i;
        pnts[0][0] = -0.5f; pnts[0][1] = -0.5f; pnts[0][2] = 0.5f;
        pnts[1][0] =  0.5f; pnts[1][1] = -0.5f; pnts[1][2] = 0.5f;
        pnts[2][0] =  0.5f; pnts[2][1] =  0.5f; pnts[2][2] = 0.5f;
        pnts[3][0] = -0.5f; pnts[3][1] =  0.5f; pnts[3][2] = 0.5f;
        int savedVertexIndex = vertexIndex;
        for (i = 0; i < 4; i++) {
            // Shifting by 0.5 maps corner (-0.5, -0.5) to texture (0, 0) and (0.5, 0.5) to (1, 1).
            u = 0.5f + pnts[i][0]; v = 0.5f + pnts[i][1];
            texCoord2Array[texCoordCIndex    ] = u;
            texCoord2Array[texCoordCIndex + 1] = v;
            vertexArray[vertCIndex] = pnts[i][0] * 10f;
            vertexArray[vertCIndex + 1] = pnts[i][1] * 10f;
            vertexArray[vertCIndex + 2] = pnts[i][2] * 10f;
            texCoordCIndex += 2;
            vertCIndex += 3;
            vertexIndex++;
        }
        // write triangle indices
        indIndex = 0;
        // Produces triangles (2, 1, 0) and (3, 2, 0), a fan from vertex 0 whose six indices match
        // numIndices.
        tmpVertexIndex = savedVertexIndex + 2;
        for (i = 2; i < 4; i++) {
            indexArray[indIndex++] = (byte) tmpVertexIndex;
            indexArray[indIndex++] = (byte) (tmpVertexIndex - 1);
            indexArray[indIndex++] = (byte) (savedVertexIndex);
            tmpVertexIndex++;
        }
        // The pointer calls take direct buffers in native order only.
        vertexArrayBuffer = directBuffer(vertexArray);
        texCoord2ArrayBuffer = directBuffer(texCoord2Array);
        indexArrayBuffer = ByteBuffer.wrap(indexArray);
    }

    // blue core
    private static FloatBuffer flashVerticesBuffer;
    private static FloatBuffer flashTexCoordsBuffer;
    private static FloatBuffer flashColorsBuffer;

    /**
     * Builds nine 2D vertices, three triangles, over the rectangle x 100..195, y 80..180, sampling
     * texture region u 0.35..0.65, v 0..0.25.
     */
    private static void renderBlueCoreSetup() {
        float[][] points = new float[5][2];
        float[][] texCoords = new float[5][2];
        float[][] colors = new float[5][4];
        float[] flashVertices = new float[3*6];
        float[] flashTexCoords = new float[3*6];
        float[] flashColors = new float[3*4*3];
        float u0, u1, v0, v1;
        u0 = 0.35f; u1 = 0.65f; v0 = 0.0f; v1 = 0.25f;
        texCoords[0][0] = u0; texCoords[0][1] = v0;
        texCoords[1][0] = u1; texCoords[1][1] = v0;
        texCoords[2][0] = u0; texCoords[2][1] = v1;
        texCoords[3][0] = u1; texCoords[3][1] = v1;
        float margin = 0.05f;
        // Inner point near the right edge: u = 0.65 - 0.3×0.05 = 0.635, v = 0.125.
        texCoords[4][0] = u1 - (u1 - u0) * margin;
        texCoords[4][1] = (v1 + v0) * 0.5f;
        float x0, x1, y0, y1;
        x0 = 100.0f; x1 = 195.0f; y0 = 80.0f; y1 = 180.0f;
        points[0][0] = x0; points[0][1] = y0;
        points[1][0] = x1; points[1][1] = y0;
        points[2][0] = x0; points[2][1] = y1;
        points[3][0] = x1; points[3][1] = y1;
        // Inner point at (180, 130), matching the inner texture coordinate above.
        points[4][0] = x1-15.0f; points[4][1] = (y1 + y0) * 0.5f;
        float red = 0.1f, green = 0.1f, blue = 0.7f, alpha = 1.0f;
        colors[0][0] = red; colors[0][1] = green; colors[0][2] = blue; colors[0][3] = alpha;
        colors[1][0] = red; colors[1][1] = green; colors[1][2] = blue; colors[1][3] = alpha;
        colors[2][0] = red; colors[2][1] = green; colors[2][2] = blue; colors[2][3] = alpha;
        colors[3][0] = red; colors[3][1] = green; colors[3][2] = blue; colors[3][3] = alpha;
        colors[4][0] = red; colors[4][1] = green; colors[4][2] = blue; colors[4][3] = alpha;
        // Every vertex gets the same colour scaled by this factor: (0.08, 0.08, 0.56, 0.8).
        float intensity = 0.8f;
        int vertexIndex = 0;
        // Triangles (0, 1, 4), (0, 4, 2) and (2, 4, 3) fan around point 4 and cover the bottom,
        // left and top. The region bounded by points 1, 4 and 3 is not drawn.
        flashVertices[vertexIndex    ] = points[0][0]; flashVertices[vertexIndex + 1] = points[0][1];
        flashVertices[vertexIndex + 2] = points[1][0]; flashVertices[vertexIndex + 3] = points[1][1];
        flashVertices[vertexIndex + 4] = points[4][0]; flashVertices[vertexIndex + 5] = points[4][1];
        flashVertices[vertexIndex + 6] = points[0][0]; flashVertices[vertexIndex + 7] = points[0][1];
        flashVertices[vertexIndex + 8] = points[4][0]; flashVertices[vertexIndex + 9] = points[4][1];
        flashVertices[vertexIndex + 10] = points[2][0]; flashVertices[vertexIndex + 11] = points[2][1];
        flashVertices[vertexIndex + 12] = points[2][0]; flashVertices[vertexIndex + 13] = points[2][1];
        flashVertices[vertexIndex + 14] = points[4][0]; flashVertices[vertexIndex + 15] = points[4][1];
        flashVertices[vertexIndex + 16] = points[3][0]; flashVertices[vertexIndex + 17] = points[3][1];
        flashTexCoords[vertexIndex    ] = texCoords[0][0]; flashTexCoords[vertexIndex + 1] = texCoords[0][1];
        flashTexCoords[vertexIndex + 2] = texCoords[1][0]; flashTexCoords[vertexIndex + 3] = texCoords[1][1];
        flashTexCoords[vertexIndex + 4] = texCoords[4][0]; flashTexCoords[vertexIndex + 5] = texCoords[4][1];
        flashTexCoords[vertexIndex + 6] = texCoords[0][0]; flashTexCoords[vertexIndex + 7] = texCoords[0][1];
        flashTexCoords[vertexIndex + 8] = texCoords[4][0]; flashTexCoords[vertexIndex + 9] = texCoords[4][1];
        flashTexCoords[vertexIndex + 10] = texCoords[2][0]; flashTexCoords[vertexIndex + 11] = texCoords[2][1];
        flashTexCoords[vertexIndex + 12] = texCoords[2][0]; flashTexCoords[vertexIndex + 13] = texCoords[2][1];
        flashTexCoords[vertexIndex + 14] = texCoords[4][0]; flashTexCoords[vertexIndex + 15] = texCoords[4][1];
        flashTexCoords[vertexIndex + 16] = texCoords[3][0]; flashTexCoords[vertexIndex + 17] = texCoords[3][1];
        int colorIndex = 0;
        flashColors[colorIndex    ] = colors[0][0] * intensity; flashColors[colorIndex + 1] = colors[0][1] * intensity; flashColors[colorIndex + 2] = colors[0][2] * intensity; flashColors[colorIndex + 3] = colors[0][3] * intensity;
        flashColors[colorIndex + 4] = colors[1][0] * intensity; flashColors[colorIndex + 5] = colors[1][1] * intensity; flashColors[colorIndex + 6] = colors[1][2] * intensity; flashColors[colorIndex + 7] = colors[1][3] * intensity;
        flashColors[colorIndex + 8] = colors[4][0] * intensity; flashColors[colorIndex + 9] = colors[4][1] * intensity; flashColors[colorIndex + 10] = colors[4][2] * intensity; flashColors[colorIndex + 11] = colors[4][3] * intensity;
        flashColors[colorIndex + 12] = colors[0][0] * intensity; flashColors[colorIndex + 13] = colors[0][1] * intensity; flashColors[colorIndex + 14] = colors[0][2] * intensity; flashColors[colorIndex + 15] = colors[0][3] * intensity;
        flashColors[colorIndex + 16] = colors[4][0] * intensity; flashColors[colorIndex + 17] = colors[4][1] * intensity; flashColors[colorIndex + 18] = colors[4][2] * intensity; flashColors[colorIndex + 19] = colors[4][3] * intensity;
        flashColors[colorIndex + 20] = colors[2][0] * intensity; flashColors[colorIndex + 21] = colors[2][1] * intensity; flashColors[colorIndex + 22] = colors[2][2] * intensity; flashColors[colorIndex + 23] = colors[2][3] * intensity;
        flashColors[colorIndex + 24] = colors[2][0] * intensity; flashColors[colorIndex + 25] = colors[2][1] * intensity; flashColors[colorIndex + 26] = colors[2][2] * intensity; flashColors[colorIndex + 27] = colors[2][3] * intensity;
        flashColors[colorIndex + 28] = colors[4][0] * intensity; flashColors[colorIndex + 29] = colors[4][1] * intensity; flashColors[colorIndex + 30] = colors[4][2] * intensity; flashColors[colorIndex + 31] = colors[4][3] * intensity;
        flashColors[colorIndex + 32] = colors[3][0] * intensity; flashColors[colorIndex + 33] = colors[3][1] * intensity; flashColors[colorIndex + 34] = colors[3][2] * intensity; flashColors[colorIndex + 35] = colors[3][3] * intensity;
        flashVerticesBuffer = directBuffer(flashVertices);
        flashTexCoordsBuffer = directBuffer(flashTexCoords);
        flashColorsBuffer = directBuffer(flashColors);
    }

    /**
     * Allocates 4 bytes per float in native byte order and copies the values in.
     */
    private static FloatBuffer directBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the position to the end, so it is reset to 0 for GL to read from the start.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Binds no texture, so it samples whatever is bound, which is idTex2D after update2DTexture.
     * It leaves GL_TEXTURE_2D enabled on return.
     */
    void render(GL10 gl) {
        gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glEnable( GL10.GL_TEXTURE_2D );
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexArrayBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoord2ArrayBuffer);
        // Six unsigned-byte indices draw the two triangles built by renderSetup.
        gl.glDrawElements(GL10.GL_TRIANGLES, numIndices, GL10.GL_UNSIGNED_BYTE, indexArrayBuffer);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Uses 2-component positions and per-vertex colours. It neither enables nor binds a texture,
     * so texturing follows the current GL state, for example left on by render.
     */
    void renderBlueCore(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, flashVerticesBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, flashTexCoordsBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, flashColorsBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 9);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

}
