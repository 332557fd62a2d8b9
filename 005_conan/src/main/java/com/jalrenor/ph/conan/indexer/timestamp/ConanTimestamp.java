/*
 * Records the current time once, when the object is built, both as a millisecond string and as
 * formatted text. It also carries a target path that is set later and an updated flag that callers
 * can switch on.
 */
package com.jalrenor.ph.conan.indexer.timestamp;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Getter
public class ConanTimestamp {

  @Setter
  private String path;

  /** Timestamp in milliseconds since epoch */
  private final String timestampMilliSec;

  /** Whether the timestamp has been marked as updated */
  private boolean isUpdated = false;

  /** The timestamp formatted with {@link #TIMESTAMP_FORMAT} */
  private final String timestampFormatted;

  public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
  /**
   * One static formatter is shared by every instance, which works because Joda formatters are
   * immutable and thread-safe.
   */
  private static final DateTimeFormatter CONAN_FORMATTER =
      DateTimeFormat.forPattern(TIMESTAMP_FORMAT);

  /**
   * Both fields come from the same millis value, so the two representations always describe the
   * same instant.
   */
  public ConanTimestamp() {
    Long millis = System.currentTimeMillis();
    timestampMilliSec = String.valueOf(millis);
    timestampFormatted = formatMillisTime(millis);
  }

  private static String formatMillisTime(Long time) {
    return CONAN_FORMATTER.print(time);
  }

  /**
   * Nothing in this class ever sets the flag back to false.
   */
  public void setUpdated() {
    isUpdated = true;
  }
}
