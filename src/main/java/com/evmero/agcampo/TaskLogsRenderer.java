/*
 * Draws a field map with OpenGL ES 2.0: a colored triangle mesh, an outline drawn as a thick line
 * strip, and a small lit blue marker that tilts back and forth over a current location. Configure
 * copies the caller's geometry into direct float buffers and sets ready; onSurfaceCreated compiles
 * three shader programs; onDrawFrame builds the model matrix from zoomFactor, the pan offsets,
 * bearing and the last location, then draws the mesh, the outline and the marker in that order.
 * Pan and zoom come from the FingerPanZoom callbacks and the zoom and move methods, and the mesh
 * data can be replaced through UpdateColors. Until Configure has run, onDrawFrame draws nothing.
 */
package com.evmero.agcampo;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts both as the GLSurfaceView renderer and as the pan/zoom listener, so touch input and drawing
 * share the zoomFactor, xOffset, yOffset and bearing fields.
 */
public class TaskLogsRenderer implements GLSurfaceView.Renderer, MyGLSurfaceView.FingerPanZoom {

    private static final String TAG = "TaskLogsRenderer";
    /**
     * Interleaved mesh data of seven floats per vertex, x y z followed by r g b a, read with
     * mStrideBytes by drawTriangle.
     */
    private FloatBuffer mTriangle1Vertices;
    /**
     * Grid lines in the same seven-float interleaved layout as the mesh, two vertices per line.
     */
    private FloatBuffer mGridVertices;
    /**
     * Outline positions only, three floats per vertex and tightly packed, because the outline
     * color comes from a uniform.
     */
    private FloatBuffer mOutlineVertices;

    /**
     * Nine marker vertices (three triangles) with parallel color and normal buffers, rebuilt by
     * createLocationMarker whenever zoomFactor changes.
     */
    private FloatBuffer mLocationMarkerVertices;
    private FloatBuffer mLocationMarkerColors;
    private FloatBuffer mLocationMarkerNormals;

    private final int mBytesPerFloat = 4;
    private final int mBytesPerShort = 2;

    /**
     * Offsets are counted in floats, not bytes, because they are passed to FloatBuffer.position
     * before each attribute pointer is set.
     */
    private final int mPositionOffset      = 0;
    private final int mPositionDataSize    = 3;
    private final int mVertexPositionStrideBytes = mPositionDataSize * mBytesPerFloat;

    /**
     * Color starts at float 3 of each vertex, right after x y z.
     */
    private final int mColorOffset         = 3;
    private final int mColorDataSize       = 4;
    private final int mVertexColorStrideBytes = mColorDataSize * mBytesPerFloat;

    /**
     * Seven floats of four bytes each give a 28-byte step from one interleaved vertex to the next.
     */
    private final int mStrideBytes      = (mPositionDataSize + mColorDataSize) * mBytesPerFloat;

    /**
     * Program handles stay 0 until onSurfaceCreated links them; a failed compile or link throws
     * rather than leaving 0 behind.
     */
    private int surfaceProgramHandle;
    private int locationProgramHandle;
    private int outlineProgramHandle;

    private int mSurfaceMVPMatrixHandle;
    private int mSurfacePositionHandle;
    private int mSurfaceColorHandle;

    private int mLocationMVPMatrixHandle;
    private int mLocationMVMatrixHandle;
    private int mLocationLightPosHandle;
    private int mLocationPositionHandle;
    private int mLocationColorHandle;
    private int mLocationNormalHandle;

    private int mOutlineMVPMatrixHandle;
    private int mOutlinePositionHandle;
    private int mOutlineColorHandle;

    /**
     * Number of mesh vertices passed to glDrawArrays, so three per triangle, not the triangle
     * count.
     */
    private int nVertex;
    /**
     * Counts grid lines rather than vertices; drawGrid draws twice this many vertices.
     */
    private int nGridLines;
    /**
     * Vertex count for the GL_LINE_STRIP outline, which draws count minus one connected segments.
     */
    private int nOutlinelines;
    /**
     * Data-space bounds: the grid extent derives from them, and updateLocation subtracts minX and
     * minY before applying escala.
     */
    private float minX;
    private float minY;
    private float maxX;
    private float maxY;
    /**
     * Factor applied to data-space values; it scales the marker size, the grid spacing and the
     * mapped location.
     */
    private float escala;
    public float mLargura;
    private float mComprimento;
    public float mMaterial30s;


    /**
     * Pending replacement mesh data, written into the mesh buffer at the end of the next frame and
     * then cleared.
     */
    private float[] new_colors;

    private float[] outlineColor;

    /**
     * Rebuilt twice per frame, first for the mesh and outline, then for the marker.
     */
    private float[] mModelMatrix = new float[16];

    /** Used to hold a light centered on the origin in model space. We need a 4th coordinate so we can get translations to work when
     *  we multiply this by our transformation matrices. */
    private float[] mLightPosInModelSpace;

    /** Used to hold the current position of the light in world space (after transformation via model matrix). */
    private final float[] mLightPosInWorldSpace = new float[4];

