/*
 * Implements the GL renderer of the wallpaper. onSurfaceCreated compiles the shader program, hands
 * it to CoinSprite, creates the two textures and builds the coins. onSurfaceChanged sets the
 * camera. Each onDrawFrame first waits out AppState.frameDelay, then handles the reload flags that
 * other threads set, then updates every coin and projects it to screen pixels for touch tests. It
 * then draws the background, an optional shadow pass and the coins. A touch is stored in volatile
 * fields on the engine's thread and used on the next frame.
 */
package com.lansavan.fallingmoneywallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.CoinSprite;
import unnamed.MoneyState;
import unnamed.TextureSize;

/**
 * Draws the background and the coins: each frame updates every coin, then draws the shadow pass
 * and the normal pass. Changed settings are picked up on the next frame.
 */
public class CoinRenderer implements GLSurfaceView.Renderer {
    /**
     * The texture coordinate is divided by uTexScale and shifted by uTexPosition to pick one atlas
     * cell. vLight is 1 when u_Lighting is 0. With lighting on, a normal facing the camera gives
     * 0.4 + 0.6 = 1.0 and an edge-on one gives 0.4.
     */
    static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform vec2 uTexScale;\n"
            + "uniform vec2 uTexPosition;\n"
            + "uniform float u_Lighting;\n"
            + "attribute vec4 vPosition;\n"
            + "attribute vec3 vNormal;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying float vLight;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * vPosition;\n"
            + "  vTexCoord = aTextureCoord / uTexScale + uTexPosition;\n"
            + "  float diffuse = abs(normalize(mat3(uMVPMatrix) * vNormal).z);\n"
            + "  vLight = mix(1.0, 0.4 + 0.6 * diffuse, u_Lighting);\n"
            + "}\n";
    // The normal pass sets u_ShadowAlpha to 1; below 1 the coin is drawn as its shadow.
    static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform float u_Alpha;\n"
            + "uniform float u_ShadowAlpha;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying float vLight;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(sTexture, vTexCoord);\n"
            + "  if (u_ShadowAlpha < 1.0) {\n"
            + "    gl_FragColor = vec4(0.0, 0.0, 0.0, color.a * u_ShadowAlpha * 0.5);\n"
            + "  } else {\n"
            + "    gl_FragColor = vec4(color.rgb * vLight, color.a * u_Alpha);\n"
            + "  }\n"
            + "}\n";

    public final Context context;
    public final List<CoinSprite> coins = new ArrayList<CoinSprite>();
    public Bitmap coinBitmap;
    public Bitmap backgroundBitmap;
    /**
     * Both start at 1 and onSurfaceChanged replaces them with the surface size.
     */
    public int width = 1;
    public int height = 1;
    public final float[] viewProjection = new float[16];
    /**
     * Holds the scale only: the quad spans -1 to 1 in clip space, so a scale of 1 fills the screen
     * exactly.
     */
    private final float[] backgroundMatrix = new float[16];
    /**
     * A homogeneous point with w = 1, reused by project so that no array is allocated per coin.
     */
    private final float[] centre = new float[]{0f, 0f, 0f, 1f};
    private final float[] clip = new float[4];
    private final FloatBuffer quadPositions = floatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    /**
     * v runs from 1 at the bottom to 0 at the top, so the bitmap's top row lands at the top of the
     * screen.
     */
    private final FloatBuffer quadTexCoords = floatBuffer(new float[]{0, 1, 1, 1, 0, 0, 1, 0});
    private int coinTexture;
    private int backgroundTexture;
    private int lightingLocation;
    private long lastFrame;
    /**
     * The touch fields are written on the wallpaper engine's thread and read on the GL thread,
     * hence volatile.
     */
    private volatile boolean touched;
    private volatile float touchX;
    private volatile float touchY;

