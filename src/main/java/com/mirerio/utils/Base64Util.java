/*
 * Converts between Base64 text and bytes with the Bouncy Castle encoder. decodeBase64 turns a
 * string into a readable byte stream, and the two encodeBase64 overloads turn either a
 * JPEG-compressed Bitmap or a raw byte array into a string. Each method catches its own errors,
 * prints the message and returns null (decode) or an empty string (encode) instead of throwing.
 */
package com.mirerio.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.util.encoders.Base64;

public class Base64Util {

	/**
	 * Returns null when the text cannot be decoded, so callers must check for null before reading.
	 */
	public static InputStream decodeBase64(String image_base64)
			throws IOException {
		ByteArrayInputStream apicheck_pic = null;

		try {
			// Base64解码
			byte[] b = Base64.decode(image_base64);
			for (int i = 0; i < b.length; i++) {
				if (b[i] < 0) {// 调整异常数据
					b[i] += 256;
				}
			}
			// 生成字节输入流
			apicheck_pic = new ByteArrayInputStream(b);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			apicheck_pic = null;
		}
		return apicheck_pic;

	}

	public static String encodeBase64(Bitmap bitmap) throws IOException {
		String imageBase64 = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Compresses at JPEG quality 100; the bytes are read after close, which a
			// ByteArrayOutputStream still allows.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] b = out.toByteArray();
			imageBase64 = new String(Base64.encode(b));
		} catch (Exception e) {
			System.out.println(e.getMessage());
			imageBase64 = "";
		}
		return imageBase64;

	}
	
	/**
	 * Encodes the bytes as given, with no compression, and returns an empty string on any error.
	 */
	public static String encodeBase64(byte[] b) throws IOException {
		String imageBase64 = null;
		try {
			imageBase64 = new String(Base64.encode(b));
		} catch (Exception e) {
			System.out.println(e.getMessage());
			imageBase64 = "";
		}
		return imageBase64;

	}

}