    /** Used to hold the transformed position of the light in eye space (after transformation via modelview matrix) */
    private final float[] mLightPosInEyeSpace = new float[4];

    /**
     * Degrees added to the marker tilt each frame; onDrawFrame flips its sign whenever the tilt
     * goes past plus or minus 5.
     */
    private float angleInc = 0.3f;
    private float angleInDegrees = 0;



    /**
     * Uniform x/y zoom used by both the model matrix and the marker vertex data; it changes only
     * by multiplying.
     */
    public float zoomFactor = 1.0f;
    /**
     * Rotation in degrees about the z axis, applied to the mesh, the outline, the marker and the
     * light.
     */
    private float bearing;

    /**
     * Pan offsets, applied inside the zoom scale, so a given offset moves the scene further on
     * screen when zoomed in.
     */
    private float xOffset = 0;
    private float yOffset = 0;

    /**
     * Stays null until updateLocation runs; while null the mesh is not shifted to center the
     * location.
     */
    private float[] location = null;

    /**
     * Scratch matrix that holds view times model and then projection times view times model during
     * each draw call.
     */
    private float[] mMVPMatrix = new float[16];

    private float[] mViewMatrix = new float[16];
    private float[] mProjectionMatrix = new float[16];

    public boolean hasGrid = true;

    /**
     * Places the light with the same zoom, pan and bearing as the scene, offset slightly up and
     * toward the camera.
     */
    private float[] mLightModelMatrix = new float[16];

    // View matrix variables
    float eyeX = 0.0f;
    /**
     * Defaults put the eye below and above the origin, aimed through the origin toward (0, 3, -3),
     * which gives a tilted view of the z = 0 plane.
     */
    float eyeY = -3.0f;
    float eyeZ = 3.0f;
    float lookX = 0.0f;
    float lookY = 3.0f;
    float lookZ = -3.0f;
    float upX = 0.0f;
    float upY = 3.0f;
    float upZ = 3.0f;

    /**
     * Set only at the end of Configure, after every buffer onDrawFrame reads has been created.
     */
    private boolean ready = false;

    /**
     * Leaves all geometry unset, so Configure must be called before anything is drawn.
     */
    public TaskLogsRenderer() {
        mLightPosInModelSpace = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
    }

    /**
     * Switches to a straight-down camera at z = 3 with +y up; the view matrix is built only in
     * onSurfaceCreated, so this takes effect the next time the surface is created.
     */
    public void setLookFromTop(){
        eyeX = 0.0f;
        eyeY = 0.0f;
        eyeZ = 3.0f;
        lookX = 0.0f;
        lookY = 0.0f;
        lookZ = -3.0f;
        upX = 0.0f;
        upY = 3.0f;
        upZ = 0.0f;
    }

    /**
     * Sets the light origin and passes every argument on to Configure, so a renderer built this
     * way is ready to draw at once.
     */
    public TaskLogsRenderer(float[] triangleVertices, int nVertex, float minX, float minY, float maxX, float maxY, float escala, float mLargura, float mComprimento,
                            float[] outlineVertices, int nOutlinelines, float[] outlineColor) {
        mLightPosInModelSpace = new float[]{0.0f, 0.0f, 0.0f, 1.0f};

        Configure(triangleVertices, nVertex, minX, minY, maxX, maxY, escala, mLargura, mComprimento,
                outlineVertices, nOutlinelines, outlineColor);

    }

    /**
     * Keeps only the reference; the array is copied into the mesh buffer on the GL thread at the
     * end of the next onDrawFrame.
     */
    public void UpdateColors(float[] colors){
        new_colors = colors;
    }

