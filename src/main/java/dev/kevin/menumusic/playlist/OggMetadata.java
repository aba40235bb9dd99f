/*
 * Estimates how long an Ogg Vorbis file plays by dividing the granule position of the last
 * readable page by the sample rate in the Vorbis identification header. durationSeconds searches
 * the first 64 KiB for that rate, then walks the page chain from the start of the file for the
 * final granule. Any failure or missing value gives 0.0 rather than an exception.
 */
package dev.kevin.menumusic.playlist;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.slf4j.Logger;

final class OggMetadata {
  /**
   * Only this many leading bytes are searched for the identification header, so a rate stored
   * later is not found.
   */
  private static final int HEADER_BYTES = 64 * 1024;

  private OggMetadata() {}

  static double durationSeconds(Path path, Logger logger) {
    try (var file = new RandomAccessFile(path.toFile(), "r")) {
      var length = file.length();
      // 27 bytes is one Ogg page header, so a shorter file cannot hold a single page.
      if (length < 27) {
        return 0.0D;
      }
      var header = new byte[(int) Math.min(length, HEADER_BYTES)];
      file.readFully(header);
      var sampleRate = findSampleRate(header);
      if (sampleRate <= 0) {
        return 0.0D;
      }
      var granule = findFinalGranule(file, length);
      // For example, a final granule of 4,410,000 at 44,100 Hz gives 100.0 seconds.
      return granule > 0 ? (double) granule / sampleRate : 0.0D;
    } catch (IOException | RuntimeException error) {
      logger.debug("Could not read duration for {}: {}", path, error.getMessage());
      return 0.0D;
    }
  }

  private static long findSampleRate(byte[] bytes) {
    for (var offset = 0; offset + 16 <= bytes.length; offset++) {
      // Packet type 1 followed by "vorbis" marks the identification header, and its sample rate
      // sits 12 bytes after the type byte; the loop bound keeps those four bytes in range.
      if (bytes[offset] == 1 && matches(bytes, offset + 1, "vorbis")) {
        return unsignedIntLittleEndian(bytes, offset + 12);
      }
    }
    return 0;
  }

  private static long findFinalGranule(RandomAccessFile file, long fileLength) throws IOException {
    var granule = -1L;
    var header = new byte[27];
    // Pages are walked in order from offset 0, and the walk stops at the first bad or truncated
    // page, keeping the granule of the last good one.
    for (var offset = 0L; offset + header.length <= fileLength; ) {
      file.seek(offset);
      file.readFully(header);
      if (!matches(header, 0, "OggS") || header[4] != 0) {
        break;
      }
      var segmentCount = header[26] & 0xFF;
      if (offset + header.length + segmentCount > fileLength) {
        break;
      }
      var lacingValues = new byte[segmentCount];
      file.readFully(lacingValues);
      var bodyLength = 0L;
      for (var value : lacingValues) {
        bodyLength += value & 0xFF;
      }
      var nextOffset = offset + header.length + segmentCount + bodyLength;
      if (nextOffset > fileLength || nextOffset <= offset) {
        break;
      }
      var candidate = longLittleEndian(header, 6);
      // A negative value, such as -1 on a page where no packet ends, is skipped so the earlier
      // granule is kept.
      if (candidate >= 0) {
        granule = candidate;
      }
      offset = nextOffset;
    }
    return granule;
  }

  private static boolean matches(byte[] bytes, int offset, String value) {
    if (offset < 0 || offset + value.length() > bytes.length) {
      return false;
    }
    for (var index = 0; index < value.length(); index++) {
      if ((byte) value.charAt(index) != bytes[offset + index]) {
        return false;
      }
    }
    return true;
  }

  private static long unsignedIntLittleEndian(byte[] bytes, int offset) {
    return (bytes[offset] & 0xFFL)
        | ((bytes[offset + 1] & 0xFFL) << 8)
        | ((bytes[offset + 2] & 0xFFL) << 16)
        | ((bytes[offset + 3] & 0xFFL) << 24);
  }

  private static long longLittleEndian(byte[] bytes, int offset) {
    var value = 0L;
    for (var index = 0; index < 8; index++) {
      value |= (bytes[offset + index] & 0xFFL) << (index * 8);
    }
    return value;
  }
}
