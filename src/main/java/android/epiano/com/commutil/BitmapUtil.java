/*
 * Transforms Android bitmaps with two techniques. The per-pixel methods copy the source into a
 * mutable ARGB_8888 bitmap, read from the untouched source and write into the copy, so earlier
 * writes never affect later reads. The margin scanners use isBlankPoint to find the bounding box
 * of content, and UIImageCutMargin then copies that box out. The Matrix and Canvas methods build
 * new bitmaps. scaleBitmap, rotateBitmap and skewBitmap recycle their input when they return a
 * different bitmap, while rotateBitmapKeepOrg, zoomBitmap and the Canvas-based methods leave the
 * input alone.
 */
package android.epiano.com.commutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

public class BitmapUtil
{
	Bitmap UIImageMovingTail(Bitmap bmp, float z1, float z2, float speedR, float len_grow)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int j = 0;
		int col;
		
		Bitmap bmp_new;
		bmp_new = bmp.copy(Bitmap.Config.ARGB_8888, true);

		// z1 and z2 are fractions of the height, and the band must satisfy 0 <= z1 <= z2 <= 1, or
		// getPixel/setPixel throws. For example, h=100, z1=0.2 and z2=0.6 give rows 20..59 and
		// vert_range 40.
		int i_z1 = (int)(z1 * h);
		int i_z2 = (int)(z2 * h);
		float vert_range = i_z2 - i_z1;

		// The band is first filled with opaque white in the copy, so only the redrawn source
		// pixels show inside it.
		for (j = i_z1; j < i_z2; j++)
		{
			for (col = 0; col < w; col++)
			{
				bmp_new.setPixel(col, j, 0xffffffff);
			}
		}

		// ext is how far each side grows at the bottom of the band. With w=100 and len_grow=1.4,
		// ext=20 and w_grow=140.
		float ext = w*(len_grow - 1) / 2;
		float w_grow = (float)(w + ext*2.0);


		for (j = 0; j < vert_range; j++)
		{
			for (col = 2; col < w - 2; col ++)
			{
				// This interpolates from col at the band's top row to col*w_grow/w - ext at its
				// bottom, so pixels spread away from the middle. With w=100 and ext=20, col=10 at
				// j/vert_range=0.5 gives (int)(0.5*(14-20-10)+10.5)=2, and col=50 stays at 50.
				// dstY stretches rows by speedR.
				int dstX = (int)(j / vert_range * (w_grow / w * col - ext - col) + col + 0.5);
				int dstY = (int)(j*speedR);

				int color = bmp.getPixel(col, j + i_z1);
				// The arithmetic shift yields 0 only when alpha is 0, so just fully transparent
				// source pixels are skipped.
				if (color >> 24 == 0) continue;
				
				if (dstX >= 0 && dstX < w && dstY >= 0 && dstY + i_z1 < h)
				{
					bmp_new.setPixel(dstX, dstY + i_z1, color);
				}
				
				// Spreading leaves one-pixel holes. When dstX-2 is already coloured and dstX-1 is
				// still white, dstX-1 gets this colour. The next block does the same for the row
				// above.
				if (dstX - 2 >= 0 && dstX - 1 < w 
						&& dstY + i_z1 >= 0 && dstY + i_z1 < h && !isWhitePoint(bmp_new, dstX - 2, dstY + i_z1) 
						&& isWhitePoint(bmp_new, dstX - 1, dstY + i_z1))
				{
					if(dstX >= 1 && dstX < w && dstY >= 0 && dstY + i_z1 < h )
						bmp_new.setPixel(dstX - 1, dstY + i_z1, color);
				}
				if(dstX >= 0 && dstX < w && dstY + i_z1 - 2 >= 0 && dstY + i_z1 - 1 < h 
						&& !isWhitePoint(bmp_new, dstX, dstY + i_z1 - 2) && isWhitePoint(bmp_new, dstX , dstY + i_z1 - 1)
						&& dstX >= 0 && dstX < w && dstY >= 1 && dstY + i_z1 < h)
				{
					bmp_new.setPixel(dstX, dstY + i_z1 - 1, color);
				}
			}
		}

