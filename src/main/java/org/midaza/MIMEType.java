/*
 * Lists the media formats known to the program, each with a MIME type string, a short lower-case
 * type code and a display label, and maps a type code back to its constant.
 */
package org.midaza;

public enum MIMEType {
  FLAC("audio/x-flac", "flac", "FLAC"),
  MP4("audio/mp4", "mp4", "MP4"),
  M4A("audio/mp4", "m4a", "ALAC"),
  MPEG("audio/mpeg", "mpeg", "MP3"),
  M3U("audio/x-mpegurl", "m3u", "M3U"),
  PLS("audio/x-scpls", "pls", "PLS"),
  AIFF("audio/x-aiff", "aiff", "AIFF"),
  WAVE("audio/x-wav", "wav", "WAV"),
  WAV16("audio/x-wav", "wav16", "WAV16"),
  WAV24("audio/x-wav", "wav24", "WAV24"),
  DOPWAV("audio/x-wav", "dopwav", "DOPWAV"),
  AAC("audio/aac", "aac", "AAC"),
  DFF("application/octet-stream", "dff", "DFF"),
  DSF("application/octet-stream", "dsf", "DSF"),
  JPEG("image/jpeg", "jpeg", "JPG"),
  PNG("image/png", "png", "PNG"),
  GIF("image/gif", "gif", "GIF");

  /**
   * MIME values repeat across constants, so only the type code tells them apart. Four constants
   * share audio/x-wav, MP4 and M4A share audio/mp4, and DFF and DSF share
   * application/octet-stream.
   */
  MIMEType(String value, String typeCode, String displayValue) {
    this.value = value;
    this.typeCode = typeCode;
    this.displayValue = displayValue;
  }

  public String value() {
    return value;
  }

  public String typeCode() {
    return typeCode;
  }

  public String displayValue() {
    return displayValue;
  }

  public static MIMEType getMIMEType(String code) {
    // Branching on length first limits the equals checks, so a new constant must also be added
    // under the branch for its code's length. Matching is case-sensitive: "FLAC" or "jpg" returns
    // null, as does any unlisted code, and a null code throws NullPointerException here.
    int n = code.length();
    if(n == 3) {
      if("mp4".equals(code)) return MP4;
      if("m4a".equals(code)) return M4A;
      if("wav".equals(code)) return WAVE;
      if("aac".equals(code)) return AAC;
      if("dff".equals(code)) return DFF;
      if("dsf".equals(code)) return DSF;
      if("pls".equals(code)) return PLS;
      if("m3u".equals(code)) return M3U;
      if("png".equals(code)) return PNG;
      if("gif".equals(code)) return GIF;
    } else if(n == 4) {
      if("flac".equals(code)) return FLAC;
      if("mpeg".equals(code)) return MPEG;
      if("aiff".equals(code)) return AIFF;
      if("jpeg".equals(code)) return JPEG;
    } else if(n == 5) {
      if("wav16".equals(code)) return WAV16;
      if("wav24".equals(code)) return WAV24;
    } else if(n == 6) {
      if("dopwav".equals(code)) return DOPWAV;
    }
    return null;
  }

  private String value;
  private String typeCode;
  private String displayValue;
}
