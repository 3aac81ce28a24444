/*
 * Renders, with OpenGL ES 2.0 in a GLSurfaceView, a flat scene made of three parts: per-vertex
 * coloured triangles, outline polylines in one uniform colour, and a lit blue location marker that
 * rocks slowly about its own vertical axis. Geometry arrives through the data constructor or
 * Configure. These fill direct FloatBuffers and then raise the ready flag, which onDrawFrame
 * checks before drawing anything. onSurfaceCreated compiles and links the three shader programs
 * and onSurfaceChanged sets the projection. Each frame then rebuilds the model matrices from the
 * shared zoom, pan, bearing and location fields, which the pan, zoom and updateLocation methods
 * change between frames.
 */
package com.evmero.agcampo;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as both the GLSurfaceView renderer and the FingerPanZoom target, so the gesture callbacks
 * moveXY and scale write the same zoomFactor, xOffset and yOffset fields that each onDrawFrame
 * reads.
 */
public class RecomendacoesRenderer implements GLSurfaceView.Renderer, MyGLSurfaceView.FingerPanZoom {

    /**
     * Leaves ready false, so onDrawFrame returns before clearing or drawing until Configure
     * supplies the geometry.
     */
    public RecomendacoesRenderer() {
        ready = false;
    }

    /**
     * Builds every buffer at once and sets ready at the end. coordenadas must hold seven floats
     * per vertex (x, y, z, r, g, b, a), vrt_outline three floats per vertex, and nOutlinelines the
     * vertex count of each outline strip in order.
     */
    public RecomendacoesRenderer(float[] coordenadas, int nTriangles, float minX, float minY, float maxX, float maxY, float escala, float mLargura, float mComprimento, float[] vrt_outline, ArrayList<Integer> nOutlinelines, float outlineColor[]) {
        this.nTriangles = nTriangles;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.escala = escala;
        this.mLargura = mLargura;
        this.mComprimento = mComprimento;
        this.nOutlinelines = nOutlinelines;
        this.outlineColor = outlineColor;

        // coordenadas
        mTriangle1Vertices = ByteBuffer.allocateDirect(coordenadas.length
                    * mBytesPerFloat)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the buffer position at the end of the data, so it is reset to 0 to start at
        // the first vertex.
        mTriangle1Vertices.put(coordenadas).position(0);

        // location marker
        createLocationMarker(this.mLargura, this.mComprimento);

        // grid
        ArrayList<Float>  grid_pointsL = new ArrayList<Float>();
        nGridLines = 0;
        // Horizontal grid lines: spx runs from -2·(maxY-minY) to +2·(maxY-minY) in steps of 10,
        // and each pass emits one segment from x = -4 to x = 4 at y = spx·escala. For example,
        // maxY-minY = 50 gives spx = -100, -90, …, 100, which is 21 lines, and with escala = 0.01
        // they span y = -1 to 1. A negative range emits none and a zero range emits the single
        // line at 0.
        for (float spx = -4 * (maxY - minY) / 2 ; spx <= 4 * (maxY - minY) / 2; spx += 10.0f) {
            // Each endpoint is seven floats in the same layout as the surface triangles: position
            // with z lifted to 0.001, then opaque white RGBA.
            grid_pointsL.add(-4.0f);
            grid_pointsL.add(spx*escala);
            grid_pointsL.add(0.001f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);

            grid_pointsL.add(4.0f);
            grid_pointsL.add(spx*escala);
            grid_pointsL.add(0.001f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            // nGridLines counts segments, not vertices; drawGrid draws nGridLines·2 vertices.
            nGridLines = nGridLines+1;
        }

        // Vertical grid lines, built the same way from the x range: each spans y = -4 to 4 at x =
        // spy·escala.
        for (float spy = -4 * (maxX - minX) / 2 ; spy <= 4 * (maxX - minX) / 2; spy += 10.0f) {
            grid_pointsL.add(spy*escala);
            grid_pointsL.add(-4.0f);
            grid_pointsL.add(0.001f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);

            grid_pointsL.add(spy*escala);
            grid_pointsL.add(4.0f);
            grid_pointsL.add(0.001f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            nGridLines = nGridLines+1;
        }

        // Unboxes the Float list into a primitive array, since FloatBuffer.put takes float[].
        float[] grid_points = new float[grid_pointsL.size()];
        int j = 0;
        for (float valor : grid_pointsL){
            grid_points[j] = valor;
            j++;
        }

        // Direct buffer in native byte order, which GLES20.glVertexAttribPointer needs for
        // client-side vertex arrays.
        mGridVertices = ByteBuffer.allocateDirect(grid_points.length
                * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGridVertices.put(grid_points).position(0);

        // outline
        mOutlineVertices = ByteBuffer.allocateDirect(vrt_outline.length
                * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mOutlineVertices.put(vrt_outline).position(0);

        // Set last, so the flag only turns true once every buffer that onDrawFrame and drawGrid
        // read exists.
        ready = true;

    }

    // configura alguns parâmetros
    public void Configure(float[] coordenadas, int nTriangles, float minX, float minY,
                          float maxX, float maxY, float escala, float mLargura, float mComprimento,
                          float[] vrt_outline, ArrayList<Integer> nOutlinelines, float outlineColor[]) {

        // alguns parametros
        this.nTriangles = nTriangles;
        // Repeats the data constructor's work so that a renderer made with the no-argument
        // constructor can receive its geometry later. Every buffer is reallocated on each call,
        // and the same layout rules for coordenadas, vrt_outline and nOutlinelines apply.
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.escala = escala;
        this.mLargura = mLargura;
        this.mComprimento = mComprimento;
        this.nOutlinelines = nOutlinelines;
        this.outlineColor = outlineColor;

        // coordenadas triangulos
        mTriangle1Vertices = ByteBuffer.allocateDirect(coordenadas.length * mBytesPerFloat)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangle1Vertices.put(coordenadas).position(0);

        // location marker
        createLocationMarker(this.mLargura, this.mComprimento);

        // grid
        ArrayList<Float>  grid_pointsL = new ArrayList<Float>();
        nGridLines = 0;
        // Same grid construction as in the constructor: 2·range/10 + 1 horizontal segments, then
        // the same count rule for the x range.
        for (float spx = -4 * (maxY - minY) / 2 ; spx <= 4 * (maxY - minY) / 2; spx += 10.0f) {
            grid_pointsL.add(-4.0f);
            grid_pointsL.add(spx * escala);
            grid_pointsL.add(0.001f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);

            grid_pointsL.add(4.0f);
            grid_pointsL.add(spx * escala);
            grid_pointsL.add(0.001f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            nGridLines = nGridLines+1;
        }

        for (float spy = -4 * (maxX - minX) / 2 ; spy <= 4 * (maxX - minX) / 2; spy += 10.0f) {
            grid_pointsL.add(spy * escala);
            grid_pointsL.add(-4.0f);
            grid_pointsL.add(0.001f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);

            grid_pointsL.add(spy * escala);
            grid_pointsL.add(4.0f);
            grid_pointsL.add(0.001f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            grid_pointsL.add(1.0f);
            nGridLines = nGridLines+1;
        }

        float[] grid_points = new float[grid_pointsL.size()];
        int j = 0;
        for (float valor : grid_pointsL){
            grid_points[j] = valor;
            j++;
        }

        mGridVertices = ByteBuffer.allocateDirect(grid_points.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGridVertices.put(grid_points).position(0);

        // outline
        mOutlineVertices = ByteBuffer.allocateDirect(vrt_outline.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mOutlineVertices.put(vrt_outline).position(0);

        // ready is raised only after all the new buffers are in place.
        ready = true;

    }

    // location marker vertices
    public void createLocationMarker(float mLargura, float mComprimento){

        // Builds three triangles (nine vertices, 27 floats): two arm triangles from the tip (0, c)
        // to the left and right base corners, and one base triangle, with z alternating between
        // +0.05 and -0.05. With mLargura = 2, mComprimento = 4 and escala = 0.1, c = 2 and l = 1,
        // so the tip is (0, 0.2, 0.005) and the base corners are (±0.1, -0.2, -0.005).
        float c = mComprimento / 2.0f;
        float l = mLargura / 2.0f;

        float[] v = new float[9 * 3];
        // arm 1 top
        v[0] = 0.0f; v[1] = c * escala;  v[2] =  0.05f * escala;
        v[3] = -l * escala;  v[4] = -c * escala;  v[5] =  -0.05f * escala;
        v[6] = 0.0f; v[7] = -c * escala;  v[8] =  0.05f * escala;

        // arm 2 top
        v[9] =  0.0f; v[10] =  c * escala;  v[11] =  0.05f * escala;
        v[12] = 0.0f; v[13] = -c * escala;  v[14] =  0.05f * escala;
        v[15] = l * escala;  v[16] = -c * escala;  v[17] =  -0.05f * escala;

        // base
        v[18] = -l * escala; v[19] = -c * escala; v[20] = -0.05f * escala;
        v[21] = l * escala; v[22] = -c * escala; v[23] = -0.05f * escala;
        v[24] = 0.0f; v[25] = -c * escala; v[26] = 0.05f * escala;

        // Bakes the current zoomFactor into the vertex data, which is why zoomIn, zoomOut and
        // scale call this method again after they change the zoom.
        for (int j = 0 ; j < v.length ; j++) v[j] = v[j] * zoomFactor;

        // Resets the light to the model-space origin; onDrawFrame places it each frame through
        // mLightModelMatrix.
        mLightPosInModelSpace = new float[]{0.0f, 0.0f, 0.0f, 1.0f};

        // normais
        float[] vertice_normal = calculateTrianglesNormals(v);

        // cor do marcador
        float[] cor = {0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f};

        // The colour array holds one opaque blue RGBA per vertex, 9 × 4 = 36 floats. Positions,
        // colours and normals go into three separate buffers, each read with its own stride in
        // drawLocationMarker.
        mLocationMarkerVertices = ByteBuffer.allocateDirect(v.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mLocationMarkerVertices.put(v).position(0);

        mLocationMarkerColors = ByteBuffer.allocateDirect(cor.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mLocationMarkerColors.put(cor).position(0);

        // Normals use three floats per vertex, the same layout as positions, so drawLocationMarker
        // reads them with the position size and stride.
        mLocationMarkerNormals = ByteBuffer.allocateDirect(vertice_normal.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mLocationMarkerNormals.put(vertice_normal).position(0);

    }

    // per-vertex normals of a triangle list (cross product of the two adjacent edges)
    public float[] calculateTrianglesNormals(float[] in_vertices) {

        // out_normals mirrors the input layout of three floats per vertex and nine per triangle.
        // The input length should be a multiple of 9: with a leftover of two to eight floats, the
        // loop reads past the end and throws ArrayIndexOutOfBoundsException.
        float[] out_normals = new float[in_vertices.length];
        float U[] = new float[3];
        float V[] = new float[3];
        int v1, v2, v3;

        // t steps over triangles. For each vertex v1, the other two are taken in cyclic order, v2
        // = v1+1 and v3 = v1+2 (mod 3). This keeps the winding, so every vertex of a flat triangle
        // gets the same normal.
        for (int t = 0; t < in_vertices.length-1; t += 9) {
            for (int v = 0; v < 3 ; v++){
                v1 = v % 3;
                v2 = (v + 1) % 3;
                v3 = (v + 2) % 3;
                // U and V are the two edges leaving v1. For the triangle (0,0,0), (1,0,0), (0,1,0)
                // at v1 = 0, U = (1,0,0) and V = (0,1,0).
                U[0] = in_vertices[t + v2 * 3 + 0] - in_vertices[t + v1 * 3 + 0];
                U[1] = in_vertices[t + v2 * 3 + 1] - in_vertices[t + v1 * 3 + 1];
                U[2] = in_vertices[t + v2 * 3 + 2] - in_vertices[t + v1 * 3 + 2];
                V[0] = in_vertices[t + v3 * 3 + 0] - in_vertices[t + v1 * 3 + 0];
                V[1] = in_vertices[t + v3 * 3 + 1] - in_vertices[t + v1 * 3 + 1];
                V[2] = in_vertices[t + v3 * 3 + 2] - in_vertices[t + v1 * 3 + 2];
                // Cross product U × V. For the example above it is (0,0,1), pointing towards +z
                // for a triangle wound counter-clockwise when seen from +z.
                float normX = U[1] * V[2] - U[2] * V[1];
                float normY = U[2] * V[0] - U[0] * V[2];
                float normZ = U[0] * V[1] - U[1] * V[0];
                // Normalises to unit length. A degenerate triangle gives module 0, and the float
                // divisions then yield NaN instead of throwing.
                float module = (float) Math.sqrt(normX * normX + normY * normY + normZ * normZ);
                normX /= module;
                normY /= module;
                normZ /= module;
                out_normals[t + v1 * 3 + 0] = normX;
                out_normals[t + v1 * 3 + 1] = normY;
                out_normals[t + v1 * 3 + 2] = normZ;
            }
        }
        return out_normals;
    }

    // atualiza cores dos triangulos
    public void UpdateColors(float[] cores) {
        // Only stores the array; onDrawFrame copies it into mTriangle1Vertices from index 0 after
        // its next draw. The array must therefore use the same seven-float interleaved layout,
        // positions included, and be no longer than that buffer, or put throws
        // BufferOverflowException.
        this.new_colors = cores;
    }

    // @@@@@@@@@@@@@@@@@@@@@@@@
    // inicializa parametros
    // @@@@@@@@@@@@@@@@@@@@@@@@
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

        // Runs whenever the GL context is created, so all three programs are built here; the clear
        // colour is a light grey.
        GLES20.glClearColor(0.7F, 0.7F, 0.7F, 0.7F);

        // The camera sits at (0,-3,3) and looks at (0,3,-3), that is along (0,6,-6), tilted 45°
        // down towards +y. The up vector (0,3,3) is perpendicular to that direction, since 6·3 -
        // 6·3 = 0. The origin lies √18 ≈ 4.24 units from the eye, inside the near 2 and far 10
        // planes set in onSurfaceChanged.
        Matrix.setLookAtM(mViewMatrix, 0,
                0.0f, -3.0f, 3.0f,
                0.0f, 3.0f, -3.0f,
                0.0f, 3.0f, 3.0f);

        // Surface program: multiplies the position by u_MVPMatrix and passes the per-vertex colour
        // straight through.
        int vertexSurfaceHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (vertexSurfaceHandle != 0) {
            final String vertexSurfaceShader =
                    "uniform mat4 u_MVPMatrix;      \n"
                            + "attribute vec4 a_Position;     \n"
                            + "attribute vec4 a_Color;        \n"
                            + "varying vec4 v_Color;          \n"
                            + "void main()                    \n"
                            + "{                              \n"
                            + "   v_Color = a_Color;          \n"
                            + "   gl_Position = u_MVPMatrix   \n"
                            + "               * a_Position;   \n"
                            + "}                              \n";

            GLES20.glShaderSource(vertexSurfaceHandle, vertexSurfaceShader);
            GLES20.glCompileShader(vertexSurfaceHandle);

            // A failed compile deletes the shader and zeroes the handle, so the single check below
            // covers both glCreateShader returning 0 and a compile error.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexSurfaceHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(vertexSurfaceHandle);
                vertexSurfaceHandle = 0;
            }
        }
        if (vertexSurfaceHandle == 0) {
            // Any shader or link failure throws from onSurfaceCreated, so no program handle is
            // left half built.
            throw new RuntimeException("Error creating vertex shader.");
        }

        int fragmentSurfaceHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (fragmentSurfaceHandle != 0) {
            final String fragmentSurfaceShader =
                    "precision lowp float;       \n"
                            + "varying vec4 v_Color;          \n"
                            + "void main()                    \n"
                            + "{                              \n"
                            + "   gl_FragColor = v_Color;     \n"
                            + "}                              \n";

            GLES20.glShaderSource(fragmentSurfaceHandle, fragmentSurfaceShader);
            GLES20.glCompileShader(fragmentSurfaceHandle);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentSurfaceHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(fragmentSurfaceHandle);
                fragmentSurfaceHandle = 0;
            }
        }

        if (fragmentSurfaceHandle == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        surfaceProgramHandle = GLES20.glCreateProgram();
        if (surfaceProgramHandle != 0) {
            // glBindAttribLocation only takes effect at the next link, so it must come before
            // glLinkProgram; a_Position is fixed at 0 and a_Color at 1.
            GLES20.glAttachShader(surfaceProgramHandle, vertexSurfaceHandle);
            GLES20.glAttachShader(surfaceProgramHandle, fragmentSurfaceHandle);
            GLES20.glBindAttribLocation(surfaceProgramHandle, 0, "a_Position");
            GLES20.glBindAttribLocation(surfaceProgramHandle, 1, "a_Color");
            GLES20.glLinkProgram(surfaceProgramHandle);

            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(surfaceProgramHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(surfaceProgramHandle);
                surfaceProgramHandle = 0;
            }
        }

        if (surfaceProgramHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }

        // Marker program: passes the eye-space position and normal (through u_MVMatrix) to the
        // fragment shader for per-fragment diffuse lighting.
        int vertexLocationHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (vertexLocationHandle != 0) {
            final String vertexLocationShader =
                    "uniform mat4 u_MVPMatrix;      \n"
                            + "uniform mat4 u_MVMatrix;       \n"
                            + "attribute vec4 a_Position;     \n"
                            + "attribute vec4 a_Color;        \n"
                            + "attribute vec3 a_Normal;       \n"
                            + "varying vec3 v_Position;       \n"
                            + "varying vec4 v_Color;          \n"
                            + "varying vec3 v_Normal;         \n"
                            + "void main()                                                \n"
                            + "{                                                          \n"
                            + "   v_Position = vec3(u_MVMatrix * a_Position);             \n"
                            + "   v_Color = a_Color;                                      \n"
                            + "   v_Normal = vec3(u_MVMatrix * vec4(a_Normal, 0.0));      \n"
                            + "   gl_Position = u_MVPMatrix * a_Position;                 \n"
                            + "}                                                          \n";

            GLES20.glShaderSource(vertexLocationHandle, vertexLocationShader);
            GLES20.glCompileShader(vertexLocationHandle);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexLocationHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(vertexLocationHandle);
                vertexLocationHandle = 0;
            }
        }

        if (vertexLocationHandle == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        int fragmentLocationHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (fragmentLocationHandle != 0) {

            // diffuse is the cosine between the normal and the light direction, with a floor of
            // 0.1, scaled by 1 / (1 + 0.25·d²). For a fragment facing the light at distance 2,
            // this is 1 / (1 + 1) = 0.5, so the blue drops to half.
            final String fragmentLocationShader =
                    "precision mediump float;       \n"
                            + "uniform vec3 u_LightPos;       \n"
                            + "varying vec3 v_Position;\t\t\n"
                            + "varying vec4 v_Color;          \n"
                            + "varying vec3 v_Normal;         \n"
                            + "void main()                    \n"
                            + "{                              \n"
                            + "   float distance = length(u_LightPos - v_Position);                  \n"
                            + "   vec3 lightVector = normalize(u_LightPos - v_Position);             \n"
                            + "   float diffuse = max(dot(v_Normal, lightVector), 0.1);              \n"
                            + "   diffuse = diffuse * (1.0 / (1.0 + (0.25 * distance * distance)));  \n"
                            + "   gl_FragColor = v_Color * diffuse;                                  \n"
                            + "}\n";

            GLES20.glShaderSource(fragmentLocationHandle, fragmentLocationShader);
            GLES20.glCompileShader(fragmentLocationHandle);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentLocationHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(fragmentLocationHandle);
                fragmentLocationHandle = 0;
            }
        }

        if (fragmentLocationHandle == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        locationProgramHandle = GLES20.glCreateProgram();
        if (locationProgramHandle != 0) {
            GLES20.glAttachShader(locationProgramHandle, vertexLocationHandle);
            GLES20.glAttachShader(locationProgramHandle, fragmentLocationHandle);
            GLES20.glBindAttribLocation(locationProgramHandle, 0, "a_Position");
            GLES20.glBindAttribLocation(locationProgramHandle, 1, "a_Color");
            GLES20.glBindAttribLocation(locationProgramHandle, 2, "a_Normal");
            GLES20.glLinkProgram(locationProgramHandle);

            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(locationProgramHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(locationProgramHandle);
                locationProgramHandle = 0;
            }
        }

        if (locationProgramHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }

        // Outline program: the colour comes from the u_Color uniform, so every outline strip is
        // drawn in outlineColor.
        int vertexOutlineHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (vertexOutlineHandle != 0) {
            final String vertexOutlineShader =
                    "uniform mat4 u_MVPMatrix;      \n"
                            + "attribute vec4 a_Position;     \n"
                            + "uniform vec4 u_Color;        \n"
                            + "varying vec4 v_Color;          \n"
                            + "void main()                    \n"
                            + "{                              \n"
                            + "   v_Color = u_Color;          \n"
                            + "   gl_Position = u_MVPMatrix   \n"
                            + "               * a_Position;   \n"
                            + "}                              \n";

            GLES20.glShaderSource(vertexOutlineHandle, vertexOutlineShader);
            GLES20.glCompileShader(vertexOutlineHandle);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexOutlineHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(vertexOutlineHandle);
                vertexOutlineHandle = 0;
            }
        }

        if (vertexOutlineHandle == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        int fragmentOutlineHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (fragmentOutlineHandle != 0) {
            final String fragmentOutlineShader =
                    "precision lowp float;       \n"
                            + "varying vec4 v_Color;          \n"
                            + "void main()                    \n"
                            + "{                              \n"
                            + "   gl_FragColor = v_Color;     \n"
                            + "}                              \n";

            GLES20.glShaderSource(fragmentOutlineHandle, fragmentOutlineShader);
            GLES20.glCompileShader(fragmentOutlineHandle);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentOutlineHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(fragmentOutlineHandle);
                fragmentOutlineHandle = 0;
            }
        }

        if (fragmentOutlineHandle == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        outlineProgramHandle = GLES20.glCreateProgram();
        if (outlineProgramHandle != 0) {
            GLES20.glAttachShader(outlineProgramHandle, vertexOutlineHandle);
            GLES20.glAttachShader(outlineProgramHandle, fragmentOutlineHandle);
            GLES20.glBindAttribLocation(outlineProgramHandle, 0, "a_Position");
            GLES20.glBindAttribLocation(outlineProgramHandle, 1, "a_Color");
            GLES20.glLinkProgram(outlineProgramHandle);

            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(outlineProgramHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(outlineProgramHandle);
                outlineProgramHandle = 0;
            }

            else{
                // The surface and marker handles are fetched every frame in onDrawFrame, but the
                // outline handles are looked up only once, here, after a successful link.
                mOutlineMVPMatrixHandle = GLES20.glGetUniformLocation(outlineProgramHandle, "u_MVPMatrix");
                mOutlinePositionHandle = GLES20.glGetAttribLocation(outlineProgramHandle, "a_Position");
                mOutlineColorHandle = GLES20.glGetUniformLocation(outlineProgramHandle, "u_Color");
            }

        }

        if (outlineProgramHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }
    }

    // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
    // este metodo é chamado sempre que o ecrâ é rodado
    // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {

        GLES20.glViewport(0, 0, width, height);

        // The frustum is one unit tall and ratio units wide at the near plane, so the scene keeps
        // the view's aspect. For example, 1080 × 1920 gives ratio 0.5625 and left/right ±0.28125.
        // A height of 0 makes ratio infinite, or NaN if the width is also 0.
        final float ratio = (float) width / height;
        final float left = -ratio / 2.0f;
        final float right = ratio / 2.0f;
        final float bottom = -0.5f;
        final float top = 0.5f;
        final float near = 2.0f;
        final float far = 10.0f;

        Matrix.frustumM(mProjectionMatrix, 0, left, right, bottom, top, near, far);

    }

    // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
    // este método desenha os triangulos com cores
    // chama drawOutline, drawTriangle, drawLocationMarker
    // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@#
    @Override
    public void onDrawFrame(GL10 unused) {

        // if parameters not ready, do not draw
        if(!ready) return;

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        long time = SystemClock.uptimeMillis() % 10000L;
        // Rocks the marker: angleInDegrees moves 0.3° per frame and the step reverses once it
        // passes ±5°. From 0 it reaches about 5.1 after 17 frames, then swings back to about -5.1
        // over the next 34.
        angleInDegrees += angleInc;
        if(angleInDegrees < -5.0f || angleInDegrees > 5.0f) angleInc = - angleInc;

        // The surface program's uniform and attribute handles are queried by name every frame,
        // before drawTriangle uses them.
        GLES20.glUseProgram(surfaceProgramHandle);
        mSurfaceMVPMatrixHandle = GLES20.glGetUniformLocation(surfaceProgramHandle, "u_MVPMatrix");
        mSurfacePositionHandle = GLES20.glGetAttribLocation(surfaceProgramHandle, "a_Position");
        mSurfaceColorHandle = GLES20.glGetAttribLocation(surfaceProgramHandle, "a_Color");

        // Model matrix for the surface: zoom, pan, bearing and current location
        Matrix.setIdentityM(mModelMatrix, 0);

        // Matrix calls post-multiply, so a vertex is transformed in reverse order: shifted by
        // -location, rotated by bearing degrees about z, panned by the offsets, then scaled by
        // zoomFactor. Because the pan is scaled too, an offset of 0.1 moves the scene by
        // 0.1·zoomFactor.
        Matrix.scaleM(mModelMatrix,0, zoomFactor, zoomFactor, 1.0f);
        Matrix.translateM(mModelMatrix, 0, xOffset, yOffset, 0.0f);
        Matrix.rotateM(mModelMatrix, 0, bearing, 0.0f,0.0f,1.0f);
        // While updateLocation has not run, location is null and the scene is not shifted.
        if(location != null) {
            Matrix.translateM(mModelMatrix, 0, -location[0], -location[1], 0.0f);
        }

        // Draw the object
        drawTriangle(mTriangle1Vertices);

        // draws outline
        drawOutline();

        // Set our per-vertex lighting program.
        GLES20.glUseProgram(locationProgramHandle);
        // The surface and outline were drawn with the model matrix built above. That matrix is
        // reset further down for the marker, so both of those draws have to stay before the reset.
        // The marker program's handles are likewise looked up by name each frame.
        mLocationMVPMatrixHandle = GLES20.glGetUniformLocation(locationProgramHandle, "u_MVPMatrix");
        mLocationMVMatrixHandle = GLES20.glGetUniformLocation(locationProgramHandle, "u_MVMatrix");
        mLocationLightPosHandle = GLES20.glGetUniformLocation(locationProgramHandle, "u_LightPos");
        mLocationPositionHandle = GLES20.glGetAttribLocation(locationProgramHandle, "a_Position");
        mLocationColorHandle = GLES20.glGetAttribLocation(locationProgramHandle, "a_Color");
        mLocationNormalHandle = GLES20.glGetAttribLocation(locationProgramHandle, "a_Normal");

        // Calculate position of the light. Rotate and then push into the distance.
        Matrix.setIdentityM(mLightModelMatrix, 0);

        // The light takes the same zoom, pan and bearing as the marker, offset 0.2 along y and 0.5
        // along z. Because mLightPosInModelSpace is the origin, the result is just this matrix's
        // translation column.
        Matrix.scaleM(mLightModelMatrix,0, zoomFactor, zoomFactor, 1.0f);
        Matrix.translateM(mLightModelMatrix, 0, xOffset, yOffset, 0.0f);
        Matrix.rotateM(mLightModelMatrix, 0, bearing, 0.0f,0.0f,1.0f);
        Matrix.translateM(mLightModelMatrix, 0, 0.0f, 0.2f, 0.5f);

        // Model space to world, then world to eye space with the view matrix, because the fragment
        // shader compares the light with eye-space positions from u_MVMatrix.
        Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mLightPosInModelSpace, 0);
        Matrix.multiplyMV(mLightPosInEyeSpace, 0, mViewMatrix, 0, mLightPosInWorldSpace, 0);

        // Draw a location pointer
        Matrix.setIdentityM(mModelMatrix, 0);

        // chamar para actualizar para a sua localização

        Matrix.scaleM(mModelMatrix,0, zoomFactor, zoomFactor, 1.0f);
        // Same zoom, pan and bearing as the surface but without the -location shift, so the marker
        // stays where the current location is drawn.
        Matrix.translateM(mModelMatrix, 0, xOffset, yOffset, 0.0f);
        Matrix.rotateM(mModelMatrix, 0, bearing, 0.0f,0.0f,1.0f);

        // Lifts the marker 0.01 in z, then applies the rocking angle about its own y axis.
        Matrix.translateM(mModelMatrix, 0, 0.0f, 0.0f, 0.01f);
        Matrix.rotateM(mModelMatrix, 0, angleInDegrees, 0.0f, 1.0f, 0.0f);

        drawLocationMarker();

        // write pending new data into the triangle buffer
        if(new_colors!=null) {
            // Applied after drawing, so the new data shows from the next frame. put starts at
            // index 0 and overwrites the buffer in place, and clearing new_colors makes each
            // update apply only once.
            mTriangle1Vertices.position(0);
            mTriangle1Vertices.put(new_colors);
            new_colors = null;
        }

    }

    // @@@@@@@@@@@@@@@@@@@@@@
    // this method draws lines
    //@@@@@@@@@@@@@@@@@@@@@@@@
    private void drawOutline(){

        GLES20.glUseProgram(outlineProgramHandle);

        // Outline vertices are packed xyz triples, hence the 12-byte stride instead of the 28-byte
        // surface stride.
        mOutlineVertices.position(mPositionOffset);
        GLES20.glVertexAttribPointer(mOutlinePositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false,
                mVertexPositionStrideBytes, mOutlineVertices);
        GLES20.glEnableVertexAttribArray(mOutlinePositionHandle);

        // A single vec4 colour covers every strip, so outlineColor needs at least four floats.
        GLES20.glUniform4fv(mOutlineColorHandle, 1, outlineColor, 0);

        // Builds projection · view · model in mMVPMatrix from whatever model matrix onDrawFrame
        // left in place.
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mOutlineMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glLineWidth(5.0f);
        // nOutlinelines holds the vertex count of each strip, stored back to back. [4, 3] draws
        // vertices 0–3 as one strip and 4–6 as another, so separate outlines are not joined; an
        // empty list draws nothing.
        int vertices_count = 0;
        int n_vertices;
        for(int i=0;i<nOutlinelines.size();i++){
            n_vertices = nOutlinelines.get(i);
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, vertices_count, n_vertices);
            vertices_count += n_vertices;
        }

    }

    // @@@@@@@@@@@@@@@@
    // this methos draw triangles
    //@@@@@@@@@@@@@@@@@@
    private void drawTriangle(final FloatBuffer aTriangleBuffer) {

        // Pass in the position information
        aTriangleBuffer.position(mPositionOffset);
        // Each vertex is seven floats (28 bytes), xyz at float 0 and RGBA at float 3. The buffer
        // position set just before marks where GL starts reading, so vertex k's colour comes from
        // floats 7k+3 to 7k+6.
        GLES20.glVertexAttribPointer(mSurfacePositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false,
                mStrideBytes, aTriangleBuffer);

        GLES20.glEnableVertexAttribArray(mSurfacePositionHandle);

        // Pass in the color information
        aTriangleBuffer.position(mColorOffset);
        GLES20.glVertexAttribPointer(mSurfaceColorHandle, mColorDataSize, GLES20.GL_FLOAT, false,
                mStrideBytes, aTriangleBuffer);

        GLES20.glEnableVertexAttribArray(mSurfaceColorHandle);

        // This multiplies the view matrix by the model matrix, and stores the result in the MVP matrix
        // (which currently contains model * view).
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        // This multiplies the modelview matrix by the projection matrix, and stores the result in the MVP matrix
        // (which now contains model * view * projection).
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(mSurfaceMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // nTriangles is used directly as the vertex count, which GL_TRIANGLES consumes three at a
        // time; for example, 30 draws 10 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, nTriangles);
        GLES20.glDisableVertexAttribArray(mSurfacePositionHandle);
        GLES20.glDisableVertexAttribArray(mSurfaceColorHandle);

    }

    // @@@@@@@@@@@@@@@@@@@@@
    // draw the location povider
    // @@@@@@@@@@@@@@@@@@@@@
    private void drawLocationMarker(){

        // Pass in the position information
        mLocationMarkerVertices.position(mPositionOffset);
        // Positions, colours and normals come from three separate buffers with strides of 12, 16
        // and 12 bytes.
        GLES20.glVertexAttribPointer(mLocationPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, mVertexPositionStrideBytes, mLocationMarkerVertices);
        GLES20.glEnableVertexAttribArray(mLocationPositionHandle);

        // Pass in the color information
        mLocationMarkerColors.position(0);
        GLES20.glVertexAttribPointer(mLocationColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, mVertexColorStrideBytes, mLocationMarkerColors);
        GLES20.glEnableVertexAttribArray(mLocationColorHandle);

        // Pass in the normal information
        mLocationMarkerNormals .position(0);
        GLES20.glVertexAttribPointer(mLocationNormalHandle, mPositionDataSize, GLES20.GL_FLOAT, false, mVertexPositionStrideBytes, mLocationMarkerNormals );
        GLES20.glEnableVertexAttribArray(mLocationNormalHandle);

        // Pass in the modelview matrix.
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        // mMVPMatrix first holds view · model and is uploaded as u_MVMatrix. The next multiply
        // turns it into the full MVP in place, so this upload must come first.
        GLES20.glUniformMatrix4fv(mLocationMVMatrixHandle, 1, false, mMVPMatrix, 0);

        // This multiplies the modelview matrix by the projection matrix, and stores the result in the MVP matrix
        // (which now contains model * view * projection).
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mLocationMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // Pass in the light position in eye space.
        GLES20.glUniform3f(mLocationLightPosHandle, mLightPosInEyeSpace[0], mLightPosInEyeSpace[1], mLightPosInEyeSpace[2]);

        // Draw the point.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 9);

    }

    // @@@@@@@@@@@@@
    // zoom
    // @@@@@@@@@@@@@
    public void zoomOut() {
        // Multiplies the zoom by 0.9, while zoomIn multiplies by 1.1, which is not its inverse:
        // one step in and one out leaves 1.1 × 0.9 = 0.99 of the previous zoom. The marker is
        // rebuilt because its vertices carry zoomFactor.
        zoomFactor = (float) (zoomFactor*0.9);
        createLocationMarker(mLargura, mComprimento);
    }

    public void zoomIn() {
        zoomFactor = (float) (zoomFactor*(1.1));
        createLocationMarker(mLargura, mComprimento);
    }

    // @@@@@@@@@@@@@@
    // pan screen
    // @@@@@@@@@@@@@@
    public void moveLeft() {
        // Moves 0.1 in pre-zoom units, because the pan comes before the scale in the model matrix;
        // on screen this is 0.1·zoomFactor.
        xOffset += 0.1;
    }

    public void moveRight() {
        xOffset -= 0.1;
    }

    public void moveUp() {
        yOffset -= 0.1;
    }

    public void moveDown() {
        yOffset += 0.1;
    }

    // pan screen 2
    @Override
    public void moveXY(float moveX, float moveY){
        // Divides by zoomFactor so that, after the model matrix scales the pan, the scene shifts
        // by exactly moveX and moveY at any zoom.
        yOffset += moveY/(zoomFactor);
        xOffset += moveX/(zoomFactor);
    }

    // zoom 2
    @Override
    public void scale(float detectorescala){
        // The gesture's factor compounds onto the zoom, so two pinches of 1.2 give 1.44; the
        // marker is rebuilt for the new zoom.
        zoomFactor *= detectorescala;
        createLocationMarker(mLargura, mComprimento);
    }

    public void updateLocation(float[] newLocation, float newbearing){

        // calculate location according to current scale and positioning
        float[] cartesianas = new float[2];
        // Shifts the raw coordinate by the data minimum, scales it by escala and subtracts 0.5.
        // With minX = 100, escala = 0.01 and x = 150, cartesianas[0] = 0.5 - 0.5 = 0. newLocation
        // needs at least two elements.
        cartesianas[0] = ((newLocation[0]-minX) * escala) - 0.5f;
        cartesianas[1] = ((newLocation[1]-minY) * escala) - 0.5f;
        location = cartesianas;

        // bearing is in degrees, as Matrix.rotateM expects, and turns the surface and marker about
        // z from the next frame.
        bearing = newbearing;

    }

    // not used for now
    private void drawGrid(){

        // Pass in the position information
        mGridVertices.position(mPositionOffset);
        // Reads the grid's seven-float vertices through the surface program's handles, so the
        // surface program must be in use and its handles fetched, as onDrawFrame does. Index 0 is
        // the location bound to a_Position.
        GLES20.glVertexAttribPointer(0, mPositionDataSize, GLES20.GL_FLOAT, false, mStrideBytes, mGridVertices);
        GLES20.glEnableVertexAttribArray(mSurfacePositionHandle);

        // Pass in the color information
        mGridVertices.position(mColorOffset);
        // The grid colour starts at float 3 of each vertex, the same offset drawTriangle uses.
        GLES20.glVertexAttribPointer(mSurfaceColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, mStrideBytes, mGridVertices);

        GLES20.glEnableVertexAttribArray(mSurfaceColorHandle);

        // This multiplies the view matrix by the model matrix, and stores the result in the MVP matrix
        // (which currently contains model * view).
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        // This multiplies the modelview matrix by the projection matrix, and stores the result in the MVP matrix
        // (which now contains model * view * projection).
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(mSurfaceMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // Draw the grid lines
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, nGridLines * 2);

    }

    // constants
    private final int mBytesPerFloat = 4;

    // Offset of the position data.
    private final int mPositionOffset = 0;

    // Size of the position data in elements.
    private final int mPositionDataSize = 3;

    // Stride information
    private final int mVertexPositionStrideBytes = mPositionDataSize * mBytesPerFloat;

    // Offset of the color data.
    private final int mColorOffset = 3;

    // Size of the color data in elements.
    private final int mColorDataSize = 4;

    // Stride information
    private final int mVertexColorStrideBytes = mColorDataSize * mBytesPerFloat;

    // Stride information
    private final int mStrideBytes = 7 * mBytesPerFloat;

    /**
     * Gate for onDrawFrame, set only after the triangle, outline, grid and marker buffers all
     * exist.
     */
    private boolean ready = false;

    // new triangle data waiting to be written into the buffer
    private float[] new_colors;

    public float mMaterial30s;

    // values for perspective
    private float zoomFactor = 1.0f;
    /**
     * Pan offsets in pre-zoom model units, changed by the move methods and moveXY.
     */
    private float xOffset = 0, yOffset = 0;

    // current location; (0,0) location is center of the screen
    private float[] location = null;

    // OpenGL handles to shader
    private int surfaceProgramHandle, locationProgramHandle, outlineProgramHandle;

    // Matrix handles
    private int mSurfaceMVPMatrixHandle, mSurfacePositionHandle, mSurfaceColorHandle;
    private int mLocationMVPMatrixHandle, mLocationMVMatrixHandle,
            mLocationLightPosHandle, mLocationPositionHandle, mLocationColorHandle, mLocationNormalHandle;
    private int mOutlineMVPMatrixHandle, mOutlinePositionHandle, mOutlineColorHandle;

    // vertices
    private int nTriangles;
    /**
     * mTriangle1Vertices and mGridVertices are interleaved at seven floats per vertex; the marker
     * buffers hold three or four floats per vertex and mOutlineVertices holds three.
     */
    private FloatBuffer mTriangle1Vertices, mLocationMarkerVertices, mLocationMarkerColors, mLocationMarkerNormals, mOutlineVertices,
            mGridVertices;
    private int nGridLines;

    // store the scale and other parameters
    public float mLargura;
    /**
     * minX, minY and escala convert raw coordinates into scene units in updateLocation, and escala
     * also sizes the grid and marker.
     */
    private float mComprimento, minX, minY, maxX, maxY, escala;

    // store the cartesian lines to be drawn
    private ArrayList<Integer> nOutlinelines ;
    /**
     * RGBA colour for all outline strips, uploaded as one vec4.
     */
    private float[] outlineColor;

    // matrices
    private float[] mModelMatrix = new float[16];
    private float[] mViewMatrix = new float[16];
    private float[] mProjectionMatrix = new float[16];
    /**
     * Scratch matrix reused by each draw method: it holds view · model first, then projection ·
     * view · model.
     */
    private float[] mMVPMatrix = new float[16];

    // Light & Location Marker
    private float[] mLightPosInModelSpace = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Recomputed each frame from mLightModelMatrix; the eye-space copy is what reaches u_LightPos.
     */
    private final float[] mLightPosInWorldSpace = new float[4];
    private final float[] mLightPosInEyeSpace = new float[4];
    private float[] mLightModelMatrix = new float[16];

    // @@@@@@
    // animation control
    // @@@@@@
    private float angleInc = 0.3f, angleInDegrees= 0;
    /**
     * Degrees about z, set by updateLocation; it starts at 0.
     */
    private float bearing;

}
