package com.jalvilia.rapiddeploy.utilities.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Packs the licence store's file: zip compresses, unzip restores, and twist flips every bit, so that
 * twist(twist(x)) is x.
 */
public class LicenseHelper {

	public static byte[] zip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
			deflater.write(data);
		}
		return out.toByteArray();
	}

	public static byte[] unzip(byte[] data) throws IOException {
		try (InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(data))) {
			return IOUtils.toByteArray(inflater);
		}
	}

	public static byte[] twist(byte[] data) {
		byte[] twisted = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			twisted[i] = (byte) ~data[i];
		}
		return twisted;
	}
}