		return bmp_new;
	}
	
	//垂直翻转
	Bitmap UIImageVerticalReverse(Bitmap bmp)
	{
		int w,h;
		w=bmp.getWidth();             
		h=bmp.getHeight(); 
		
		Bitmap newbmp; 
		newbmp=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888); 
		Canvas cv=new Canvas(newbmp); 
		Matrix m=new Matrix(); 
		// The scale maps y to -y, and translating by h brings that to h-y, so row 0 lands at the
		// bottom edge.
		m.postScale(1, -1); //镜像垂直翻转 
		m.postTranslate(0, h); //移动到垂直翻转后的位置 
		Bitmap m_bmp=Bitmap.createBitmap(bmp, 0, 0, w, h);
		cv.drawBitmap(m_bmp, m, null); 
		return newbmp; 
		
	}
	
	//把白色像素变alpha为0
	Bitmap UIImageWhitePixelAlpha0_edge(Bitmap bmp, int ff)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Bitmap bmp_new;
		bmp_new = bmp.copy(Bitmap.Config.ARGB_8888, true);

		for (int i = 0; i < h; i ++)
		{
			for (int j = 0; j < w; j ++)
			{
				int color = bmp.getPixel(j, i);
				// A pixel becomes fully transparent black when R, G and B are all >= ff; alpha is
				// not checked. With ff=240, (250,245,241) is cleared and (250,239,255) is kept.
				if( ((color>>16)&0xff) >= ff && ((color>>8)&0xff) >= ff &&  ((color>>0)&0xff) >= ff )
					bmp_new.setPixel(j, i, 0x00000000);
			}
		}
		
		return bmp_new;
	}
	
	Bitmap UIImageCutMargin(Bitmap bmp, int alphaMargin)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Bitmap bmp_new;

		Rect rcInRange = new Rect();
		
		// The cast keeps the low eight bits, and isBlankPoint masks with 0xff, so 240 survives as
		// 240. If only (3,4) and (6,7) hold content, the scans give left 3, top 4, right 6 and
		// bottom 7, and the copied box is 4x4.
		rcInRange.left  = getMargin_left(bmp, w, h, (byte)alphaMargin);
		rcInRange.top   = getMargin_top(bmp, w, h, (byte)alphaMargin);
		rcInRange.right = getMargin_right(bmp, w, h, (byte)alphaMargin);
		rcInRange.bottom= getMargin_bottom(bmp, w, h, (byte)alphaMargin);
		
		// The scans give the last kept column and row; the rectangle's right and bottom lie past them.
		rcInRange.right  += 1;
		rcInRange.bottom += 1;
		
		// A fully blank image keeps its whole extent; a non-positive one is only logged.
		if(rcInRange.width() <= 0 || rcInRange.height() <= 0)
			Log.e("WG","\nUIImageCutMargin error.");
		
		bmp_new = Bitmap.createBitmap(rcInRange.width(), rcInRange.height(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < rcInRange.height(); i ++)
		{
			for (int j = 0; j < rcInRange.width(); j ++)
			{
				bmp_new.setPixel(j, i, bmp.getPixel(rcInRange.left + j, rcInRange.top + i));
			}
		}
		return bmp_new;
	}
	
	//把白色像素变alpha为0
	Bitmap UIImageWhitePixelAlpha0(Bitmap bmp, int ff)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Bitmap bmp_new;
		bmp_new = bmp.copy(Bitmap.Config.ARGB_8888, true);

		for (int i = 0; i < h; i ++)
		{
			for (int j = 0; j < w; j ++)
			{
				int color = bmp.getPixel(j, i);
				if( ((color>>16)&0xff) >= ff && ((color>>8)&0xff) >= ff &&  ((color>>0)&0xff) >= ff )
					bmp_new.setPixel(j, i, 0x00000000);
			}
		}
		
		return bmp_new;
	}

	//非透明像素交换红绿通道
	Bitmap UIImageDyeGold(Bitmap bmp)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Bitmap bmp_new;
		bmp_new = bmp.copy(Bitmap.Config.ARGB_8888, true);

		for (int i = 0; i < h; i ++)
		{
			for (int j = 0; j < w; j ++)
			{
				int color = bmp.getPixel(j, i);
				int R = ((color>>16)&0xff);
				int G = ((color>>8)&0xff);
				int B = ((color>>0)&0xff);
				int A = ((color>>24)&0xff);

				// Only pixels with nonzero alpha swap R and G; fully transparent pixels stay as
				// copied. For example, A=255 with (200,150,10) becomes (150,200,10).
				if(A>0)
				{
					bmp_new.setPixel(j, i, (A<<24) + (G<<16) + (R<<8) + B);
				}
			}
		}
		
		return bmp_new;
	}
	    
	Bitmap UIImageSetAlpha(Bitmap bmp, byte alpha)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Bitmap bmp_new;
		bmp_new = bmp.copy(Bitmap.Config.ARGB_8888, true);
		
		for (int i = 0; i < h; i ++)
		{
			for (int j = 0; j < w; j ++)
			{
				int color = bmp.getPixel(j, i);
				int R = ((color>>16)&0xff);
				int G = ((color>>8)&0xff);
				int B = ((color>>0)&0xff);

				// The & 0xff makes alpha unsigned, so (byte)0x80 gives 128. RGB is kept as read
				// and only the alpha byte changes.
				bmp_new.setPixel(j, i, (R<<16) + (G<<8) + B + ((alpha&0xff)<<24));
			}
		}
		return bmp_new;
	}
	
	Bitmap getGrayImage(Bitmap bmp)
	{
		Bitmap bmp_new;
		bmp_new = toGrayscale(bmp);
			
		return bmp_new;
	}

	int isBlankPoint(byte[] argb, byte ff)
	{
		if(argb[3]>=ff&&argb[2]>=ff&&argb[1]>=ff)
			return 1;
		else if(argb[3]==0&&argb[2]==0&&argb[1]==0)
			return 1;
		else
			return 0;
	}

	int isWhitePoint(byte[] argb)
	{
		if(     argb[0] == (byte)0xff
				&&  argb[1] == (byte)0xff
				&&	argb[2] == (byte)0xff
				&&	argb[3] == (byte)0xff)
			return 1;
		else
			return 0;
	}

	/**
	 * "Blank" means every RGB channel is at least ff, read unsigned, or the pixel is pure black.
	 * Alpha is ignored.
	 */
	boolean isBlankPoint(Bitmap maskImg_hitMask,int x, int y,byte ff)
	{
		boolean nRet = false;
		int color = maskImg_hitMask.getPixel(x, y);
		int R = ((color>>16)&0xff);
		int G = ((color>>8)&0xff);
		int B = ((color>>0)&0xff);

		if(R >= (ff&0xff) && G >= (ff&0xff) &&  B >= (ff&0xff) )
			nRet = true;
		else//for mask like (0,0,0)
		if(R == 0 && G == 0 &&  B == 0 )
			nRet = true;
			
		return nRet;
	}

	/**
	 * Only RGB is compared, so a fully transparent white pixel also counts as white.
	 */
	boolean isWhitePoint(Bitmap maskImg_hitMask,int x, int y )
	{
		boolean nRet = false;
		int color = maskImg_hitMask.getPixel(x, y);

		if( (color&0xFFFFFF) == 0xFFFFFF )
			nRet = true;
			
		return nRet;
	}
	
	/**
	 * Scans rows from the top and returns the first row holding a non-blank pixel, or 0 when every
	 * pixel is blank.
	 */
	int getMargin_top(Bitmap maskImg, int width,int height, byte ff)
	{
		int y=0,x=0; 
		boolean nRet = true;
		int margin_top = 0;
		
//		maskImg_hitMask has the same size with maskImg.
		{   	
			for(y=0; y < height; )
			{
				for(x = 0; x < width; )
				{
					nRet =  isBlankPoint(maskImg,x ,y,ff);
					if(!nRet)
					{
						margin_top = y;
						return margin_top;
					}
					x++;
				}
				y++;
			}
		}
		return margin_top;
	}

	/**
	 * Scans rows upward from the last one; when every pixel is blank it returns height-1, so a
	 * blank image keeps its full height.
	 */
	int getMargin_bottom(Bitmap maskImg, int width,int height,byte ff)
	{
		int y=0,x=0; 
		boolean nRet = true;
		int margin_bottom = 0;

//		maskImg_hitMask has the same size with maskImg.
		{    	
			for(y=height-1; y >= 0; )
			{
				for(x = 0; x < width; )
				{
					nRet =  isBlankPoint(maskImg,x ,y,ff);
					if(!nRet)
					{
						margin_bottom = y;
						return margin_bottom;
					}
					x++;
				}
				y--;
			}
		}
		return height-1;
	}

	/**
	 * Scans column by column from the left and returns the first column holding a non-blank pixel,
	 * or 0 when all are blank.
	 */
	int getMargin_left(Bitmap maskImg, int width,int height,byte ff)
	{
		int y=0,x=0; 
		boolean nRet = true;
		int margin_left=0;

//		maskImg_hitMask has the same size with maskImg.
		{    	
			for(x=0; x < width; )
			{
				for(y=0; y < height ; )
				{
					nRet =  isBlankPoint(maskImg,x ,y,ff);
					if(!nRet)
					{
						margin_left = x;
						return margin_left;
					}
					y++;
				}
				x++;
			}
		}
		return margin_left;
	}

	/**
	 * Scans columns from the right edge inward and returns width-1 when every pixel is blank.
	 */
	int getMargin_right(Bitmap maskImg, int width,int height ,byte ff)
	{
		int y=0,x=0; 
		boolean nRet = true;
		int margin_right =0;

//		maskImg_hitMask has the same size with maskImg.
		{    	
			for(x=width-1; x >= 0; )
			{
				for(y=0; y<height; )
				{
					nRet =  isBlankPoint(maskImg,x ,y,ff );
					if(!nRet)
					{
						margin_right = x;
						return margin_right;
					}
					y++;
				}
				x--;
			}
		}
		return width-1;
	}

	/**
	 * Paints cr over every pixel whose mask pixel is not white. maskImg must be mutable and at
	 * least as large as the mask.
	 */
	void dyeClr(Bitmap maskImg,  Bitmap maskImg_hitMask,  int cr)
	{
		int wHM = maskImg_hitMask.getWidth();
		int hHM = maskImg_hitMask.getHeight();

		int y, x;
		for(y = 0; y < hHM; y ++)
		{
			for(x = 0; x < wHM; x ++)
			{
				int color;
				color = maskImg_hitMask.getPixel(x, y);
				if( (color&0xFFFFFF) != 0xFFFFFF )
				{
					maskImg.setPixel(x, y, cr);
				}
			}
		}
	}

	public static Bitmap toGrayscale(Bitmap rawBitmap) {
		int width, height;
		height = rawBitmap.getHeight();
		width = rawBitmap.getWidth();
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		float satur = 0.0f;
		// Saturation 0 makes the ColorMatrix map each pixel to its luminance. The result is drawn
		// at the original size onto a new bitmap, so the input is left unchanged.
		cm.setSaturation(satur);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(rawBitmap, 0, 0, paint);
		return bmpGrayscale;
	}

	public static Bitmap SaturationImg(Bitmap rawBitmap,float satur) {
		int width, height;
		height = rawBitmap.getHeight();
		width = rawBitmap.getWidth();
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// With setSaturation, 1 keeps the colours, 0 gives grey and values above 1 boost the
		// colours.
		cm.setSaturation(satur);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(rawBitmap, 0, 0, paint);
		return bmpGrayscale;
	}

	public static Bitmap toGrayscale(Bitmap bmpOriginal, int pixels) {
		return toRoundCorner(toGrayscale(bmpOriginal), pixels);

	}

	/**
	 * pixels is the corner radius on both axes. The rounded rectangle is drawn first, then SRC_IN
	 * keeps the bitmap's pixels only where that shape has coverage. Only the alpha of 0xff424242
	 * matters, and its RGB never reaches the result.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap rectBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rectBitmap);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return rectBitmap;
	}

	public static BitmapDrawable toRoundCorner(BitmapDrawable bitmap, int pixels) {
		Bitmap tmpBitmap = bitmap.getBitmap();
		tmpBitmap = toRoundCorner(tmpBitmap, pixels);
		bitmap = new BitmapDrawable(tmpBitmap);
		return bitmap;
	}

	/**
	 * Recycles origin unless it is returned itself, so the caller must not use it afterwards.
	 * Example: 200x100 to 100x100 scales by 0.5 and 1.0.
	 */
	public Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
		if (origin == null) {
			return null;
		}
		int height = origin.getHeight();
		int width = origin.getWidth();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				false);
		if (newBM != origin && !origin.isRecycled()) {
			origin.recycle();
		}
		return newBM;
	}

	public Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		if (bitmap == null) {
			return null;
		}

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		Matrix matrix = new Matrix();
		// Recycles bitmap whenever the result is not equal to it, so the caller must use only the
		// returned bitmap. For example, 0.5 turns 200x100 into 100x50.
		matrix.preScale(scale, scale);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth,
				bitmapHeight, matrix, false);

		if (resizedBitmap.equals(bitmap)) {
			return resizedBitmap;
		} else {
			bitmap.recycle();
			return resizedBitmap;
		}
	}

	public Bitmap cropBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth(); // 得到图片的宽，高
		int h = bitmap.getHeight();
		int retX, retY;
		int nw, nh;
		if (w < h) {
			retX = 0;
			retY = (h - w) / 2;
			nw = w;
			nh = w;
		} else {
			retX = (w - h) / 2;
			retY = 0;
			nw = h;
			nh = h;
		}
		// The region starts at x = w/3 on the top row. Its width is half the shorter side and its
		// height is that width divided by 1.2, so 300x200 gives a 100x83 region at (100,0).
		nw = nw / 2;
		nh = (int) (nw / 1.2);
		retX = w / 3;
		retY = 0;
		return Bitmap.createBitmap(bitmap, retX, retY, nw, nh, null, false);
	}

	public Bitmap rotateBitmap(Bitmap origin, float alpha) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		// alpha is in degrees. Angles other than multiples of 90 enlarge the result to the rotated
		// bounding box. The input is recycled unless it is returned itself.
		matrix.setRotate(alpha);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				false);
		if (newBM.equals(origin)) {
			return newBM;
		}
		origin.recycle();
		return newBM;
	}

	/**
	 * Matches rotateBitmap but never recycles origin, so the caller still owns it.
	 */
	public Bitmap rotateBitmapKeepOrg(Bitmap origin, float alpha) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.setRotate(alpha);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				false);
		if (newBM.equals(origin)) {
			return newBM;//if same,return new bitmap.
		}
		return newBM;
	}

	public Bitmap skewBitmap(Bitmap origin) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		// A fixed skew of -0.6 on x and -0.3 on y. The input is recycled unless it is returned
		// itself.
		matrix.postSkew(-0.6f, -0.3f);// 倾斜
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				false);
		if (newBM.equals(origin)) {
			return newBM;
		}
		origin.recycle();
		return newBM;
	}
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h){
		int width= bitmap.getWidth();
		int height= bitmap.getHeight();
		Matrix matrix= new Matrix();
		float scaleWidth= ((float)w/width);
		float scaleHeight= ((float)h/height);
		matrix.postScale(scaleWidth, scaleHeight);
		// Filtering is on, and the source is not recycled. For example, 200x100 to 50x50 scales by
		// 0.25 and 0.5.
		Bitmap newbmp= Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return newbmp;
	}
	//change bitmap type to ARGB_8888
	public static Bitmap Bitmap_8888(Bitmap bitmap) {
		Bitmap source= Bitmap.createBitmap(
				bitmap.getWidth(),
				bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas= new Canvas(source);
		Matrix matrix=new Matrix();
		// An identity matrix draws the source unscaled onto a new ARGB_8888 canvas, converting any
		// other config. The source is left unchanged.
		canvas.drawBitmap(bitmap, matrix,null);
		return source;
	}

	/**
	 * The void return type makes this an ordinary method, not a constructor, so instances come
	 * from the default constructor.
	 */
	public void BitmapUtil() {}
}
