package com.jalrenor.ph.util;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream;

/**
 * Reads a jar whose zip data may be preceded by other bytes, such as a launcher script.
 */
@Slf4j
public class ExtendedJarInputStream extends ArchiveInputStream {
 private final JarArchiveInputStream jarArchiveInputStream;
 private static final int MAGIC_A = 0x50; // P
 private static final int MAGIC_B = 0x4b; // K
 private static final byte[] ZIP = {3, 4};
 private static final byte[] EMPTY = {5, 6};
 private static final byte[] SPANNED = {7, 8};

 ExtendedJarInputStream(InputStream inputStream) throws IOException {
  // The pushback capacity of 4 is exactly enough to return "PK" plus the two signature bytes once
  // the header is found.
  PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, 4);
  // This must come first, so the jar reader starts at the zip header rather than at the prefix.
  skipToZipStart(pushbackInputStream);
  jarArchiveInputStream = new JarArchiveInputStream(pushbackInputStream);
 }

 @Override
 public int read(@Nonnull byte[] b) throws IOException {
  return jarArchiveInputStream.read(b);
 }

 @Override
 public int read(@Nonnull byte[] b, int off, int len) throws IOException {
  return jarArchiveInputStream.read(b, off, len);
 }

 @Override
 public ArchiveEntry getNextEntry() throws IOException {
  return jarArchiveInputStream.getNextEntry();
 }

 @Override
 public void close() throws IOException {
  jarArchiveInputStream.close();
 }

 @Override
 protected void pushedBackBytes(long pushedBack) {
  throw new UnsupportedOperationException("does not support pushback method");
 }

 @Override
 public long skip(long n) throws IOException {
  return jarArchiveInputStream.skip(n);
 }

 @Override
 public int available() throws IOException {
  return jarArchiveInputStream.available();
 }

 /**
  * First few bytes of the compressed archive might not be the start of ZIP,
  * they may be some other scripts. Also the first few bytes of the zip data may also contain P or K.
  * Ex:
  * <pre>
  * {@code #! /something
  * PK (remaining zip data)}
  * </pre>
  */
 private void skipToZipStart(PushbackInputStream inputStream) throws IOException {
  boolean aFound = false;
  int bufRead;
  // When no header is found, the whole stream is consumed and the jar reader sees an empty stream.
  while ((bufRead = inputStream.read()) >= 0) {
   if (aFound && bufRead == MAGIC_B) {
    // "PK" seen, check whether the next two bytes form a known zip signature
    byte[] buffer = new byte[2];
    // These two bytes are consumed even on a mismatch, so a "P" among them is not taken as a new
    // start.
    int read = inputStream.read(buffer);
    if (read == 2) {
     if (isZipType(buffer, ZIP) || isZipType(buffer, EMPTY) || isZipType(buffer, SPANNED)) {
      // we found the header.
      // Unread bytes.
      inputStream.unread(buffer);
      // Bytes are unread in reverse, so the stream again begins with "PK" and the signature.
      inputStream.unread(MAGIC_B);
      inputStream.unread(MAGIC_A);
      break;
     }
    }
   }
   // Only the byte read just before counts as "P", so "PxK" is not taken as a match.
   aFound = bufRead == MAGIC_A;
  }

 }

 private boolean isZipType(byte[] buffer, byte[] type) {
  return buffer.length == 2 && buffer[0] == type[0] && buffer[1] == type[1];
 }
}