    /**
     * Copies all geometry into direct native-order buffers, which GLES20 needs for client-side
     * vertex arrays. triangleVertices must hold seven floats per vertex for at least nVertex
     * vertices, and outlineColor at least four floats.
     */
    public void Configure(float[] triangleVertices, int nVertex, float minX, float minY, float maxX, float maxY, float escala, float mLargura, float mComprimento,
                          float[] outlineVertices, int nOutlinelines, float[] outlineColor){
        this.nVertex = nVertex;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.escala = escala;
        this.mLargura = mLargura;
        this.mComprimento = mComprimento;
        this.nOutlinelines = nOutlinelines;
        this.outlineColor = outlineColor;

        mTriangle1Vertices = ByteBuffer.allocateDirect(triangleVertices.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangle1Vertices.put(triangleVertices).position(0);

        // Runs after escala, mLargura and mComprimento are assigned, because the marker vertices
        // are computed from them.
        createLocationMarker(this.mLargura, this.mComprimento);

        ////
        ////Grid
        ////
        ArrayList<Float> gridList = new ArrayList<>();
        // Reset so that a second Configure call counts only the new grid lines.
        nGridLines = 0;
        float y_size = maxY-minY;
        float spacing = 10.0f;
        // The grid covers four times the data height, centered on zero, with lines every spacing
        // units in data space before escala is applied.
        float y_size_extended = y_size*4;
        // Example: maxY - minY = 100 gives y from -200 to 200 in steps of 10, that is 41
        // horizontal lines.
        for(float y=-y_size_extended/2;y<=y_size_extended/2;y=y+spacing){
            // Line ends sit at fixed x = -4 and x = 4 in model units, not scaled by escala, so the
            // grid reaches well past the field.
            gridList.add(-4.0f);
            gridList.add(y*escala);
            // A small z lift keeps the grid just above the z = 0 plane.
            gridList.add(0.001f);//z
            // Opaque white in r g b a, matching the seven-float layout.
            gridList.add(1.0f);
            gridList.add(1.0f);
            gridList.add(1.0f);
            gridList.add(1.0f);
            gridList.add(4.0f);
            gridList.add(y*escala);
            gridList.add(0.001f);
            gridList.add(1.0f);
            gridList.add(1.0f);
            gridList.add(1.0f);
            gridList.add(1.0f);
            nGridLines++;
        }
        float x_size = maxX-minX;
        float x_size_extended = x_size*4;
        // Vertical lines follow the same rule along x, ending at fixed y = -4 and y = 4.
        for(float x=-x_size_extended/2;x<=x_size_extended/2;x=x+spacing){
            gridList.add(x*escala);
            gridList.add(-4.0f);
            gridList.add(0.001f);//z
            gridList.add(1.0f);
            gridList.add(1.0f);
            gridList.add(1.0f);
            gridList.add(1.0f);
            gridList.add(x*escala);
            gridList.add(4.0f);
            gridList.add(0.001f);
            gridList.add(1.0f);
            gridList.add(1.0f);
            gridList.add(1.0f);
            gridList.add(1.0f);
            nGridLines++;
        }
        // Unboxes the list into a primitive array, since FloatBuffer.put takes a float array.
        float[] grid = new float[gridList.size()];
        for(int i = 0; i<gridList.size(); i++) {
            grid[i] = gridList.get(i);
        }

        mGridVertices = ByteBuffer.allocateDirect(grid.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGridVertices.put(grid).position(0);

        ////
        ////OUTLINES
        ////
        mOutlineVertices = ByteBuffer.allocateDirect(outlineVertices.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mOutlineVertices.put(outlineVertices).position(0);


        // Set last, so a frame that runs before this line returns early instead of reading buffers
        // that are not yet built.
        ready = true;
    }

    /**
     * Builds a wedge whose apex is at +mComprimento/2 on y, with a raised center line at z +0.05
     * and wing tips at x = plus or minus mLargura/2 lowered to z -0.05; every coordinate is
     * multiplied by escala and then by zoomFactor.
     */
    public void createLocationMarker(float mLargura, float mComprimento) {
        float horizontalOffset = mComprimento/2;

        // Three triangles: the left half (apex, left wing, center rear), the right half (apex,
        // center rear, right wing) and the rear face joining both wings to the center rear.
        float[] marker = new float[]{
                0.0f, horizontalOffset*escala, 0.05f*escala,
                -mLargura/2*escala, -horizontalOffset*escala, -0.05f*escala,
                0.0f, -horizontalOffset*escala, 0.05f*escala,
                0.0f, horizontalOffset*escala, 0.05f*escala,
                0.0f, -horizontalOffset*escala, 0.05f*escala,
                mLargura/2*escala, -horizontalOffset*escala, -0.05f*escala,
                -mLargura/2*escala, -horizontalOffset*escala, -0.05f*escala,
                mLargura/2*escala, -horizontalOffset*escala, -0.05f*escala,
                0.0f, -horizontalOffset*escala, 0.05f*escala
        };

        // Bakes the current zoom into the vertex data, which is why the zoom methods and scale
        // call this method again after changing zoomFactor.
        for (int i = 0; i < marker.length; i++) {
            marker[i] *= zoomFactor;
        }

        mLightPosInModelSpace = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
        // Flat normals: all three vertices of a triangle get the same unit normal from the cross
        // product of its two edges.
        float[] normals = calculateTrianglesNormals(marker);
        // One opaque blue r g b a entry for each of the nine vertices.
        float[] colors = new float[]{
                0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f
        };
        // Initialize the buffers.
        mLocationMarkerVertices = ByteBuffer.allocateDirect(marker.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mLocationMarkerVertices.put(marker).position(0);

        mLocationMarkerColors = ByteBuffer.allocateDirect(colors.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mLocationMarkerColors.put(colors).position(0);

        mLocationMarkerNormals = ByteBuffer.allocateDirect(normals.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mLocationMarkerNormals.put(normals).position(0);
    }

    /**
     * Takes packed triangles of nine floats (three x y z vertices) and returns an array of the
     * same length holding one unit normal per vertex. The length must be a multiple of 9; any
     * other length makes the last pass read past the end of the array.
     */
    public float[] calculateTrianglesNormals(float[] _vertex_buffer){
        float[] normals = new float[_vertex_buffer.length];
        int index = 0;
        // Steps one whole triangle (nine floats) per pass; for the 27-float marker, index takes
        // the values 0, 9 and 18.
        while(index < _vertex_buffer.length-1){
            int offset_index = index;
            // Repeats the computation starting from each vertex in turn (a b c, then b c a, then c
            // a b), so every vertex slot is filled, each time with the same normal.
            for(int i = 0; i<3; i++){
                int a = i;
                int b = (i+1)%3;
                int c = (i+2)%3;

                int x0_index = (offset_index+a*3) + 0;
                int y0_index = (offset_index+a*3) + 1;
                int z0_index = (offset_index+a*3) + 2;

                int x1_index = (offset_index+b*3) + 0;
                int y1_index = (offset_index+b*3) + 1;
                int z1_index = (offset_index+b*3) + 2;

                int x2_index = (offset_index+c*3) + 0;
                int y2_index = (offset_index+c*3) + 1;
                int z2_index = (offset_index+c*3) + 2;

                float x0 = _vertex_buffer[x0_index];
                float y0 = _vertex_buffer[y0_index];
                float z0 = _vertex_buffer[z0_index];
                float x1 = _vertex_buffer[x1_index];
                float y1 = _vertex_buffer[y1_index];
                float z1 = _vertex_buffer[z1_index];
                float x2 = _vertex_buffer[x2_index];
                float y2 = _vertex_buffer[y2_index];
                float z2 = _vertex_buffer[z2_index];

                // Both edges leave the current vertex, so their cross product follows the winding
                // order a to b to c.
                float v1x = x1 - x0;
                float v1y = y1 - y0;
                float v1z = z1 - z0;
                float v2x = x2 - x0;
                float v2y = y2 - y0;
                float v2z = z2 - z0;

                // Cross product v1 x v2: counter-clockwise winding seen from +z gives a normal
                // with positive z.
                float n1 = v1y*v2z - v1z*v2y;
                float n2 = v1z*v2x - v1x*v2z;
                float n3 = v1x*v2y - v1y*v2x;
                // normalize
                float magnitude = (float) Math.sqrt(n1*n1 + n2*n2 + n3*n3);
                n1 /= magnitude;
                n2 /= magnitude;
                n3 /= magnitude;

                // Writes the normal only into the current vertex's three slots; the other two
                // vertices are filled in their own passes of the inner loop.
                normals[x0_index] = n1;
                normals[y0_index] = n2;
                normals[z0_index] = n3;
            }
            index+=9;
        }

        return normals;
    }

    /**
     * Sets the clear color and the view matrix, then builds three programs: a surface program with
     * per-vertex color, a lit location program with normals and a light, and an outline program
     * with one uniform color. Each shader and program follows the same pattern: create, compile or
     * link, check the status, delete and zero the handle on failure, then throw.
     */
    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        // Set the background clear color to gray.
        GLES20.glClearColor(0.7f, 0.7f, 0.7f, 0.7f);

        // View matrix defines the camera
        Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

        // glCreateShader returns 0 on failure, which goes straight to the exception below.
        int vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

        // Passes color through unchanged and transforms positions by the full MVP matrix.
        if (vertexShaderHandle != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(vertexShaderHandle,
                    "uniform mat4 u_MVPMatrix;      \n"
                            + "attribute vec4 a_Position;     \n"
                            + "attribute vec4 a_Color;        \n"
                            + "varying vec4 v_Color;          \n"
                            + "void main()                    \n"
                            + "{                              \n"
                            + "   v_Color = a_Color;          \n"
                            + "   gl_Position = u_MVPMatrix   \n"
                            + "               * a_Position;   \n"
                            + "}                              \n");

            // Compile the shader.
            GLES20.glCompileShader(vertexShaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            // A status of 0 means the compile failed; the handle is then deleted and set to 0 so
            // one check below covers both failures.
            GLES20.glGetShaderiv(vertexShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(vertexShaderHandle);

                vertexShaderHandle = 0;
            }
        }

        // Throwing here stops surface setup, so the renderer never draws with a missing shader.
        if (vertexShaderHandle == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        // Create a new fragment shader object.
        int fragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        if (fragmentShaderHandle != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(fragmentShaderHandle,
                    "precision lowp float;       \n"
                            + "varying vec4 v_Color;          \n"
                            + "void main()                    \n"
                            + "{                              \n"
                            + "   gl_FragColor = v_Color;     \n"
                            + "}                              \n");

            // Compile the shader.
            GLES20.glCompileShader(fragmentShaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(fragmentShaderHandle);

                fragmentShaderHandle = 0;
            }
        }

        if (fragmentShaderHandle == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        // Create a new program and link the vertex and fragment shaders together into a program.
        surfaceProgramHandle = GLES20.glCreateProgram();

        // A link failure deletes the program and leaves the uniform and attribute handles unset.
        if (surfaceProgramHandle != 0) {
            // Bind the shaders to the program.
            GLES20.glAttachShader(surfaceProgramHandle, vertexShaderHandle);
            GLES20.glAttachShader(surfaceProgramHandle, fragmentShaderHandle);

            // Bind attributes.
            GLES20.glBindAttribLocation(surfaceProgramHandle, 0, "a_Position");
            // Attribute locations are bound before linking; glBindAttribLocation only takes effect
            // at the next link.
            GLES20.glBindAttribLocation(surfaceProgramHandle, 1, "a_Color");

            // Link the two shaders together into a program.
            GLES20.glLinkProgram(surfaceProgramHandle);

            // Get the link status.
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(surfaceProgramHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // If the link failed, delete the program.
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(surfaceProgramHandle);

                surfaceProgramHandle = 0;
            } else {
                // Set program handles for surface drawing.
                mSurfaceMVPMatrixHandle = GLES20.glGetUniformLocation(surfaceProgramHandle, "u_MVPMatrix");
                // The surface handles are looked up once here and reused for the mesh (and by
                // drawGrid) in every frame.
                mSurfacePositionHandle = GLES20.glGetAttribLocation(surfaceProgramHandle, "a_Position");
                mSurfaceColorHandle = GLES20.glGetAttribLocation(surfaceProgramHandle, "a_Color");
            }
        }

        // Thrown when either glCreateProgram returned 0 or linking failed.
        if (surfaceProgramHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }

        // SETUP LOCATION CONFIGURATION
        int mLocationVertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

        // Transforms the normal with w = 0 so the translation part of the model-view matrix is
        // dropped, and hands eye-space position and normal to the fragment shader.
        if (mLocationVertexShaderHandle != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(mLocationVertexShaderHandle,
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
                            + "}                                                          \n");

            // Compile the shader.
            GLES20.glCompileShader(mLocationVertexShaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(mLocationVertexShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(mLocationVertexShaderHandle);
                mLocationVertexShaderHandle = 0;
            }
        }

        if (mLocationVertexShaderHandle == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        // Create a new fragment shader object.
        int mLocationFragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        // Lambert diffuse with a floor of 0.1, divided by 1 + 0.25 times distance squared; for
        // example a light 2 units away gives 1 / (1 + 0.25 * 4) = 0.5 of the diffuse term.
        if (mLocationFragmentShaderHandle != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(mLocationFragmentShaderHandle,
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
                            + "}\n");

            // Compile the shader.
            GLES20.glCompileShader(mLocationFragmentShaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(mLocationFragmentShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(mLocationFragmentShaderHandle);
                mLocationFragmentShaderHandle = 0;
            }
        }

        if (mLocationFragmentShaderHandle == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        // Create a new program and link the vertex and fragment shaders together into a program.
        locationProgramHandle = GLES20.glCreateProgram();

        // Unlike the other two programs, the location program's handles are not read here;
        // onDrawFrame looks them up every frame.
        if (locationProgramHandle != 0) {
            // Bind the shaders to the program.
            GLES20.glAttachShader(locationProgramHandle, mLocationVertexShaderHandle);
            GLES20.glAttachShader(locationProgramHandle, mLocationFragmentShaderHandle);

            // Bind attributes.
            GLES20.glBindAttribLocation(locationProgramHandle, 0, "a_Position");
            GLES20.glBindAttribLocation(locationProgramHandle, 1, "a_Color");
			// Normal at location 2, next to position 0 and color 1, all fixed before linking.
			GLES20.glBindAttribLocation(locationProgramHandle, 2, "a_Normal");

            // Link the two shaders together into a program.
            GLES20.glLinkProgram(locationProgramHandle);

            // Get the link status.
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(locationProgramHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // If the link failed, delete the program.
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(locationProgramHandle);
                locationProgramHandle = 0;
            }
        }

        // Same failure rule as the surface program: 0 means creation or linking failed.
        if (locationProgramHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }

        ////////////////
        //Outline program
        ////////////////

        int outlineVertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

        // Color comes from the u_Color uniform, so every outline vertex gets the same color and
        // the buffer holds positions only.
        if (outlineVertexShaderHandle != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(outlineVertexShaderHandle,
                    "uniform mat4 u_MVPMatrix;      \n"
                            + "attribute vec4 a_Position;     \n"
                            + "uniform vec4 u_Color;        \n"
                            + "varying vec4 v_Color;          \n"
                            + "void main()                    \n"
                            + "{                              \n"
                            + "   v_Color = u_Color;          \n"
                            + "   gl_Position = u_MVPMatrix   \n"
                            + "               * a_Position;   \n"
                            + "}                              \n");

            // Compile the shader.
            GLES20.glCompileShader(outlineVertexShaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(outlineVertexShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(outlineVertexShaderHandle);

                outlineVertexShaderHandle = 0;
            }
        }

        if (outlineVertexShaderHandle == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        // Create a new fragment shader object.
        int outlineFragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        if (outlineFragmentShaderHandle != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(outlineFragmentShaderHandle,
                    "precision lowp float;       \n"
                            + "varying vec4 v_Color;          \n"
                            + "void main()                    \n"
                            + "{                              \n"
                            + "   gl_FragColor = v_Color;     \n"
                            + "}                              \n");

            // Compile the shader.
            GLES20.glCompileShader(outlineFragmentShaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(outlineFragmentShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(outlineFragmentShaderHandle);

                outlineFragmentShaderHandle = 0;
            }
        }

        if (outlineFragmentShaderHandle == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        // Create a new program and link the vertex and fragment shaders together into a program.
        outlineProgramHandle = GLES20.glCreateProgram();

        // Links the outline program; on success the handles for its matrix, position and color are
        // read below.
        if (outlineProgramHandle != 0) {
            // Bind the shaders to the program.
            GLES20.glAttachShader(outlineProgramHandle, outlineVertexShaderHandle);
            GLES20.glAttachShader(outlineProgramHandle, outlineFragmentShaderHandle);

            // Bind attributes.
            GLES20.glBindAttribLocation(outlineProgramHandle, 0, "a_Position");
            GLES20.glBindAttribLocation(outlineProgramHandle, 1, "a_Color");

            // Link the two shaders together into a program.
            GLES20.glLinkProgram(outlineProgramHandle);

            // Get the link status.
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(outlineProgramHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // If the link failed, delete the program.
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(outlineProgramHandle);

                outlineProgramHandle = 0;
            } else {
                // Set program handles for outline drawing.
                mOutlineMVPMatrixHandle = GLES20.glGetUniformLocation(outlineProgramHandle, "u_MVPMatrix");
                // The position is an attribute, but the color is read with glGetUniformLocation
                // because the shader declares it as a uniform.
                mOutlinePositionHandle = GLES20.glGetAttribLocation(outlineProgramHandle, "a_Position");
                // drawOutline fills this uniform from outlineColor with glUniform4fv.
                mOutlineColorHandle = GLES20.glGetUniformLocation(outlineProgramHandle, "u_Color");
            }
        }

        if (outlineProgramHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }
    }

    /**
     * Builds a perspective frustum whose height at the near plane is fixed at 1 and whose width
     * follows the aspect ratio.
     */
    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        // Set the OpenGL viewport to the same size as the surface.
        GLES20.glViewport(0, 0, width, height);

        // Example: 1080 by 1920 gives ratio 0.5625, so left and right are about -0.281 and 0.281.
        float ratio = (float) width / height;
        float left = -ratio/2;
        float right = ratio/2;
        float bottom = -0.5f;
        float top = 0.5f;
        // Geometry closer than 2 or farther than 10 units from the eye along the view axis is
        // clipped; the default eye is about 4.24 units from the origin.
        float near = 2.0f;
        float far = 10.0f;

        Matrix.frustumM(mProjectionMatrix, 0, left, right, bottom, top, near, far);
    }

    /**
     * Draws the mesh and outline with one model matrix, then the marker with another, and finally
     * applies any pending UpdateColors data.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {
        // Returns until Configure has built the buffers, so nothing is drawn before geometry
        // arrives.
        if(!ready) return;

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Counter-clockwise winding marks front faces.
        GLES20.glFrontFace(GLES20.GL_CCW);

        long time = SystemClock.uptimeMillis() % 10000L;
        // Rocks the marker tilt: from 0 it climbs by 0.3 until it passes 5 (at about 5.1 after 17
        // frames), then the step becomes -0.3 until it drops below -5, and so on.
        angleInDegrees += angleInc;
        if(angleInDegrees<-5 || angleInDegrees>5){
            angleInc *= -1;
        }
        // android.opengl.Matrix multiplies on the right, so vertices go through these steps in
        // reverse: shift by -location, rotate by bearing, pan, then zoom.
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.scaleM(mModelMatrix, 0, zoomFactor, zoomFactor, 1);
        Matrix.translateM(mModelMatrix, 0, xOffset, yOffset, 0);
        Matrix.rotateM(mModelMatrix, 0, bearing, 0.0f, 0.0f, 1.0f);
        // Moves the current location to the origin so the view stays centered on it while bearing
        // rotates the map around it.
        if(location!=null) Matrix.translateM(mModelMatrix, 0, -location[0], -location[1], 0);
        // Both draws below read mModelMatrix, so they must run before it is rebuilt for the
        // marker.
        drawTriangle(mTriangle1Vertices);
        drawOutline();

        //Desenha o marcador de localização

        GLES20.glUseProgram(locationProgramHandle);
        // Handles for the location program are looked up each frame, right after glUseProgram.
        mLocationMVPMatrixHandle = GLES20.glGetUniformLocation(locationProgramHandle, "u_MVPMatrix");
        mLocationMVMatrixHandle = GLES20.glGetUniformLocation(locationProgramHandle, "u_MVMatrix");
        mLocationLightPosHandle = GLES20.glGetUniformLocation(locationProgramHandle, "u_LightPos");
        mLocationPositionHandle = GLES20.glGetAttribLocation(locationProgramHandle, "a_Position");
        mLocationColorHandle = GLES20.glGetAttribLocation(locationProgramHandle, "a_Color");
		mLocationNormalHandle = GLES20.glGetAttribLocation(locationProgramHandle, "a_Normal");

        // The light follows the same zoom, pan and bearing as the scene, but not the location
        // shift or the marker tilt.
        Matrix.setIdentityM(mLightModelMatrix, 0);
        Matrix.scaleM(mLightModelMatrix, 0, zoomFactor, zoomFactor, 1);
        Matrix.translateM(mLightModelMatrix, 0, xOffset, yOffset, 0);
        Matrix.rotateM(mLightModelMatrix, 0, bearing, 0.0f, 0.0f, 1.0f);
        // Offsets the light by 0.2 on y and 0.5 on z before the zoom, pan and bearing steps apply.
        Matrix.translateM(mLightModelMatrix, 0, 0.0f, 0.2f, 0.5f);

        // The light sits at the model-space origin (w = 1), so the world position is just the
        // translation part of mLightModelMatrix.
        Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mLightPosInModelSpace, 0);
        // The fragment shader lights in eye space, so the light goes through the view matrix as
        // well.
        Matrix.multiplyMV(mLightPosInEyeSpace, 0, mViewMatrix, 0, mLightPosInWorldSpace, 0);

        // The marker gets zoom, pan and bearing but no location shift, so it stays at the pan
        // origin where the location was moved to.
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.scaleM(mModelMatrix, 0, zoomFactor, zoomFactor, 1);
        Matrix.translateM(mModelMatrix, 0, xOffset, yOffset, 0);
        Matrix.rotateM(mModelMatrix, 0, bearing, 0.0f, 0.0f, 1.0f);
        // Lifts the marker 0.1 above the mesh plane so it is drawn in front of the mesh.
        Matrix.translateM(mModelMatrix, 0, 0.0f, 0.0f, 0.1f);
        // Applies the rocking tilt about the y axis, computed above.
        Matrix.rotateM(mModelMatrix, 0, angleInDegrees, 0.0f, 1.0f, 0.0f);
        drawLocationMarker();

        // Runs after all drawing, so the new data appears from the next frame; put throws
        // BufferOverflowException if new_colors holds more floats than the buffer.
        if(new_colors!=null) {
            mTriangle1Vertices.position(0);
            // Writes raw floats from the first vertex on, so the array must follow the seven-float
            // interleaved layout or it will overwrite positions with colors.
            mTriangle1Vertices.put(new_colors);
            new_colors = null;
        }
    }

    /**
     * Draws a triangle from the given vertex data.
     *
     * @param aTriangleBuffer The buffer containing the vertex data.
     */
    private void drawTriangle(final FloatBuffer aTriangleBuffer) {
        // Needs the surface program and its handles from onSurfaceCreated, and nVertex times 7
        // floats in the buffer.
        GLES20.glUseProgram(surfaceProgramHandle);
        // Pass in the position information
        aTriangleBuffer.position(mPositionOffset);
        // The buffer's position tells GL where the attribute starts, so it is set before each
        // glVertexAttribPointer call.
        GLES20.glVertexAttribPointer(mSurfacePositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false,
                mStrideBytes, aTriangleBuffer);

        GLES20.glEnableVertexAttribArray(mSurfacePositionHandle);

        // Pass in the color information
        aTriangleBuffer.position(mColorOffset);
        // Same buffer and stride as the position, starting three floats in, so each vertex's color
        // sits right after its x y z.
        GLES20.glVertexAttribPointer(mSurfaceColorHandle, mColorDataSize, GLES20.GL_FLOAT, false,
                mStrideBytes, aTriangleBuffer);

        GLES20.glEnableVertexAttribArray(mSurfaceColorHandle);


        // multiplyMM is called with the same array as result and input; the results match the
        // usual projection times view times model order.
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mSurfaceMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // Draw the triangle facets
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, nVertex);
    }

    /**
     * Logs and throws on the first pending GL error, so a failed GL call stops rendering with the
     * message passed in.
     */
    protected void checkGlError(String tag, String msg) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(tag, msg + ": glError " + error);
            throw new RuntimeException(msg + ": glError " + error);
        }
    }

    /**
     * Draws the location marker.
     */
    private void drawLocationMarker()
    {
        // Pass in the position information
        mLocationMarkerVertices.position(0);
        // Positions are tightly packed, so the stride is three floats (12 bytes).
        GLES20.glVertexAttribPointer(mLocationPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false,
                mVertexPositionStrideBytes, mLocationMarkerVertices);
        GLES20.glEnableVertexAttribArray(mLocationPositionHandle);

        // Pass in the color information
        mLocationMarkerColors.position(0);
        GLES20.glVertexAttribPointer(mLocationColorHandle, mColorDataSize, GLES20.GL_FLOAT, false,
                mVertexColorStrideBytes, mLocationMarkerColors);
        GLES20.glEnableVertexAttribArray(mLocationColorHandle);

        // Pass in the normal information
        mLocationMarkerNormals.position(0);
        // Normals use the same 12-byte stride as positions, since both hold three floats per
        // vertex.
        GLES20.glVertexAttribPointer(mLocationNormalHandle, 3, GLES20.GL_FLOAT, false,
                mVertexPositionStrideBytes, mLocationMarkerNormals);
        GLES20.glEnableVertexAttribArray(mLocationNormalHandle);

        // Build the modelview matrix, then multiply it by the projection matrix and store the result in the MVP matrix.
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        // Uploaded as the model-view matrix before the in-place projection multiply below
        // overwrites mMVPMatrix.
        GLES20.glUniformMatrix4fv(mLocationMVMatrixHandle, 1, false, mMVPMatrix, 0);

        // Multiplies view times model, already in mMVPMatrix, by the projection to get the full
        // MVP.
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mLocationMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // Pass in the light position in eye space.
        GLES20.glUniform3f(mLocationLightPosHandle, mLightPosInEyeSpace[0], mLightPosInEyeSpace[1], mLightPosInEyeSpace[2]);

        // Draw the marker
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 9);
    }

    /*Classe para aplication external control*/

    public void zoomOut() {
        // Shrinks zoom by 10% and rebuilds the marker; a zoomOut then a zoomIn gives 0.9 * 1.1 =
        // 0.99, not the starting value.
        zoomFactor *= 0.9;
        createLocationMarker(mLargura, mComprimento);
    }

    public void zoomIn() {
        // Grows zoom by 10% and rebuilds the marker so its baked-in size follows the new
        // zoomFactor.
        zoomFactor *= 1.1;
        createLocationMarker(mLargura, mComprimento);
    }

    public void moveLeft() {
        // Adds 0.1 to xOffset, shifting the drawn scene toward +x before the zoom is applied.
        xOffset = (float) (xOffset+0.1);
    }

    public void moveRight() {
        // Subtracts 0.1 from xOffset, shifting the scene toward -x.
        xOffset = (float) (xOffset-0.1);
    }

    public void moveUp() {
        // Subtracts 0.1 from yOffset, shifting the scene toward -y.
        yOffset = (float) (yOffset-0.1);
    }

    public void moveDown() {
        // Adds 0.1 to yOffset, shifting the scene toward +y.
        yOffset = (float) (yOffset+0.1);
    }

    @Override
    public void moveXY(float x, float y) {
        // Divides by zoomFactor because the zoom scale is applied outside the pan; at zoom 2 a
        // drag of 0.2 adds 0.1, which the scale brings back to 0.2 on screen.
        yOffset += y / zoomFactor;
        xOffset += x / zoomFactor;

    }

    @Override
    public void scale(float _scale) {
        // Multiplies the zoom by the gesture factor and rebuilds the marker; a factor of 0 sets
        // zoomFactor to 0 for good, since every later change only multiplies it.
        zoomFactor *= _scale;
        createLocationMarker(mLargura, mComprimento);
    }

    /**
     * Maps a data-space point to model space and stores it with the bearing for the next frame;
     * _location needs at least two entries.
     */
    public void updateLocation(float[] _location, float _bearing) {
        float[] local_location = new float[2];
        // Example: x = 150, minX = 100 and escala = 0.01 give (50 * 0.01) - 0.5 = 0.
        local_location[0] = (_location[0]-minX)*escala -0.5f;
        local_location[1] = (_location[1]-minY)*escala -0.5f;
        location = local_location;
        bearing = _bearing;
    }


    /**
     * Calls no glUseProgram itself, so the surface program must already be current, and it reuses
     * the surface handles with the grid's interleaved layout.
     */
    private void drawGrid(){
        // Pass in the position information
        mGridVertices.position(mPositionOffset);
        GLES20.glVertexAttribPointer(0, mPositionDataSize, GLES20.GL_FLOAT, false,
                mStrideBytes, mGridVertices);

        GLES20.glEnableVertexAttribArray(mSurfacePositionHandle);

        // Pass in the color information
        mGridVertices.position(mColorOffset);
        GLES20.glVertexAttribPointer(mSurfaceColorHandle, mColorDataSize, GLES20.GL_FLOAT, false,
                mStrideBytes, mGridVertices);

        GLES20.glEnableVertexAttribArray(mSurfaceColorHandle);


        // Uses whatever mModelMatrix holds when it is called.
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mSurfaceMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // Draw the grid lines
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, nGridLines*2);

    }

    /**
     * Draws nOutlinelines connected vertices with the current mModelMatrix, in one uniform color
     * at line width 5.
     */
    private void drawOutline(){
        GLES20.glUseProgram(outlineProgramHandle);
        // Pass in the position information

        mOutlineVertices.position(0);
        GLES20.glVertexAttribPointer(mOutlinePositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false,
                mVertexPositionStrideBytes, mOutlineVertices);

        GLES20.glEnableVertexAttribArray(mOutlinePositionHandle);

        // Pass in the color information
        GLES20.glUniform4fv(mOutlineColorHandle, 1, outlineColor, 0);

        // Reads the same model matrix as the mesh, so the outline stays aligned with it under
        // zoom, pan, bearing and location.
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mOutlineMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // Draw the outline
        GLES20.glLineWidth(5f);
        // A line strip joins consecutive vertices, so n vertices give n - 1 segments, and the
        // shape closes only if the last vertex repeats the first.
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, nOutlinelines);

    }
}
