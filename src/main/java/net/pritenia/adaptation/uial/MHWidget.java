/*
 * Command ids and images drawn in code: MHBitmap paints a size into a new bitmap and wraps it as
 * an MHImage, a BitmapDrawable that views can show.
 */
package net.pritenia.adaptation.uial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class MHWidget {

	// command ids asked through allowCommand / passed to onCommand
	public static final int STORE_SEGMENT = 1;

	public static class MHImageButton {
		public static final int RESTOREPURCHASES_BTN = 2;
	}

	// an image made in code
	public static class MHImage extends BitmapDrawable {
		public MHImage(Bitmap aBitmap) {
			super(null, aBitmap);
		}
	}

	public static class MHBitmap {
		protected int iWidth, iHeight;

		public MHBitmap(int aWidth, int aHeight) {
			iWidth = aWidth;
			iHeight = aHeight;
		}

		/**
		 * A vertical gradient from a lighter tint of aColour (top) to aColour (bottom), rounded by
		 * aCornerRadius px, with a 1px border of aBorderColour unless it is 0. Null for an empty size.
		 */
		public MHImage imageWithVerticalShadeOf(int aColour, int aCornerRadius, int aBorderColour) {
			if(iWidth <= 0 || iHeight <= 0) return null;
			// ARGB_8888 keeps the alpha channel, so the corners outside the rounding stay
			// transparent.
			Bitmap bmp = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			RectF r = new RectF(0, 0, iWidth, iHeight);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The gradient spans the full height, starting from lighter(aColour) at the top; for
			// example, the store tint 0xFF2E6DA4 starts at 0xFF96B6D1.
			p.setShader(new LinearGradient(0, 0, 0, iHeight, lighter(aColour), aColour, Shader.TileMode.CLAMP));
			c.drawRoundRect(r, aCornerRadius, aCornerRadius, p);
			// A border colour of 0 means no border, so fully transparent black cannot be drawn as
			// a border.
			if(aBorderColour != 0) {
				Paint b = new Paint(Paint.ANTI_ALIAS_FLAG);
				b.setStyle(Paint.Style.STROKE);
				b.setStrokeWidth(1);
				b.setColor(aBorderColour);
				r.inset(0.5f, 0.5f); // keeps the stroke inside the bitmap
				c.drawRoundRect(r, aCornerRadius, aCornerRadius, b);
			}
			return new MHImage(bmp);
		}

		// half way to white, same alpha
		private static int lighter(int aColour) {
			// Each channel moves half way to 255 with integer division; for example, red 0x2E (46)
			// becomes (46 + 255) / 2 = 150.
			return Color.argb(Color.alpha(aColour), (Color.red(aColour) + 255) / 2,
					(Color.green(aColour) + 255) / 2, (Color.blue(aColour) + 255) / 2);
		}
	}
}
