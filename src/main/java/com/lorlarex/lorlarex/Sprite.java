/*
 * Holds a bitmap with its position, scale and rotation, and steps a straight-line move and
 * rotation over a fixed number of animIteration calls. Scale setters derive the drawn width and
 * height from the bitmap's pixel size, so bmp must be set first.
 */
package com.lorlarex.lorlarex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Sprite {
	public Bitmap bmp;
	public int width;
	public int height;
	public int x = 0;
	public int y = 0;
	public float scal_x = 1f;
	public float scal_y = 1f;	
	public float rotate = 0;
	
	private int anim_x;
	private int anim_y;
	private float anim_rot;
	private int anim_dx;
	private int anim_dy;
	private float anim_drot;
	private int anim_col;
	private int anim_iter;
	
	public boolean anim_run = false;
	
	/**
	 * x and y steps use integer division, so the final call snaps to the target: col 3 with dx 10
	 * moves 3, 3, then 4. A col of 0 throws ArithmeticException.
	 */
	public void setAnimation(int col, int dx, int dy, float rot) {
		anim_col = col;
		anim_x = x + dx; 
		anim_dx = dx / col; 
		anim_y = y + dy;
		anim_dy = dy / col;
		anim_rot = rotate + rot;
		anim_drot = rot / col;
		anim_iter = 0;
		anim_run = true;
	}
	
	public void animReset() {
		anim_dx = 0;
		anim_dy = 0;
		anim_drot = 0;
		anim_run = false;
	}

	/**
	 * Calls before number col add one step each; call number col sets the exact target and clears
	 * anim_run.
	 */
	public void animIteration() {
		if (anim_iter == (anim_col - 1)) {
			//last iteration, set last position
			x = anim_x;
			y = anim_y;
			rotate = anim_rot;
			anim_run = false;
		} else {
			x += anim_dx;
			y += anim_dy;
			rotate += anim_drot;
			anim_iter++;
		}
	}
	
	public void setScale(float scal) {
		setScale(scal, scal);
	}

	public void setScale(float t_scal_x, float t_scal_y) {
		scal_x = t_scal_x;
		scal_y = t_scal_y;
		// Truncated to int: scale 0.5 on a 101-pixel bitmap gives 50.
		width = (int) (scal_x * bmp.getWidth());
		height = (int) (scal_y * bmp.getHeight());
	}

	public void setSize(int w, int h) {
		setScale(1.0f * w / bmp.getWidth(), 1.0f * h / bmp.getHeight());		
	}
	
	/**
	 * Uses one scale for both axes, keeping the aspect ratio.
	 */
	public void setSizeW(int w) {
		float t = 1.0f * w / bmp.getWidth();
		setScale(t, t);		
	}
	
	public void setSizeH(int h) {
		float t = 1.0f * h / bmp.getHeight();
		setScale(t, t);		
	}
	
	public void free() {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}
	
	/**
	 * Returns null if the asset cannot be opened or read, and decodeStream also yields null for
	 * data it cannot decode.
	 */
	public static Bitmap loadImage(final AssetManager assets, final String fname) {
		try {
			InputStream f1 = assets.open(fname);
	        InputStream imageStream = new BufferedInputStream(f1);
			Bitmap bmp1 = BitmapFactory.decodeStream(imageStream);
			imageStream.close();
			return bmp1;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
