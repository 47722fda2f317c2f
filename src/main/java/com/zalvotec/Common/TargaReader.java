package com.zalvotec.Common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TargaReader {
private static final String TAG = "TGA";

	/**
	 * Decodes a whole TGA file held in memory (BitmapLoader's .tga branch).
	 * @return the bitmap, or null when the data is not a supported TGA image
	 */
	public static Bitmap decode(byte[] bytes) {
		return loadTGAFromStream(new java.io.ByteArrayInputStream(bytes));
	}
	
	// image structures
	public static class ImageTGA  {
		public byte[] imageData;		// buffer holding the actual image data
		public int 	type;	
		public int	pixelDepth;
		public int width;
		public int height;
		public int flipped;
		public int attr;
		
		TGAError status;
	}
	
	// errors
	public static enum TGAError {
		TGA_OK,
		TGA_ERROR_FILE_OPEN,			// file opening error
		TGA_ERROR_READING_FILE,			// file reading error
		TGA_ERROR_INDEXED_COLOR,		// indexed color type - not supportet
		TGA_ERROR_MEMORY, 
		
		TGA_ERROR_COMPRESSED_FILE
	}

	/**
	 * TGAUnload
	 * Unloads the specified image's data.
	 * @param img - TGA Image to unload.
	 */
	public static void destroy(ImageTGA img)
	{
		// if the image header exists
		if(img != null) {
			// if there is image data
			if(img.imageData != null) {
				
				// delete the image data
				img.imageData = null;
			}
		}
	}

	/**
	 * TGALoad
	 * Loads a TGA image from the given stream and closes the stream.
	 * @param in - stream to load the TGA from.
	 * @return - the loaded image; its status tells whether loading succeeded.
	 * @throws IOException 
	 */
	public static ImageTGA load(InputStream in) throws IOException {
		
		ImageTGA image = new ImageTGA();
		
		 // open the file
		BufferedInputStream stream = null;
		try {
			stream = new BufferedInputStream(in);
		} catch( Exception e) {
			image.status = TGAError.TGA_ERROR_FILE_OPEN;
			return image;
		}
		
		
		// load tga header
		try {
			loadHeader(stream, image);

		} catch(Exception exc) {		
			// file reading error
			image.status = TGAError.TGA_ERROR_READING_FILE;
			stream.close();
			return image;
		}

		
		// error check
		if(image.type == 1)				// 2^8 indexed type
		{
			image.status = TGAError.TGA_ERROR_INDEXED_COLOR;
			stream.close();
			return image;
		}
		else if (image.type == 2 || image.type == 3 || image.type == 10) {
			int bytesCount = image.pixelDepth / 8;
			// Multiplied as long so large headers cannot overflow int: width and height are
			// 16-bit, so 65535 * 65535 * 4 is about 17.2 billion, well past Integer.MAX_VALUE.
			long dataSize = (long) image.height * image.width * bytesCount;
			// Depths under 8 bits give bytesCount 0, and depths of 40 or more give over 4. Both
			// are rejected, as is any buffer too large for a Java array.
			if (bytesCount < 1 || bytesCount > 4 || dataSize > Integer.MAX_VALUE) {
				image.status = TGAError.TGA_ERROR_READING_FILE;
				stream.close();
				return image;
			}
			try {
				// A header that passes the checks can still ask for more memory than is free.
				// Catching the error turns that into TGA_ERROR_MEMORY.
				image.imageData = new byte[(int) dataSize];
			} catch (OutOfMemoryError err) {
				image.status = TGAError.TGA_ERROR_MEMORY;
				stream.close();
				return image;
			}
			
			try{
				if( image.type == 10) {
					loadRLEImageData(stream, image);
				} else {
					loadImageData(stream, image);
				}
				
			} catch(Exception exc) {
				// file reading error
				image.status = TGAError.TGA_ERROR_READING_FILE;
				stream.close();
				return image;
			}	
			stream.close();
			image.status = TGAError.TGA_OK; 

			// flip the image
			if(image.flipped != 0) {
				flipImage(image);
				// flipImage clears flipped, so a nonzero value after the call is reported as a
				// memory error.
				if(image.flipped != 0) {
					image.status = TGAError.TGA_ERROR_MEMORY;
				}
			}
			return image;
			
		} else {
			 // some compressed thing
			image.status = TGAError.TGA_ERROR_COMPRESSED_FILE;
			stream.close();
			return image;
		}

	  
	}

	/**
	 * Reads the 18 byte TGA header into the given image and skips the image ID field after it.
	 * @param stream
	 * @return the given image
	 * @throws IOException 
	 */
	private static ImageTGA loadHeader(InputStream stream, ImageTGA imageData) throws IOException {
		int idLength = stream.read(); 			// inIdLength
		stream.read();							// inColourMapType
		// The byte cast makes type codes 128..255 negative, so they land in the compressed-file
		// branch.
		imageData.type = (byte) stream.read();	// inImageType
		
		stream.read(); 					// inColourMapESpec[5]
		stream.read();
		stream.read();
		stream.read();
		stream.read();
		stream.read();						// inXOrigin[2]
		stream.read();
		stream.read();						// inYOrigin[2]
		stream.read();
		// Header fields are little-endian 16-bit: bytes 0x20, 0x03 give 0x0320 = 800.
		int width = (stream.read() & 0xFF);
		width = width | ((stream.read() & 0xFF) << 8);
		imageData.width = width; // width // inWidth[2]
		int height = (stream.read() & 0xFF);
		height = height | ((stream.read() & 0xFF) << 8);
		imageData.height = height;  //height // inHeight[2]
		
		imageData.pixelDepth = (stream.read() & 0xFF);
		imageData.attr = stream.read();
		
		imageData.flipped = 0;
		// In the TGA descriptor byte, bit 5 set means rows are stored top row first.
		if( (imageData.attr & (1 << 5)) != 0 ) {
			imageData.flipped = 1;
		}
		// The image ID field follows the header and comes before any pixel data.
		for (int i = 0; i < idLength; i++) {
			stream.read();
		}
		return imageData;
	}

	/**
	 * @param stream
	 * @param image ImageTGA to load data to
	 * @throws IOException 
	 */
	private static void loadImageData(InputStream stream, ImageTGA image) throws IOException {
		int bytesCount = image.pixelDepth / 8;
		int bytesTotal = image.height * image.width * bytesCount;
		
		stream.read(image.imageData, 0, bytesTotal);	// image data
		// byte aware yes - we can
		if(bytesCount >= 3) {
			// TGA stores pixels as BGR(A). Swapping bytes 0 and 2 gives RGB(A), and alpha at byte
			// 3 stays put.
			for(int curByte=0; curByte<bytesTotal; 
				curByte+=bytesCount ) {
				// swap R and B
				byte temp = image.imageData[curByte];
				image.imageData[curByte] = image.imageData[curByte+2];
				image.imageData[curByte+2] = temp;
			}
		}
	}
	
	/*
	 * Decodes run-length encoded pixel data into image.imageData.
	 * @param stream
	 * @param image
	 */
	private static void loadRLEImageData(InputStream stream, ImageTGA image) throws IOException {
		// Four bytes holds the widest pixel load accepts (bytesCount <= 4).
		byte[] pixelData = new byte[4];
		int bytesCount = image.pixelDepth / 8;
		// This counts pixels, not bytes.
		int bytesTotal = image.height * image.width;
		
		int numPixels = 0; // the number of pixels left to be read
		int pixelcount = 0; // pixel count shadow
		int skipReading = 0; // skip reading flag 

		for( int curPixel=0; curPixel<bytesTotal; curPixel++) {
			if( numPixels != 0){
				numPixels--;
				// Within a run packet (high bit set) the last pixel read is reused. Within a raw
				// packet every pixel is read.
				skipReading = (pixelcount & 0x80)!=0?1:0;
			} else {
				pixelcount = stream.read();
				if( pixelcount == -1){
					// Stopping early leaves the remaining pixels at zero, as Java initialises new
					// arrays.
					return; // done reading image
				}
				numPixels = pixelcount;
				if( (pixelcount & 0x80) != 0 ){// run length pixels
					// The low 7 bits are the pixel count minus one. Header 0x83 is a run of 4: one
					// pixel read plus 3 repeats.
					numPixels -= 0x80;
				}
				skipReading = 0;
			}
			
			if( skipReading == 0) { 
				// read a pixel
				int temp = stream.read(pixelData,0, bytesCount); 
				if( temp != bytesCount){ 
					return; // EOF 
				}
				// byte aware yes - we can
				if(bytesCount >= 3) {
					// swap R and B
					byte temp1 = pixelData[0];
					pixelData[0] = pixelData[2];
					pixelData[2] = temp1;
				}
			}
			// raw pixels - just copy
			memcpy(image.imageData, curPixel*bytesCount, pixelData, 0, bytesCount);
		}
	}
	
	/*
	 * memcpy: copies srcLen bytes from src into dest
	 */
	private static void memcpy(byte[] dest, int destOffset, byte[] src, int srcOffset, int srcLen) {
		System.arraycopy(src, srcOffset, dest, destOffset, srcLen);
	}
	
	/*
	 * TGAFlipImage
	 * Flips the supplied image vertically.
	 * @param image - TGA Image to flip.
	 */
	private static void flipImage(ImageTGA image)
	{
		// and size of a single row
		// B * W 
		int bytesCount = image.pixelDepth / 8;
		int rowSize = bytesCount * image.width;
		
		// declare a temporary buffer to hold the row to flip
		byte[] buffer = new byte[rowSize];
		
		// Row i swaps with row height-1-i. For height 5, rows 0<->4 and 1<->3 swap and row 2
		// stays.
		for(int i = 0; i < image.height/2; i++) {
			// copy the top row to the buffer
			memcpy(buffer, 0, image.imageData, i * rowSize, rowSize);
			// copy the bottom row to the top
			memcpy(image.imageData, i * rowSize, image.imageData, (image.height - (i+1)) * rowSize, rowSize);
			// copy the buffer to the bottom row
			memcpy(image.imageData, (image.height - (i+1)) * rowSize, buffer, 0, rowSize);
		}
				
		// wee have flipped it
		image.flipped = 0;
	}

	/**
	 * Reads only the header of a TGA image.
	 * @param inputStream
	 * @return the image with its header fields set
	 * @throws IOException 
	 */
	public static ImageTGA inJustDecodeBounds(InputStream inputStream) throws IOException {
		ImageTGA image = new ImageTGA();
		// Reads only the 18 header bytes and the image ID field. The stream is left open and positioned after them.
		image = loadHeader(inputStream, image);
		return image;
	}

	/**
	 * @param path
	 * @return the loaded bitmap, or null on failure
	 */
	public static Bitmap loadTGAFromFile(String path) {
	       Bitmap bmp = null;
		InputStream is = null;
		// Any failure yields null, and errors while closing are ignored.
		try { 
	    	   is = new FileInputStream(path);
	    	   bmp = loadTGAFromStream(is);
	       }
	       catch(Exception e) { 
	       }
	       finally {
	    	   if( is != null) {
	    		   try {
					is.close();
				} catch ( IOException e) {
				}
	    	   }
	       }  
	       return bmp;
	}

	public static void RGBtogreyscale(ImageTGA image) {
		// 8-bit images are already single-channel and stay unchanged.
		if(image.pixelDepth == 8) return;
			
		int bytesCount = image.pixelDepth / 8;
		
		byte[] greyscale = new byte[image.height * image.width];
		int j = 0;
		for( int b=0; b< image.width * image.height; b++){
			// Weights 0.3 + 0.59 + 0.11 sum to 1. Bytes j, j+1, j+2 are R, G, B after load's swap.
			greyscale[b] = (byte) (0.3 * (image.imageData[j] & 0xFF) + 0.59 * (image.imageData[j+1] & 0xFF) + 0.11 * (image.imageData[j+2] & 0xFF));
			j+=bytesCount;
		}
		
		image.imageData = null;
		image.pixelDepth = 8;
		image.type= 3; // greyscale
		image.imageData = greyscale;
	}


	public static  Bitmap loadTGAFromStream(InputStream is ) {
		   Bitmap bmp = null;
		   ImageTGA image = null;
		   try {
			   image = load(is);
			   
			   if( image == null) return null;
	       }
	       catch(Exception e) { 
	    	   return bmp;
	       }
		   if( image.status != TGAError.TGA_OK) {
				Log.e(TAG,"ERROR loading TGA: status=" + image.status);
				return null;
		   }
		   // The pixel loop reads 3 bytes of each pixel (24 or 32 bits), so the buffer must hold at
		   // least 3 * width * height bytes. The 3L keeps that product from overflowing.
		   if (image.width <= 0 || image.height <= 0 || image.imageData == null
				   || image.imageData.length < 3L * image.width * image.height) {
				Log.e(TAG,"ERROR loading TGA: unsupported dimensions or pixel depth");
				return null;
		   }
				
		   // Create an RGB mData array to hold the image mData
		   if(image.pixelDepth >= 24) {
				bmp = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888);
		   } else {
				bmp = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.RGB_565);
		   }
		   // After a successful load flipped is always 0, so this always runs. With the flip in
		   // load, both row orders end up top row first.
		   if( image.flipped == 0){  
				flipImage(image);
		   }
				
		   int[] pixels = new int[image.width * image.height];
		   int bpp = image.pixelDepth / 8;
		   Log.e(TAG, "pixels.length=" + pixels.length);
		   for( int mY=0; mY<image.height; mY++){
				for ( int mX=0; mX<image.width; mX++ ) {
					int i = image.width*mY + mX; 
					int r = image.imageData[bpp*i];
					int g = image.imageData[bpp*i + 1];
					int b = image.imageData[bpp*i + 2];
					// convert the signed bytes to 0..255
					pixels[i] = Color.rgb(r & 0xFF, g & 0xFF, b & 0xFF);
				}	
		   }
		   // The stride equals width because pixels has no padding between rows.
		   bmp.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height);
		   Log.e(TAG,"(bmp==null)=" + (bmp==null));
	      
	       return bmp;
	}	
}
