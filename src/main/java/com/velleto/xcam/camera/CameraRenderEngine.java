/*
 * Draws an external OES texture as a quad that fills the whole viewport. The constructor compiles
 * and links the shader pair and looks up attribute and uniform locations, so it must run on a
 * thread with a current GL ES 2.0 context. drawTexture is then called per frame with a texture
 * transform: it binds the texture to unit 0 and draws four interleaved vertices as a triangle
 * strip.
 */
package com.velleto.xcam.camera;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 把摄像头的OES纹理画成铺满视图的矩形
 */
public class CameraRenderEngine {

    /**
     * Positions pass through unchanged, while each texture coordinate is multiplied by
     * uTextureMatrix, so any crop, flip or rotation of the source is applied here.
     */
    private static final String 顶点着色器 =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoordinate;\n" +
            "uniform mat4 uTextureMatrix;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    vTextureCoord = (uTextureMatrix * aTextureCoordinate).xy;\n" +
            "    gl_Position = aPosition;\n" +
            "}\n";

    /**
     * samplerExternalOES requires the GL_OES_EGL_image_external extension line at the top; a plain
     * sampler2D cannot read an external texture.
     */
    private static final String 片元着色器 =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTextureSampler;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTextureSampler, vTextureCoord);\n" +
            "}\n";

    //每个顶点：x, y, s, t
    private static final float[] 顶点数据 = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };

    private Context context;
    private int 纹理ID;
    private int 程序;
    private FloatBuffer 顶点缓冲;
    private int aPosition;
    private int aTextureCoordinate;
    private int uTextureMatrix;
    private int uTextureSampler;

    public CameraRenderEngine(Context context, int 纹理ID) {
        this.context = context;
        this.纹理ID = 纹理ID;
        // 16 floats × 4 bytes = 64 bytes in a direct buffer in native byte order, which
        // glVertexAttribPointer needs; position(0) after put rewinds it for reading.
        顶点缓冲 = ByteBuffer.allocateDirect(顶点数据.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        顶点缓冲.put(顶点数据).position(0);
        程序 = 创建程序(顶点着色器, 片元着色器);
        aPosition = GLES20.glGetAttribLocation(程序, "aPosition");
        aTextureCoordinate = GLES20.glGetAttribLocation(程序, "aTextureCoordinate");
        uTextureMatrix = GLES20.glGetUniformLocation(程序, "uTextureMatrix");
        uTextureSampler = GLES20.glGetUniformLocation(程序, "uTextureSampler");
    }

    public void drawTexture(float[] 变换矩阵) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(程序);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 纹理ID);
        GLES20.glUniform1i(uTextureSampler, 0);
        // false means no transpose: 16 floats from offset 0 are read column-major.
        GLES20.glUniformMatrix4fv(uTextureMatrix, 1, false, 变换矩阵, 0);

        // Both attributes read the same buffer with a 16-byte stride (four floats per vertex).
        // Starting at float 0 picks x and y, and starting at float 2 picks s and t, from every
        // vertex.
        顶点缓冲.position(0);
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, 顶点缓冲);
        顶点缓冲.position(2);
        GLES20.glEnableVertexAttribArray(aTextureCoordinate);
        GLES20.glVertexAttribPointer(aTextureCoordinate, 2, GLES20.GL_FLOAT, false, 16, 顶点缓冲);

        // Four vertices as a strip give two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Attributes are disabled and the texture unbound, so later GL work on this context does
        // not inherit them.
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoordinate);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Compiles both shaders and links them; a failed link throws with the program info log.
     */
    private static int 创建程序(String 顶点代码, String 片元代码) {
        int 顶点 = 加载着色器(GLES20.GL_VERTEX_SHADER, 顶点代码);
        int 片元 = 加载着色器(GLES20.GL_FRAGMENT_SHADER, 片元代码);
        int 程序 = GLES20.glCreateProgram();
        GLES20.glAttachShader(程序, 顶点);
        GLES20.glAttachShader(程序, 片元);
        GLES20.glLinkProgram(程序);
        int[] 状态 = new int[1];
        GLES20.glGetProgramiv(程序, GLES20.GL_LINK_STATUS, 状态, 0);
        if (状态[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("glLinkProgram failed: " + GLES20.glGetProgramInfoLog(程序));
        }
        return 程序;
    }

    /**
     * Throws with the shader info log when compilation fails, so a shader error surfaces while the
     * engine is being constructed.
     */
    private static int 加载着色器(int 类型, String 代码) {
        int 着色器 = GLES20.glCreateShader(类型);
        GLES20.glShaderSource(着色器, 代码);
        GLES20.glCompileShader(着色器);
        int[] 状态 = new int[1];
        GLES20.glGetShaderiv(着色器, GLES20.GL_COMPILE_STATUS, 状态, 0);
        if (状态[0] == GLES20.GL_FALSE) {
            throw new RuntimeException("glCompileShader failed: " + GLES20.glGetShaderInfoLog(着色器));
        }
        return 着色器;
    }
}
