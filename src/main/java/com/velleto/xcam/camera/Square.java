/*
 * Draws white rectangle outlines, one per Rect, onto the current OpenGL ES 2 context. draw
 * converts each Rect's corners from pixel coordinates of a 屏幕宽 by 屏幕高 frame into the shared
 * squareCoords array and copies that array into a new native-order float buffer. It then passes
 * the buffer and the fixed index list to Util, which builds a shader program, draws the outline as
 * a line strip and deletes the program. The GL calls need a context current on the calling thread.
 */
package com.velleto.xcam.camera;

import android.graphics.Rect;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * 正方形绘制类，用于在人脸上绘制方框
 *
 */
public class Square {
    private FloatBuffer vertexBuffer;
    private ShortBuffer drawListBuffer;
    private int 屏幕宽;
    private int 屏幕高;

    /**
     * 数组中每个顶点的坐标数
     */
    static final int COORDS_PER_VERTEX = 3;
    /**
     * These coordinates are static, so all Square instances share and overwrite them; draw
     * replaces only the x and y of each corner, and every z stays 0.
     */
    static float[] squareCoords = {
            -0.5f, 0.5f, 0.0f,   // top left
            -0.5f, -0.5f, 0.0f,   // bottom left
            0.5f, -0.5f, 0.0f,   // bottom right
            0.5f, 0.5f, 0.0f}; // top right
    /**
     * Indices 0,1,2,3,0 visit the four corners and return to the first, closing the outline as a
     * line strip; the final 0 repeats that vertex and adds no visible segment.
     */
    private short drawOrder[] = {0, 1, 2, 3, 0, 0};
    // 设置color
    float color[] = {1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Scales only the x mapping: with ratio 1, x runs from -1 to 1 across the frame width, and
     * with ratio 2 it runs from -2 to 2.
     */
    public int ratio = 1;

    public Square(int 屏幕宽, int 屏幕高) {
        this.屏幕宽 = 屏幕宽;
        this.屏幕高 = 屏幕高;
        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // 顶点的short的数目 * 2个字节
                drawOrder.length * 2);
        // Native order is needed because GL reads this direct buffer as raw memory; rewinding to 0
        // after put lets glDrawElements read all 6 indices from the start.
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);
    }

    public void draw(Rect[] rects) {
        // Null or empty input draws nothing and leaves the shared coordinates unchanged.
        if (rects == null || rects.length == 0) {
            return;
        }
        for (Rect rect : rects) {
            // For a 360 by 640 frame, ratio 1 and a Rect from (90,160) to (270,480): centerX 180
            // minus half the width, 90, gives x 90, and toGLX(90) = -1 + 2*(90/360) = -0.5; corner
            // 0's y is 640 - (320 - 160) = 480, and toGLY(480) = 1 - 2*(480/640) = -0.5.
            squareCoords[0] = toGLX(rect.centerX() - rect.width() / 2);
            squareCoords[1] = toGLY(屏幕高 - (rect.centerY() - rect.height() / 2));
            squareCoords[3] = toGLX(rect.centerX() - rect.width() / 2);
            squareCoords[4] = toGLY(屏幕高 - (rect.centerY() + rect.height() / 2));
            squareCoords[6] = toGLX(rect.centerX() + rect.width() / 2);
            squareCoords[7] = toGLY(屏幕高 - (rect.centerY() + rect.height() / 2));
            squareCoords[9] = toGLX(rect.centerX() + rect.width() / 2);
            squareCoords[10] = toGLY(屏幕高 - (rect.centerY() - rect.height() / 2));
            // A new direct buffer is allocated for every rectangle, sized 12 floats * 4 bytes = 48
            // bytes, and rewound to 0 before GL reads it.
            ByteBuffer bb = ByteBuffer.allocateDirect(
                    // (坐标的数目 * 4个字节)
                    squareCoords.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(squareCoords);
            vertexBuffer.position(0);
            // Each rectangle gets its own draw call, through the five-argument draw that shares
            // the index buffer.
            new Util().draw(COORDS_PER_VERTEX, vertexBuffer, color, drawOrder,
                    drawListBuffer);
        }
    }

    public float toGLX(float x) {
        return -1 * ratio + toGLWidth(x);
    }

    /**
     * Flips the axis: y 0 maps to 1 and y 屏幕高 maps to -1; draw passes values that are already
     * subtracted from 屏幕高.
     */
    public float toGLY(float y) {
        return 1 - toGLHeight(y);
    }

    /**
     * The float parameter makes the division fractional, so 90 / 360 gives 0.25 rather than 0.
     */
    public float toGLWidth(float width) {
        return 2 * (width / 屏幕宽) * ratio;
    }

    public float toGLHeight(float height) {
        return 2 * (height / 屏幕高);
    }

    /**
     * Every draw call compiles both shaders and links a new program, and deletes them once drawn.
     */
    public class Util {
        /**
         * The vertex shader passes positions through unchanged, so vertices must already be in
         * clip space; this is why Square converts pixels with toGLX and toGLY first. The fragment
         * shader fills with the vColor uniform.
         */
        private final String vertexShaderCode = "attribute vec4 vPosition;" +
                "void main() {" +
                "  gl_Position = vPosition;" +
                "}";
        private final String fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "void main() {" +
                        "  gl_FragColor = vColor;" +
                        "}";
        /**
         * Bytes per float; the vertex stride is COORDS_PER_VERTEX * LENGTH = 3 * 4 = 12 bytes.
         */
        private static final int LENGTH = 4 /* length of single float value */;

        /**
         * 加载OpenGL着色器(涉及到GLSL编译，Android OpenGL ES 独有)
         *
         * @param type       着色器的类型(vertex-顶点着色器，fragment-片断着色器)
         * @param shaderCode GLSL源码
         * @return 一个新的着色器
         */
        public int loadShader(int type, String shaderCode) {
            // 创建一个vertex或者fragment着色器类型(GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER)
            int shader = GLES20.glCreateShader(type);
            // 将源码添加到着色器中并编译它
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            return shader;
        }

        public int getVertexShader() {
            // 准备着色器源码
            return loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        }

        public int getFragmentShader() {
            // 准备frame着色器源码
            return loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        }

        public int getProgram() {
            // 准备着色器
            int vertexShader = getVertexShader();
            int fragmentShader = getFragmentShader();
            // 创建一个空的程序OpenGL ES
            int program = GLES20.glCreateProgram();
            // 添加一个vertext类型着色器到program
            GLES20.glAttachShader(program, vertexShader);
            // 添加一个fragment类型着色器到program
            GLES20.glAttachShader(program, fragmentShader);
            // link到OpenGL的ES的program
            GLES20.glLinkProgram(program);
            // 着色器随程序一起删除
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            // OpenGL ES有程序在上下文中直接使用
            GLES20.glUseProgram(program);
            // The program is already in use when returned, so callers can query locations right
            // away; draw deletes it when done.
            return program;
        }

        /**
         * 设置顶点数据
         *
         * @param COORDS_PER_VERTEX 每个顶点有多少个坐标
         * @param vertexBuffer      顶点坐标
         * @param color             颜色
         */
        public void draw(int COORDS_PER_VERTEX, FloatBuffer vertexBuffer, float[] color) {
            // 将program添加到OpenGL ES的环境
            int program = getProgram();
            // 获取vertex着色器中vPosition成员的句柄
            int vPositionHandler = GLES20.glGetAttribLocation(program, "vPosition");
            // 启用指向三角形顶点数组的句柄
            GLES20.glEnableVertexAttribArray(vPositionHandler);
            // 准备三角形的坐标数据
            GLES20
                    .glVertexAttribPointer(vPositionHandler,
                            COORDS_PER_VERTEX,
                            GLES20.GL_FLOAT,
                            false,
                            COORDS_PER_VERTEX * LENGTH,
                            vertexBuffer);
            // 获取fragment着色器中vColor成员的句柄
            int colorHandler = GLES20.glGetUniformLocation(program, "vColor");
            // 设置三角形的颜色
            GLES20.glUniform4fv(colorHandler, 1, color, 0);
            // 绘制三角形
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
            // 禁用指向三角形的 vertex 数组
            GLES20.glDisableVertexAttribArray(vPositionHandler);
            // The program is deleted right after its single draw, so each call builds and frees
            // its own.
            GLES20.glDeleteProgram(program);
        }

        /**
         * 设置顶点数据
         *
         * @param COORDS_PER_VERTEX 每个顶点有多少个坐标
         * @param vertexBuffer      顶点坐标
         * @param color             颜色
         * @param drawOrder         顶点绘制的顺序
         * @param drawListBuffer    顶点绘制的顺序的缓存
         */
        public void draw(int COORDS_PER_VERTEX, FloatBuffer vertexBuffer, float[] color, short[] drawOrder, ShortBuffer drawListBuffer) {
            // 将program添加到OpenGL ES的环境
            int program = getProgram();
            // 获取vertex着色器中vPosition成员的句柄
            int vPositionHandler = GLES20.glGetAttribLocation(program, "vPosition");
            // 启用指向顶点数组的句柄
            GLES20.glEnableVertexAttribArray(vPositionHandler);
            // 准备坐标数据
            GLES20
                    .glVertexAttribPointer(vPositionHandler,
                            COORDS_PER_VERTEX,
                            GLES20.GL_FLOAT,
                            false,
                            COORDS_PER_VERTEX * LENGTH,
                            vertexBuffer);
            // 获取fragment着色器中vColor成员的句柄
            int colorHandler = GLES20.glGetUniformLocation(program, "vColor");
            // 设置颜色
            GLES20.glUniform4fv(colorHandler, 1, color, 0);
            // 按顶点顺序绘制方框线条
            GLES20.glDrawElements(GLES20.GL_LINE_STRIP, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
            // 禁用指向 vertex 数组的句柄
            GLES20.glDisableVertexAttribArray(vPositionHandler);
            GLES20.glDeleteProgram(program);
        }
    }
}
