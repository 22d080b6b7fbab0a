/*
 * Reads a pack asset that holds several encoded images behind a header of names and start offsets,
 * and decodes the requested images into Bitmaps by name. The constructor parses the header once.
 * Each image's size is the gap to the next offset, and the last one runs to the end of the stream.
 * The image bytes can also be loaded into memory at that point. getImages turns names into header
 * indices, then decodes either from that in-memory copy or by reopening the asset and reading
 * forward through it. The AssetManager is a static field, so every instance uses the one passed
 * most recently.
 */
package com.lorlarex.lorlarex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PackIMG {
	
	/**
	 * Start of each image counted from the beginning of the asset, in header order.
	 */
	private int[] offsets;
	private int[] sizes; 
	private String[] names;
	private int colIMG;
	private String filename;
	/**
	 * Stays null unless the constructor was asked to read the data, and getImages uses that to
	 * choose between the memory and file paths.
	 */
	private byte[] raw_data = null;
	/**
	 * Static, so it is shared by all instances and overwritten by each constructor call.
	 */
	private static AssetManager assets;
	
	// Pack header: image count (u16), then per image: name length (u8), name (Cp1251), offset (big-endian int)
	public PackIMG(final AssetManager assets, final String source, boolean read_data) {
		try {
			PackIMG.assets = assets;
			filename = source;
			
		    InputStream is = PackIMG.assets.open(filename);
		    DataInputStream dis = new DataInputStream(is);
			
		    // Taken before anything is read, so it serves as the whole pack length when sizing the
		    // last image and raw_data.
		    int datapack = dis.available();
		    
			colIMG = dis.readUnsignedShort();
			
			names = new String[colIMG];
			offsets = new int[colIMG];
			sizes = new int[colIMG];
			
			// A name length is an unsigned byte, at most 255, so 256 bytes hold any name; the same
			// buffer is then reused for the 4-byte offset.
			byte[] tmp1 = new byte[256];
			int size_name;
			
			for (int i=0; i != colIMG; ++i) {
				size_name = dis.readUnsignedByte();
				dis.readFully(tmp1, 0, size_name);
				names[i] = new String(tmp1, 0, size_name, "Cp1251");
				dis.readFully(tmp1, 0, 4);
				offsets[i] = bytesToInt(tmp1, 0);
				// Each size is the difference between neighbouring offsets: offsets 100 and 350
				// give the earlier image 250 bytes. This relies on entries being stored in
				// ascending offset order.
				if (i > 0) sizes[i - 1] = offsets[i] - offsets[i-1];
			}
			sizes[colIMG-1] = datapack - offsets[colIMG-1];
			if (read_data) {
				// The stream now sits just after the header, so index 0 of raw_data is taken to be
				// file offset offsets[0].
				raw_data = new byte[datapack - offsets[0]];
				dis.readFully(raw_data);
			}
			dis.close();
		    
		} catch (IOException e) {
			// A read failure leaves the object with whatever fields were set so far, and no
			// exception reaches the caller.
			e.printStackTrace();
		}
	}
	
	/**
	 * One row per requested name, holding the file offset and the size, or -1 and -1 when the name
	 * is null or not in the pack.
	 */
	public int[][] get_offsets_and_sizes(String[] fls) {
		final int[] nams = get_noms(fls);
		int[][] res = new int[fls.length][2];
		for (int i = 0, colIMG = fls.length; i < colIMG; i++) {
			if (nams[i] < 0) {
				res[i][0] = -1;
				res[i][1] = -1;
			} else {
				res[i][0] = offsets[nams[i]];
				res[i][1] = sizes[nams[i]];
			}
		}
		return res;
	}
	
	/**
	 * Linear search that keeps the first matching header index, so a name stored twice resolves to
	 * its first entry.
	 */
	private int[] get_noms(String[] fl) {
		int[] res = new int[fl.length];
		for (int i = 0, colIMG = res.length; i < colIMG; i++) {
			res[i] = -1;
		}
		for (int i = 0, colIMG = res.length; i < colIMG; i++) {
			if (fl[i] == null) continue;
			for (int j = 0; j < this.colIMG; j++) {
				if (names[j].equals(fl[i])) {
					res[i] = j;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * The result is parallel to fls. Unknown names leave null, and a name requested twice gets the
	 * same Bitmap instance, so recycling one affects both.
	 */
	public Bitmap[] getImages(final String[] fls, boolean mutable) {
		int[] ims = get_noms(fls);
		if (raw_data == null) {
			return getImagesFromFile(ims, mutable);
		}
		return getImagesFromMemory(ims, mutable);
	}
	
	private Bitmap[] getImagesFromMemory(final int[] nams, boolean mutable) {
		Bitmap[] res = new Bitmap[nams.length];
		BitmapFactory.Options bmpFactoryOptions = null;
		if (Build.VERSION.SDK_INT > 10 && mutable) {
			//API 11+: decode directly into a mutable bitmap (Options.inMutable)
			bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inMutable = mutable;
		}
		
		for (int i = 0; i < res.length; i++) {
			if (nams[i] < 0) continue;
			//check double need images in 
			for (int j = 0; j < i; j++) {
				// Reuses the bitmap already decoded for an earlier request of the same image
				// instead of decoding it again.
				if (nams[i] == nams[j]) {
					res[i] = res[j];
					break;
				}
			}
			if (res[i] == null) {
				Bitmap bitmap;
				// raw_data starts at offsets[0]: with offsets[0] = 120 and an image at 500,
				// decoding starts at index 380.
				int _offset = offsets[nams[i]]-offsets[0];
				int _size = sizes[nams[i]];
				if (bmpFactoryOptions != null) {
					bitmap = BitmapFactory.decodeByteArray(raw_data, _offset, _size, bmpFactoryOptions);
				} else {
					bitmap = BitmapFactory.decodeByteArray(raw_data, _offset, _size);
				}
				//need convertion to mutable?
				if (Build.VERSION.SDK_INT < 11 && mutable) {
					// inMutable is not used below API 11, so the decoded bitmap is copied as
					// mutable and the immutable original is recycled.
					res[i] = bitmap.copy(MainActivity.BMP_CONFIG_FORMAT, true);
					bitmap.recycle();
				} else {
					res[i] = bitmap;
				}
			}
		}
		return res;
	}


	/**
	 * Pairs each request slot with its file offset, sorts by offset and reads the asset in one
	 * forward pass.
	 */
	private Bitmap[] getImagesFromFile(final int[] nams, boolean mutable) {
		int[] _nams = new int[nams.length];
		int[] _pointer = new int[nams.length];
		
		int max_size = 0; 
		for (int i = 0; i < nams.length; i++) {
			if (nams[i] > -1) { 
				_pointer[i] = offsets[(nams[i])];
				// Stores the request position, not the header index, so results land in the
				// caller's slot after sorting; the header index is recovered as nams[_nams[n]].
				_nams[i] = i;
				if (max_size < sizes[nams[i]]) {
					max_size = sizes[nams[i]];
				}
			} else {
				_nams[i] = -1;
				_pointer[i] = -1;
			}
		}
		// One buffer sized to the largest requested image is reused for every read.
		byte[] res = new byte[max_size + 1];

		//sort requested images by file offset so the stream is read forward only
		for (int i = 0; i < nams.length; i++) {
			boolean sorted = true; 
			for (int j = 0; j < nams.length-1; j++) {
				// Unresolved requests carry offset -1, so they sort to the front and are skipped
				// by the read loop.
				if (_pointer[j] > _pointer[j + 1]) {
					int tmp = _pointer[j];
					_pointer[j] = _pointer[j+1];
					_pointer[j+1] = tmp;
					//nams_
					int tmp_nams_n = _nams[j];
					_nams[j] = _nams[j+1];
					_nams[j+1] = tmp_nams_n;
					sorted = false;
				}
			}
			if (sorted) break;
		}
		Bitmap[] resArray = new Bitmap[nams.length];
		BitmapFactory.Options bmpFactoryOptions = null;
		if (Build.VERSION.SDK_INT > 10 && mutable) {
			//API 11+: decode directly into a mutable bitmap (Options.inMutable)
			bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inMutable = mutable;
		}
		
		try {
			DataInputStream is = new DataInputStream(assets.open(filename));
			int _offset, old_skiped = 0; 
			
			for (int n = 0; n < nams.length; ++n) {
				if (_nams[n] < 0) {
					continue;
				}
				_offset = _pointer[n];
				
				// After an image is read, the stream sits at its offset plus its size, so the next
				// skip is the remaining gap: images at 500 (300 bytes) and 900 give 900 - 500 -
				// 300 = 100. While nothing has been read yet, the stream is still at 0 and the
				// full offset is skipped.
				if (n > 0) { 
					if (_pointer[n] != _pointer[n-1]) {
						if (_pointer[n-1] > -1) {
							_offset = _pointer[n]- _pointer[n-1] - old_skiped;
						}
					} else {
						// Equal offsets are adjacent after sorting, so a repeated request shares
						// the bitmap just decoded.
						resArray[_nams[n]] = resArray[_nams[n-1]];
						continue;
					}
				}
				is.skipBytes(_offset);
				// Kept as this image's size so the next iteration can subtract it from the offset
				// gap.
				old_skiped = sizes[nams[_nams[n]]];
				is.readFully(res, 0, old_skiped);
				Bitmap bitmap;
				if (bmpFactoryOptions != null) {
					bitmap = BitmapFactory.decodeByteArray(res, 0, old_skiped, bmpFactoryOptions);
				} else {
					bitmap = BitmapFactory.decodeByteArray(res, 0, old_skiped);
				}

				//need convertion to mutable?
				if (Build.VERSION.SDK_INT < 11 && mutable) {
					resArray[_nams[n]] = bitmap.copy(MainActivity.BMP_CONFIG_FORMAT, true);
					bitmap.recycle();
				} else {
					resArray[_nams[n]] = bitmap;
				}
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Any read failure discards all decoded images and returns null instead of a partial
			// array.
			return null;
		}
		return resArray;
	}
	
	
	/**
	 * Big-endian: bytes 00 00 01 02 give 258, and a set top bit in the first byte gives a negative
	 * int.
	 */
	public static int bytesToInt(byte[] b, int offset) {
	    int result = ((b[offset] & 0x000000FF) << 24) +
	    ((b[offset + 1] & 0x000000FF) << 16) +
	    ((b[offset + 2] & 0x000000FF) << 8) +
	    ((b[offset + 3] & 0x000000FF));
	    return result;
	}
}