    public CoinRenderer(Context context) {
        this.context = context;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        // The program is linked and in use before CoinSprite gets it.
        CoinSprite.bindProgram(program);
        lightingLocation = GLES20.glGetUniformLocation(program, "u_Lighting");
        CoinSprite.createBuffers();
        CoinSprite.ensureMatrices();
        CoinSprite.enableAttributes();
        // Alpha blending lets transparent atlas pixels and the shadow pass show what was drawn
        // before.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Both texture names must exist before loadTextures uploads into them and before
        // createCoins copies coinTexture into each coin.
        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        coinTexture = textures[0];
        backgroundTexture = textures[1];
        loadTextures();
        createCoins();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.width = width;
        this.height = height;
        float[] projection = new float[16];
        float[] view = new float[16];
        // A 45 degree vertical field of view at the surface's aspect ratio, with near and far
        // planes at 1 and 200.
        Matrix.perspectiveM(projection, 0, 45f, (float) width / height, 1f, 200f);
        // The eye sits at (0, 30, 60) and looks at (0, 12, 0) with y up.
        Matrix.setLookAtM(view, 0, 0f, 30f, 60f, 0f, 12f, 0f, 0f, 1f, 0f);
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Tops up the time since the last frame to frameDelay; with frameDelay 33 and 20 ms
        // already passed, it sleeps 13 ms. An interrupt skips the frame.
        long wait = AppState.frameDelay - (SystemClock.uptimeMillis() - lastFrame);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Taken after the sleep, so the next wait is measured from when this frame actually
        // started.
        lastFrame = SystemClock.uptimeMillis();
        AppState.currentTime = lastFrame;

        // Each flag is cleared before its work so that a request made while the work runs is kept
        // for the next frame.
        if (AppState.reloadObjects) {
            AppState.reloadObjects = false;
            createCoins();
        }
        if (AppState.reloadTextures) {
            AppState.reloadTextures = false;
            loadTextures();
        }
        if (AppState.densityChanged) {
            AppState.densityChanged = false;
            for (CoinSprite coin : coins) {
                // Any atlas cell from 0 to cellCount() - 1 may be chosen after a density change.
                coin.randomPosition(0, cellCount() - 1);
            }
        }
        AppState.horizontalVelocity = CoinSprite.wind * 0.002f;

        // Each coin is updated before it is projected, so the touch test below sees positions from
        // this frame.
        for (CoinSprite coin : coins) {
            coin.update();
            project(coin);
        }
        if (touched) {
            touched = false;
            // The touch radius is a fifth of the shorter side; on a 1080 x 1920 surface that is
            // 216 px.
            float radius = Math.min(width, height) / 5f;
            for (CoinSprite coin : coins) {
                // Coins in WAIT are passed over; any other coin within the radius of the touch
                // starts to vanish.
                if (coin.state != MoneyState.WAIT
                        && Math.hypot(coin.screenPosition.x - touchX, coin.screenPosition.y - touchY) < radius) {
                    coin.setState(MoneyState.VANISH);
                }
            }
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The background is drawn first, and drawBackground replaces the attribute pointers, so
        // the coin attributes are bound again next.
        drawBackground();
        CoinSprite.bindAttributes();
        // Lighting has to be set again because drawBackground sets it to 0.
        GLES20.glUniform1f(lightingLocation, AppState.lighting ? 1f : 0f);
        // The shadow pass runs before the normal pass so the coins cover their own shadows.
        if (AppState.shadowsEnabled) {
            AppState.shadowPass = true;
            for (CoinSprite coin : coins) {
                coin.draw(viewProjection);
            }
        }
        // Reset even when shadows are off, so the normal pass never runs with the shadow flag on.
        AppState.shadowPass = false;
        for (CoinSprite coin : coins) {
            coin.draw(viewProjection);
        }
    }

    /**
     * Coins near the point vanish on the next frame.
     */
    public void touch(float x, float y) {
        touchX = x;
        touchY = y;
        touched = true;
    }

    public void createCoins() {
        coins.clear();
        // Two slots per coin, all null; 20 coins give 40 slots, and the count restarts at 0.
        AppState.collisionPoints = new ArrayList<Point>(Collections.nCopies(2 * AppState.coinCount, (Point) null));
        AppState.collisionCount = 0;
        for (int i = 0; i < AppState.coinCount; i++) {
            CoinSprite coin = new CoinSprite();
            // Depends on coinTexture already existing, which onSurfaceCreated makes sure of by
            // generating the textures first.
            coin.textureId = coinTexture;
            coin.randomPosition(0, cellCount() - 1);
            coin.setState(MoneyState.WAIT);
            coins.add(coin);
        }
    }

    /**
     * The coin atlas and the background (the own image, else the chosen built-in one), blurred when
     * blur is on, with their colours scaled by the brightness.
     */
    public void loadTextures() {
        Resources resources = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false the bitmaps keep their pixel size instead of being scaled for the
        // screen density.
        options.inScaled = false;
        coinBitmap = brighten(BitmapFactory.decodeResource(resources, R.drawable.coins, options));
        upload(coinTexture, coinBitmap);

        Bitmap background = null;
        if (!AppState.backgroundImagePath.isEmpty()) {
            // The user's own image is opened through the content resolver. On an IOException it is
            // logged, and background stays null so the built-in picture is used instead.
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(AppState.backgroundImagePath))) {
                background = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Also reached when decodeStream returns null for an image it cannot decode.
        if (background == null) {
            TypedArray backgrounds = resources.obtainTypedArray(R.array.backgrounds);
            background = BitmapFactory.decodeResource(resources, backgrounds.getResourceId(AppState.backgroundSettings.index, 0), options);
            backgrounds.recycle();
        }
        if (AppState.blur) {
            int w = background.getWidth();
            int h = background.getHeight();
            // Blurs by shrinking to an eighth and scaling back with filtering; 1080 x 1920 goes to
            // 135 x 240 and back. Math.max keeps each side at least 1 pixel.
            background = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(background, Math.max(1, w / 8), Math.max(1, h / 8), true), w, h, true);
        }
        backgroundBitmap = brighten(background);
        upload(backgroundTexture, backgroundBitmap);
        Matrix.setIdentityM(backgroundMatrix, 0);
        // The background scale is applied here, so a change to it needs reloadTextures before it
        // shows.
        Matrix.scaleM(backgroundMatrix, 0, AppState.backgroundSettings.scale, AppState.backgroundSettings.scale, 1f);
    }

