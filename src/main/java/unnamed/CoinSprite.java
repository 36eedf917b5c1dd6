/*
 * Animates and draws one falling coin with OpenGL ES 2.0, while static fields hold the shared
 * mesh, shader locations, scratch matrices and global tuning values. Each frame, update advances a
 * state machine over the MoneyState codes, using AppState.currentTime minus stateStartTime, and
 * rebuilds this coin's model and shadow matrices; draw then renders it in either the coin pass or
 * the shadow pass. update and draw rely on bindProgram, createBuffers and ensureMatrices having
 * run, because they read the locations, buffers and static matrices those methods fill. A landing
 * coin stores its screen point in AppState.collisionPoints, and setState restarts the state clock.
 */
package unnamed;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.lansavan.fallingmoneywallpaper.AppState;
import com.lansavan.fallingmoneywallpaper.OpenGLES2WallpaperService;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class CoinSprite {
	public static ShortBuffer indexBuffer;
	public static FloatBuffer vertexBuffer;
	public static FloatBuffer texCoordBuffer;
	public static FloatBuffer normalBuffer;
	public static float baseScale = 1f;
	public boolean allowMultiple = true;
	public int textureId = -1;
	/**
	 * Atlas cell origin in texture units. randomPosition sets it and draw sends it as
	 * uTexPosition.
	 */
	public float[] texOffset = new float[]{0, 0};

	/**
	 * Holds x, the current fall start height, and z. reset re-randomizes x and z and copies the
	 * height from startPosition; update drifts x by velocity.
	 */
	public float[] position = new float[]{10f, 34f, 8f};

	public static long spawnDelay = 0;
	public static long wind = 0;
	public static float speedFactor = 1f;

	public float xOffset = 4f;
	public float rotationRange = 20f; 
	public static float spinFactor = 1f; 
	public float swayAmount = 0f;
	public float spinSpeed = 2f; //coin spinning speed
	public float alpha = 1f;
	
	/**
	 * Per-axis tumble rates, multiplied by height, applied only in VANISH.
	 */
	public float[] spinRates = new float[]{0, 0, 0};
	
	public float velocity = 0f;

	public static int mvpMatrixLocation;
	public static int normalLocation;
	public static int texScaleLocation;
	public static int texPositionLocation;
	public static int texCoordLocation;
	public static int positionLocation;
	public static int alphaLocation;
	public static int shadowAlphaLocation;
	public static int isShadowedLocation;
	public static int program;

	/**
	 * update sets ALIVE directly, not through setState, so the clock keeps running from the start
	 * of the fall and the height continues smoothly.
	 */
	public int state = MoneyState.ALIVE;
	public long elapsedTime;
	public float visibility = 0f;
	public static boolean shadowed = true;
	public long stateStartTime;
	public float height;
	public static long fallDuration = 1000;
	public static long fadeDuration = 1000;
	public static long lifeDuration = 5000;
	public long dropDelay = 0;
	public static boolean spinEnabled = true;

	public long timeLimit = spawnDelay;
	public float shadowAlphaValue = 0f;

	public static float zOffset = 0;
	public static float fadeDistance = 20f;
	public static int density;
	/**
	 * Factor from 0 to 1 derived from height. It sets the z-axis tilt and squashes the coin's y
	 * scale.
	 */
	public float tilt;
	public static float[] startPosition = new float[]{10f, 34f, 8f};
	public static float[] vertices;
	public static float[] normals;
	public static float[] texCoords;
	public static short[] indices;
	
	/**
	 * These are shared by every coin. update uses mvpMatrix as a translation scratch and draw
	 * overwrites it with the final product, so per-coin results survive only in modelView and
	 * shadowMatrixOut.
	 */
	public static float[] mvpMatrix;
	public static float[] modelMatrix;
	public static float[] shadowMatrix;
	public float[] shadowMatrixOut = new float[16 ];
	public float[] modelView = new float[16];
	public static int stride;
	public static boolean paused = false;
	public int randomOffset;
	public boolean flagged = false;
	public Point screenPosition = new Point();

	/**
	 * Caches the program's attribute and uniform locations. A name missing from the shader yields
	 * -1 for that location.
	 */
	public static void bindProgram(int programId) {
		CoinSprite.program = programId;
		CoinSprite.positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
		CoinSprite.normalLocation = GLES20.glGetAttribLocation(CoinSprite.program, "vNormal");
		CoinSprite.texCoordLocation = GLES20.glGetAttribLocation(CoinSprite.program, "aTextureCoord");
		CoinSprite.mvpMatrixLocation = GLES20.glGetUniformLocation(CoinSprite.program, "uMVPMatrix");
		CoinSprite.texScaleLocation = GLES20.glGetUniformLocation(CoinSprite.program, "uTexScale");
		CoinSprite.texPositionLocation = GLES20.glGetUniformLocation(CoinSprite.program, "uTexPosition");
		CoinSprite.shadowAlphaLocation = GLES20.glGetUniformLocation(CoinSprite.program, "u_ShadowAlpha");
		CoinSprite.isShadowedLocation = GLES20.glGetUniformLocation(CoinSprite.program, "u_IsShadowed");
		CoinSprite.alphaLocation = GLES20.glGetUniformLocation(CoinSprite.program, "u_Alpha");
	}

	/**
	 * Builds a 3x6 grid, then copies each array into a direct native-order buffer (4 bytes per
	 * float, 2 per short). Each buffer is rewound to position 0 so GL reads it from the start.
	 */
	public static void createBuffers() {
		buildMesh(3, 6);
		ByteBuffer buffer = ByteBuffer.allocateDirect(4 * vertices.length);
		buffer.order(ByteOrder.nativeOrder());
		vertexBuffer = buffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);
		buffer = ByteBuffer.allocateDirect(2 * indices.length);
		buffer.order(ByteOrder.nativeOrder());
		indexBuffer = buffer.asShortBuffer();
		indexBuffer.put(indices);
		((Buffer) indexBuffer).position(0);
		buffer = ByteBuffer.allocateDirect(4 * 
				texCoords.length);
		buffer.order(ByteOrder.nativeOrder());
		texCoordBuffer = buffer.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		((Buffer) texCoordBuffer).position(0);
		buffer = ByteBuffer.allocateDirect(4 * normals.length);
		buffer.order(ByteOrder.nativeOrder());
		normalBuffer = buffer.asFloatBuffer();
		normalBuffer.put(normals);
		((Buffer) normalBuffer).position(0);
	}

	public static void setDensity(int mode) {
		density = mode;
	}

	/** Maps a percentage to density mode 1..3; optionally flags the change. */
	public static void updateDensity(float percent, boolean notify) {
		// Example: 50 maps to 2, 80 to 3, exactly 66 to 2, and 33 to 1. The flag is raised only
		// when the mode actually changes and notify is true.
		if (percent > 66.0F) {
			if (density != 3) {
				density = 3;
				if (notify) {
					AppState.densityChanged = true;
				}
			}
		}
		else if (percent > 33.0F) {
			if (density != 2) {
				density = 2;
				if (notify) {
					AppState.densityChanged = true;
				}
			}
		}
		else if (density != 1) {
			density = 1;
			if (notify) {
				AppState.densityChanged = true;
			}
		}
	}

	public static void setSpeed(float speed) {
		speedFactor = speed;
		// Speeds below 1 keep 1000 ms. For speed 32, 32^0.4 = 4, so the fall fade-in lasts 250 ms.
		fallDuration = (long) (1000.0D / Math.pow(Math.max(speed, 1.0F), 0.4F));
	}

	public static void setSpinScale(float scale) {
		spinFactor = scale;
	}

	public static void enableAttributes() {
		GLES20.glEnableVertexAttribArray(CoinSprite.positionLocation);
		GLES20.glEnableVertexAttribArray(CoinSprite.texCoordLocation);
		GLES20.glEnableVertexAttribArray(CoinSprite.normalLocation);
	}

	/**
	 * Lays a rows x columns vertex grid over the xz plane spanning 10 units each way. For 3x6 that
	 * gives 18 vertices and 60 indices.
	 */
	public static void buildMesh(int rows, int columns) {
		vertices = new float[3 * (rows * columns)];
		normals = new float[3 * (rows * columns)];
		texCoords = new float[3 * (rows * columns)];
		indices = new short[(6 * ((columns - 1) * (rows - 1)))];
		float columnStep = 10.0F / columns;
		float rowStep = 10.0F / rows;
		float halfColumns = columns / 2.0F;
		float halfRows = rows / 2.0F;
		int vertexIndex = 0;
		int texIndex = 0;
		int row = 0;
		while (row < rows) {
			int column = 0;
			while (column < columns) {
				vertices[vertexIndex] = ((column - halfColumns) * columnStep);
				texCoords[texIndex] = (column / (columns - 1.0F));
				// Height is a bump that is the sum of squared normalized offsets. For the 3x6
				// corner at row 0, column 0: (2*(-3/6))^2 + (2*(-1.5/3))^2 = 2.
				vertices[(vertexIndex + 1)] = ((float)(Math.pow(2.0D * ((column - halfColumns) / columns), 2.0D) + Math.pow(2.0D * ((row - halfRows) / rows), 2.0D)));
				texCoords[(texIndex + 1)] = (row / (rows - 1.0F));
				vertices[(vertexIndex + 2)] = ((row - halfRows) * rowStep);
				column++;
				vertexIndex += 3;
				texIndex += 2;
			}
			row++;
		}
		// two triangles per grid cell, indices kept in short range
		short nextRowVertex = (short) columns;
		short index = 0;
		short vertex = 0;
		for (int cellRow = 0; cellRow < rows - 1; cellRow++) {
			for (int cellColumn = 0; cellColumn < columns - 1; cellColumn++) {
				// Each cell gives triangles (v, v+1, n) and (n, v+1, n+1), where n is the vertex
				// directly below v in the next row.
				indices[index++] = vertex;
				vertex++;
				indices[index++] = vertex;
				indices[index++] = nextRowVertex;
				indices[index++] = nextRowVertex;
				indices[index++] = vertex;
				nextRowVertex++;
				indices[index++] = nextRowVertex;
			}
			// Skips the row's last column, which starts no cell, so v and n both move to the next
			// row.
			vertex++;
			nextRowVertex++;
		}
		int normalIndex = 0;
		// Every normal points straight up (0, 1, 0).
		while (normalIndex < 3 * (rows * columns)) {
			normals[ normalIndex] = 0;
			normals[(normalIndex + 1)] = 1;
			normals[(normalIndex + 2)] = 0;
			normalIndex += 3;
		}
	}

	public static void ensureMatrices() {

		if (mvpMatrix == null) {
			mvpMatrix = new float[16];
		}

		if (modelMatrix == null) {
			modelMatrix = new float[16];
		}

		if (shadowMatrix == null) {
			shadowMatrix = new float[16];
		}
	}

	/**
	 * Touches only the even u slots: it writes negated values when mirrored and restores them from
	 * texCoords otherwise. The v values stay as they are.
	 */
	public static void mirrorTexCoords(boolean mirrored) {
		int capacity = texCoordBuffer.capacity();
		int index = 0;

		if (mirrored)
			while (true)
			{
				if (index >= capacity)
					return;
				texCoordBuffer.put(index, -texCoords[index]);
				index += 2;
			}
		while (index < capacity)
		{ 
			texCoordBuffer.put(index, texCoords[index]);
			index += 2;
		}
	}

	public static void bindAttributes(){
		// Normals and texture coordinates are tightly packed (stride 0).
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, stride, vertexBuffer);
		GLES20.glVertexAttribPointer(normalLocation, 3, GLES20.GL_FLOAT, false, 0, normalBuffer);
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glUseProgram(program); 
	}

	public void update (){

		// addElapsed shifts stateStartTime, which makes this value smaller.
		long elapsed = AppState.currentTime - stateStartTime;
		elapsedTime = elapsed;

		if (state == MoneyState.WAIT) {
			// Once dropDelay passes, the coin enters FALL and update runs again, so it moves in
			// this same frame.
			if (elapsed > dropDelay) {
				setState(MoneyState.FALL);
				update();
			}
			return;
		}

		if (state == MoneyState.FALL) {
			if (elapsed >= fallDuration) {
				state = MoneyState.ALIVE;
				alpha = 1;
			}
			else{
				// Fades in. Example: 500 ms into a 1000 ms fall gives alpha 0.5.
				alpha = (float) elapsed / fallDuration;
			}
		}
		else if (state == MoneyState.COLLISION) {
			// The coin stays where it landed until collisions are allowed and spawnDelay has
			// passed.
			if ((AppState.isCollisionAllowed) && (elapsed > spawnDelay)) {
				setState(MoneyState.FADE_OUT);
			}
			return;
		}
		else if (state == MoneyState.FADE_OUT) {
			if (elapsed > fadeDuration) {
				setState(MoneyState.WAIT);
				return;
			}
			// Example: 250 ms into a 1000 ms fade gives alpha 0.75. Past the fade, WAIT resets the
			// coin.
			alpha = 1.0F - (float) elapsed / fadeDuration;
			return;
		}
		else if (state == MoneyState.VANISH) {

			if (elapsed > lifeDuration - fadeDuration) {
				// The coin fades over the last fadeDuration of its life. With 5000 and 1000,
				// elapsed 4500 gives alpha 0.5.
				alpha = (float) (lifeDuration - elapsed) / fadeDuration;
			}

			if (elapsed > lifeDuration) {
				setState(MoneyState.WAIT);
				return;
			}

			// VANISH coins rise from 0, at 1.5 times the falling rate.
			height = elapsedTime * (speedFactor + swayAmount) / 100.0F * 1.5F;
		} 
		boolean falling = false;
		if ((state == MoneyState.ALIVE) || (state == MoneyState.FALL)) 
			falling = true;

		if (falling == true){

			// Example: with start 34, speed 1 and sway 0, the height drops 1 unit per 100 ms, so
			// the coin lands after 3400 ms.
			height = position[1] - elapsedTime * (speedFactor + swayAmount) / 100.0F;
			if (height < 0) {
				height = 0.0F;
			}
		}

		visibility = height;

		if (height > 1.0F) {
			visibility = 1.0F;
		} 
		else if (height <= 0.0F && falling){
			// Records this coin's screen point at the next slot and moves the count on. setState
			// then restarts the clock for COLLISION.
			AppState.collisionPoints.set(AppState.collisionCount++, screenPosition);
			setState(MoneyState.COLLISION);
		}

		if (spinEnabled) {
			if (state == MoneyState.VANISH) {
				tilt = 1.0F;
			} 
			else {
				// Example: height 7.5 gives tilt 0.5. Above 15 the coin is fully upright, and
				// below 0.01 it is flat.
				if (height > 15.0F) {
					tilt = 1.0F;
				}				
				else{
					if (height < 0.01            ) {
						tilt = 0.0F;
					}
				else {
					tilt = height / 15.0F;
					}
				}
			}
		}
		else {
			tilt = 0.0F;
		}

		// Horizontal drift grows with height, so it stops at the ground.
		if ((state != MoneyState.COLLISION) && (state != MoneyState.FADE_OUT)) position[0] = position[0] + velocity * height * 6;

		if (AppState.shadowsEnabled) {
			Matrix.setIdentityM(shadowMatrix, 0);								
			// A scroll offset of 0.5 adds nothing and 1 shifts by 17.5. The shadow stays at y 0.
			Matrix.translateM(shadowMatrix, 0, position[0] + (OpenGLES2WallpaperService.scrollOffset -0.5f) * 35, 0.0F, position[2]);
		}

		Matrix.setIdentityM(modelMatrix, 0);		
		Matrix.setIdentityM(mvpMatrix, 0);		
		Matrix.translateM(mvpMatrix, 0, position[0] + (OpenGLES2WallpaperService.scrollOffset -0.5f) * 35, height, position[2]);
		// Because calls post-multiply, the coin is spun about its own y axis, tilted about z,
		// pushed out by xOffset, then rotated by the same angle, so it circles the fall line at
		// radius xOffset.
		Matrix.rotateM(modelMatrix, 0, spinSpeed * elapsedTime * 0.1F * spinFactor, 0.0F, 1.0F, 0.0F);
		Matrix.translateM(modelMatrix, 0, xOffset, 0.0F, 0.0F);
		Matrix.rotateM(modelMatrix, 0, tilt * rotationRange, 0.0F, 0.0F, 1.0F);

		if (state == MoneyState.VANISH) {

			// VANISH tumbles the coin on all three axes, more the higher it rises.
			Matrix.rotateM(modelMatrix, 0, spinRates[0] * height, 1.0F, 0.0F, 0.0F);
			Matrix.rotateM(modelMatrix, 0, spinRates[1] * height, 0.0F, 1.0F, 0.0F);
			Matrix.rotateM(modelMatrix, 0, spinRates[2] * height, 0.0F, 0.0F, 1.0F);
		}
		else{
			Matrix.rotateM(modelMatrix, 0, spinSpeed * elapsedTime * 0.1F * spinFactor, 0.0F, 1.0F, 0.0F);
		}	

		Matrix.multiplyMM(modelView, 0, mvpMatrix, 0, modelMatrix, 0);		
		// Scales width and depth only. Height is squashed later by tilt.
		Matrix.scaleM(modelView, 0, modelView, 0, baseScale, 1f, baseScale);

		if (AppState.shadowsEnabled) {
			Matrix.multiplyMM(shadowMatrixOut, 0, shadowMatrix, 0, modelMatrix, 0);
			// Example: height 10 with fadeDistance 20 gives alpha 0.5 and scale baseScale*1.25.
			// The shadow fades and grows with height.
			shadowAlphaValue = 1.0F - height / fadeDistance;

			if (shadowAlphaValue > 0.99f) {
				shadowAlphaValue = 0.99f;
			}

			float  scale = baseScale * (1.5f - shadowAlphaValue /2);

			Matrix.scaleM(shadowMatrixOut, 0, shadowMatrixOut, 0, scale, baseScale * tilt, scale);

		}

		// VANISH coins keep full thickness. All others flatten as tilt drops.
		if (state != MoneyState.VANISH) Matrix.scaleM(modelView, 0, modelView, 0, 1f, tilt * baseScale, 1f);
	}

	public int randomPosition(int min, int max) {

		// Example: range 0..3 gives offset 3, atlas column 1 and base row 1. The density mode then
		// usually replaces the row.
		randomOffset = min + (int) Math.round((max - min) * Math.random());
		texOffset[0] = (randomOffset % 2) / TextureSize.grid[0];
		texOffset[1] = (randomOffset / 2); 
		float baseRow = texOffset[1];

		// density mode selects the texture row
		if (CoinSprite.density == 1) {
			texOffset[1] = 0.0F;
		}
		else if (CoinSprite.density == 2) {

			if (allowMultiple == true){

				if (Math.random() < 0.5){ 
					texOffset[1] = 1.0F;
				}
				else{
					texOffset[1] = 2.0F;
				}
			}
			else{
				texOffset[1] = 1.0F;
			}
		}

		else if (CoinSprite.density == 3) {

			if (allowMultiple == true) {
				texOffset[1] = 3.0F;
			}
			else{
				texOffset[1] = 2.0F;
			}
		}

		else if (density == 4) {

			if (allowMultiple == true){

				texOffset[1] = (int) (Math.random() * 3);
			}
			else{
				if (Math.random() < 0.5){
					texOffset[1] = 0f;
				}
				else{
					texOffset[1] = 1f;
				}
			}			
		}
		else if (density == 5) {

			if (Math.random() < 0.5){
				texOffset[1] = 0f;
			}

			else{
				if (allowMultiple == true){
					texOffset[1] = 3f;
				}
				else{
					texOffset[1] = 2f;
				}
			}
		}

		else if (density == 6 && baseRow == 0.0F) {

			if (allowMultiple == true) {
				texOffset[1] = 1 + (int) (Math.random() * 3);
			}
			else{
				texOffset[1] = 1 + (int) (Math.random() * 2);
			}
		}
		// Turns the row index into a texture coordinate.
		texOffset[1] = texOffset[1] / TextureSize.grid[1];
		return randomOffset;	
	}

	/**
	 * Adding delta to the start time holds back elapsed, and thus the animation, by delta.
	 */
	public void addElapsed(long delta) {
		stateStartTime += delta;
	}

	public void setState(int newState) {
		state = newState;
		// Every state change restarts the clock that update measures from.
		stateStartTime = AppState.currentTime;

		if (state == MoneyState.WAIT) {
			reset();

		} 
		else if (state == MoneyState.FALL) {
			alpha = 0f;

		} 
		else if (state == MoneyState.COLLISION) {

			// Once the count reaches twice coinCount, trimCollisions is asked to remove the excess
			// over coinCount.
			if (AppState.collisionCount >= AppState.coinCount *2) {
				AppState.trimCollisions(AppState.collisionCount - AppState.coinCount);
			}
		} 
		else if (state == MoneyState.VANISH) {
			alpha = 1f;
			velocity = AppState.horizontalVelocity;
		}
	}

	/**
	 * Both passes use the same index buffer, with the count set to its full capacity. The shadow
	 * pass additionally needs shadowPass, shadowsEnabled and a positive shadowAlphaValue.
	 */
	public void draw(float[] viewProjection){

		if (state == MoneyState.WAIT) {
			return;
		}

		if (AppState.shadowPass){
			// Resting and fading coins cast no shadow.
			if ((shadowAlphaValue <=0) || (!AppState.shadowsEnabled) || ((state == MoneyState.COLLISION) || (state == MoneyState.FADE_OUT))){
				return;
			}
			Matrix.multiplyMM(mvpMatrix, 0,  viewProjection, 0,  shadowMatrixOut, 0);
		}
		else{
			if (alpha <=0) return;
			Matrix.multiplyMM(mvpMatrix, 0,  viewProjection, 0,  modelView, 0);
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform2f(texScaleLocation,TextureSize.grid[0],TextureSize.grid[1]);
		GLES20.glUniform2f(texPositionLocation, texOffset[0], texOffset[1]);

		if(AppState.shadowPass){
			GLES20.glUniform1f(shadowAlphaLocation, shadowAlphaValue);				
		}
		else{
			GLES20.glUniform1f(alphaLocation, alpha);
			// The coin pass sets shadow alpha to 1 and chooses whether lighting applies shadowing.
			GLES20.glUniform1f(shadowAlphaLocation, 1.0f); 	
			GLES20.glUniform1f(isShadowedLocation, shadowed ? 1.0f : 0.0f);
		}	
		GLES20.glUniformMatrix4fv(   mvpMatrixLocation, 1, false,   mvpMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);
	}

	public void reset(){

		// x falls in [-25, 25) and z in zOffset plus [-8, 7).
		position[0] = (float) (-25 + Math.random() * 50);
		position[1] = startPosition[1];
		position[2] = zOffset + (float) (-8 + Math.random() * 15);
		swayAmount    = (float) (0 + Math.random() * 1.5);
		spinSpeed      = (float) (-4 + Math.random() * 8);

		// Pushes spin out of (-1, 1) while keeping its sign. Example: 0.3 becomes 1 and -0.5
		// becomes -1.
		if (spinSpeed >= 0.0F)     {
			if (spinSpeed < 1.0F) {
				spinSpeed = 1.0F;
			}
		}
		else if (spinSpeed > -1.0F){
			spinSpeed = -1.0F;
		}

		spinRates[0] = (float) (spinSpeed * Math.random() * 3f);
		spinRates[1] = (float) (spinSpeed * Math.random() * 3f);
		spinRates[2] = (float) (spinSpeed * Math.random() * 3f);

		// Staggers coins in 150 ms steps. With 10 coins, the delay is 0 to 1350 ms.
		dropDelay = 150 * (long) (Math.random() * AppState.coinCount);
		alpha = 1;
		velocity = 0;		
		fallDuration = (long) (1000.0D / Math.pow(Math.max(speedFactor, 1.0F), 0.4F));
	}

	public boolean isFading() {
		return (state == MoneyState.COLLISION) || (state == MoneyState.FADE_OUT);
	}
}
