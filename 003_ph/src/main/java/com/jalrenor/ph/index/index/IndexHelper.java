package com.jalrenor.ph.index.index;

import com.google.common.primitives.Shorts;
import com.jalrenor.ph.index.stream.AccessibleByteArrayOutputStream;
import com.jalrenor.ph.index.util.NumberToByteUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.UtilityClass;

/**
 * This utility class provides helper methods and constants for index operations.
 */
@UtilityClass
public class IndexHelper {
	public static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

	public static final int KEY_SIZE_LENGTH = Short.BYTES;
	public static final int DATA_SIZE_LENGTH = 3;
	public static final int REFERENCE_SIZE_LENGTH = 5;
	public static final int MASK_LENGTH = Byte.BYTES;
	public static final int AFTER_KEY_BLOCK_SIZE = DATA_SIZE_LENGTH + REFERENCE_SIZE_LENGTH + MASK_LENGTH;
	public static final int WHOLE_BLOCK_SIZE = KEY_SIZE_LENGTH + DATA_SIZE_LENGTH + REFERENCE_SIZE_LENGTH + MASK_LENGTH;

	/**
	 * Extracts an IndexedDataRow from a byte array.
	 *
	 * @param buffer The byte array containing the data.
	 * @param offset The offset in the array where the data starts.
	 * @param length The length of the key.
	 * @return The extracted IndexedDataRow.
	 */
	@NonNull
	public IndexedDataRow extractIndexedRow(byte[] buffer, int offset, int length) {
		String key = extractKey(buffer, offset, length);

		int skip = KEY_SIZE_LENGTH + offset + length;

		int storageObjSize = extractStorageObjSize(buffer, skip);
		skip += DATA_SIZE_LENGTH;

		long reference = extractReference(buffer, skip);
		skip += REFERENCE_SIZE_LENGTH;

		byte mask = extractMask(buffer, skip);

		IndexedDataRow indexedDataRow = new IndexedDataRow();
		indexedDataRow.setKey(key);
		indexedDataRow.setSize(storageObjSize);
		indexedDataRow.setReference(reference);
		indexedDataRow.setMask(mask);
		return indexedDataRow;
	}

	/**
	 * Converts an IndexedDataRow to a byte array.
	 *
	 * @param indexedData The IndexedDataRow to convert.
	 * @return The byte array representation of the IndexedDataRow.
	 */
	public static byte[] toBytes(@NonNull IndexedDataRow indexedData) {
		byte[] bytes = indexedData.getKey().getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(WHOLE_BLOCK_SIZE + bytes.length).putShort((short) bytes.length).put(bytes)
				.put(NumberToByteUtil.intToBytes(indexedData.getSize()))
				.put(NumberToByteUtil.longToBytes(indexedData.getReference()))
				.put(indexedData.getMask()).array();
	}

	/**
	 * Extracts the mask from a byte array.
	 *
	 * @param buffer The byte array containing the data.
	 * @param skip   The offset in the array where the mask starts.
	 * @return The extracted mask.
	 */
	private static byte extractMask(byte[] buffer, int skip) {
		return buffer[skip];
	}

	/**
	 * Extracts the reference from a byte array.
	 *
	 * @param buffer The byte array containing the data.
	 * @param skip   The offset in the array where the reference starts.
	 * @return The extracted reference.
	 */
	private static long extractReference(byte[] buffer, int skip) {
		return NumberToByteUtil.bytesToLong(buffer[skip], buffer[skip + 1], buffer[skip + 2], buffer[skip + 3],
				buffer[skip + 4]);
	}

	/**
	 * Extracts the storage object size from a byte array.
	 *
	 * @param buffer The byte array containing the data.
	 * @param skip   The offset in the array where the size starts.
	 * @return The extracted size.
	 */
	private static int extractStorageObjSize(byte[] buffer, int skip) {
		return NumberToByteUtil.bytesToInt(buffer[skip], buffer[skip + 1], buffer[skip + 2]);
	}

	/**
	 * Extracts the key from a byte array.
	 *
	 * @param buffer The byte array containing the data.
	 * @param offset The offset in the array where the key starts.
	 * @param length The length of the key.
	 * @return The extracted key.
	 */
	@NonNull
	public String extractKey(byte[] buffer, int offset, int length) {
		return new String(buffer, offset + KEY_SIZE_LENGTH, length, StandardCharsets.UTF_8);
	}

	/**
	 * Parses data from an AccessibleByteArrayOutputStream and applies a parse
	 * operation to each piece of data.
	 *
	 * @param buff      The AccessibleByteArrayOutputStream containing the data.
	 * @param operation The parse operation to apply to each piece of data.
	 * @throws IOException If an I/O error occurs.
	 */
	public static ProcessingResult parseDataTo(AccessibleByteArrayOutputStream buff, ParseOperation operation)
			throws IOException {
		int offset = 0;
		int availableBytesInBuff = buff.size();
		byte[] buffer = buff.getBuff();
		int bytesLeftForProcessing;
		boolean capacityReached;
		while (offset < buff.size()) {
			bytesLeftForProcessing = availableBytesInBuff - offset;

			if (bytesLeftForProcessing < KEY_SIZE_LENGTH) {
				// rollback
				byte[] bytes = new byte[bytesLeftForProcessing];
				System.arraycopy(buffer, offset, bytes, 0, bytesLeftForProcessing);
				System.arraycopy(bytes, 0, buffer, 0, bytesLeftForProcessing);
				return new ProcessingResult(bytesLeftForProcessing, true);
			}

			short keySize = Shorts.fromBytes(buffer[offset], buffer[offset + 1]);
			int indexRowSize = KEY_SIZE_LENGTH + keySize + AFTER_KEY_BLOCK_SIZE;
			if (bytesLeftForProcessing < indexRowSize) {
				// rollback
				byte[] bytes = new byte[bytesLeftForProcessing];
				System.arraycopy(buffer, offset, bytes, 0, bytesLeftForProcessing);
				System.arraycopy(bytes, 0, buffer, 0, bytesLeftForProcessing);
				return new ProcessingResult(bytesLeftForProcessing, true);
			}
			capacityReached = operation.apply(buffer, offset, keySize);

			offset += indexRowSize;
			bytesLeftForProcessing = availableBytesInBuff - offset;

			if (capacityReached) {
				// rollback
				byte[] bytes = new byte[bytesLeftForProcessing];
				System.arraycopy(buffer, offset, bytes, 0, bytesLeftForProcessing);
				System.arraycopy(bytes, 0, buffer, 0, bytesLeftForProcessing);
				return new ProcessingResult(bytesLeftForProcessing, false);
			}
		}
		return new ProcessingResult(0, true);
	}

	/**
	 * This interface defines a parse operation for processing data in chunks.
	 */
	public interface ParseOperation {
		/**
		 * Applies the parse operation to a piece of data.
		 *
		 * @param buff   The byte array containing the data.
		 * @param offset The offset in the array where the data starts.
		 * @param length The length of the key.
		 * @return A boolean indicating whether capacity was reached and parsing should stop.
		 * @throws IOException If an I/O error occurs.
		 */
		boolean apply(byte[] buff, int offset, int length) throws IOException;
	}

	@AllArgsConstructor
	@Getter
	public static class ProcessingResult {
		private int bytesLeftForProcessing;
		private boolean loadMore;

	}
}
