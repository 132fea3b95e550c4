/*
 * Decodes and encodes URL text as UTF-8, returning null for null input and turning an
 * UnsupportedEncodingException into a logged DrasatorException.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.DrasatorException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(UrlUtil.class);

  public static String decodeUrl(String theString){
    if(theString == null) return null;
    String strDecoded ="";
    try {
      // Plus signs become spaces and %xx escapes become UTF-8 bytes; a bad escape throws
      // IllegalArgumentException, which is not caught.
      strDecoded = URLDecoder.decode(theString,"UTF-8");
    } catch (UnsupportedEncodingException aEncodeEx) {
      LOGGER.error("No UTF-8 encoder found", aEncodeEx);
      throw new DrasatorException("No UTF-8 encoder found", aEncodeEx);
    }
    return strDecoded;
  }

  public static String encodeUrl(String theString){
    if(theString == null) return null;
    String strEncoded ="";
    try {
      // Form encoding, so a space becomes "+", not "%20".
      strEncoded = URLEncoder.encode(theString,"UTF-8");
    } catch (UnsupportedEncodingException aEncodeEx) {
      LOGGER.error("No UTF-8 encoder found", aEncodeEx);
      throw new DrasatorException("No UTF-8 encoder found", aEncodeEx);
    }
    return strEncoded;
  }
}