    private void drawBackground() {
        // Draws the quad unlit and untransformed in the texture, at full alpha. u_ShadowAlpha is 1
        // so the shader takes its normal branch.
        GLES20.glUniform1f(lightingLocation, 0f);
        GLES20.glVertexAttribPointer(CoinSprite.positionLocation, 2, GLES20.GL_FLOAT, false, 0, quadPositions);
        GLES20.glVertexAttribPointer(CoinSprite.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords);
        GLES20.glUniformMatrix4fv(CoinSprite.mvpMatrixLocation, 1, false, backgroundMatrix, 0);
        GLES20.glUniform2f(CoinSprite.texScaleLocation, 1f, 1f);
        GLES20.glUniform2f(CoinSprite.texPositionLocation, 0f, 0f);
        GLES20.glUniform1f(CoinSprite.alphaLocation, 1f);
        GLES20.glUniform1f(CoinSprite.shadowAlphaLocation, 1f);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Keeps the coin's centre in screen pixels, for touches.
     */
    private void project(CoinSprite coin) {
        // Elements 12 to 14 of the coin's modelView are its translation, the coin's centre.
        centre[0] = coin.modelView[12];
        centre[1] = coin.modelView[13];
        centre[2] = coin.modelView[14];
        Matrix.multiplyMV(clip, 0, viewProjection, 0, centre, 0);
        // Divides by w to get device coordinates from -1 to 1 and maps them to pixels with y
        // flipped. An x of 0 becomes width / 2 and a y of 1 becomes row 0.
        coin.screenPosition.set((int) ((clip[0] / clip[3] + 1f) / 2f * width), (int) ((1f - clip[1] / clip[3]) / 2f * height));
    }

    private static int cellCount() {
        // The atlas grid's columns times its rows; a 4 x 4 grid gives cells 0 to 15.
        return (int) (TextureSize.grid[0] * TextureSize.grid[1]);
    }

    private static Bitmap brighten(Bitmap bitmap) {
        // Works on a mutable ARGB_8888 copy so that setPixels is allowed; the bitmap passed in is
        // left as it is.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[result.getWidth() * result.getHeight()];
        result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = Color.argb(Color.alpha(c), scale(Color.red(c)), scale(Color.green(c)), scale(Color.blue(c)));
        }
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }

    private static int scale(int channel) {
        // Rounds and caps at 255; a channel of 200 at brightness 1.5 gives 300, stored as 255.
        return Math.min(255, Math.round(channel * AppState.brightness));
    }

    private static void upload(int texture, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Both filters are linear and no mipmaps are made, so the minification filter must not be
        // a mipmap mode.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // glVertexAttribPointer needs a direct buffer in native byte order. The position goes back
        // to 0 so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(4 * values.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
