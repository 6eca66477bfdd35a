/*
 * Carries a numbered action failure with a readable message. Each constructor either builds the
 * message from a fixed template chosen by code, optionally formatted with arguments, or takes it
 * as given. It then passes the message and the code, clamped by checkCode, to
 * RuntimeErrorException. Templates that wrap %s in single quotes let callers read the substituted
 * values back out of the message with getFormatValue, so string arguments have their own single
 * quotes swapped before formatting.
 */
package org.midaza;

import java.util.ArrayList;
import java.util.Arrays;

public class RuntimeActionException extends RuntimeErrorException {

  /**
   * The message is the code's template as selected by getMessageString, with no arguments applied.
   */
  public RuntimeActionException(int code) {
    super(getMessageString(code), checkCode(code));
  }

  /**
   * Arguments fill the template's %s slots in order, and extra arguments are ignored.
   * String.format throws MissingFormatArgumentException when fewer are given than slots, for
   * example PACKAGE_REQUIRES_ERROR with only one name.
   */
  public RuntimeActionException(int code, Object ... args) {
    super(getMessageString(code, args), checkCode(code));
  }

  /**
   * The message is used exactly as passed; only the code goes through checkCode.
   */
  public RuntimeActionException(String message, int code) {
    super(message, checkCode(code));
  }

  public RuntimeActionException(String message, Throwable cause, int code) {
    super(message, cause, checkCode(code));
  }

  /**
   * Formats the same way as the varargs constructor above, with the cause attached.
   */
  public RuntimeActionException(Throwable cause, int code, Object ... args) {
    super(getMessageString(code, args), cause, checkCode(code));
  }

  public RuntimeActionException(Throwable cause, int code) {
    super(getMessageString(code), cause, checkCode(code));
  }

  /**
   * Substitutes "error" for a null message, for example from the String constructors given null,
   * so getFormatValues has a string to scan.
   */
  @Override
  public String getMessage() {
    String msg = super.getMessage();
    if(msg == null) msg = "error";
    return msg;
  }

  /**
   * Returns the n-th quoted value counting from 0, or null when there are fewer. For "Package 'a'
   * conflicts with package 'b'", index 1 gives "b" and index 2 gives null. A negative n passes the
   * size check and makes ArrayList.get throw IndexOutOfBoundsException. The list is rebuilt on
   * every call.
   */
  public String getFormatValue(int n) {
    ArrayList<String> values = getFormatValues();
    return n < values.size() ? values.get(n) : null;
  }

  // collects the values enclosed in single quotes within the message
  private ArrayList<String> getFormatValues() {
    // Each pass takes the text between the next two quotes and drops everything up to and
    // including the closing one, so quotes pair up left to right. A lone trailing quote ends the
    // scan and adds nothing, and '' yields an empty string. For example, "x 'a' y 'b" gives [a].
    String message = getMessage();
    ArrayList<String> list = new ArrayList<String>();
    int start = 0, end;
    do {
      start = message.indexOf('\'');
      if(start == -1) break;
      end = message.indexOf('\'', start + 1);
      if(end == -1) break;
      list.add(message.substring(start + 1, end));
      message = message.substring(end + 1);
    } while(true);
    return list;
  }

  /**
   * A named code must be listed here to get its own text. A code inside the range with no
   * template, such as 805, which checkCode keeps, falls through to the general action-error text
   * plus a space and the number. That number is the caller's original code even when checkCode
   * then changes it, as with 900.
   */
  private static String getMessageString(int code) {
    if(code == ACTION_ERROR) return MSG_ACTION_ERROR;
    if(code == LIBEXT_NOT_AVAILABLE) return MSG_LIBEXT_NOT_AVAILABLE;
    if(code == MODULE_ERROR) return MSG_MODULE_ERROR;
    if(code == MODULE_RENAME_ERROR) return MSG_MODULE_RENAME_ERROR;
    if(code == MODULE_MARKER_DELETE_ERROR) return MSG_MODULE_MARKER_DELETE_ERROR;
    if(code == DOWNLOAD_OPEN_ERROR) return MSG_DOWNLOAD_OPEN_ERROR;
    if(code == DOWNLOAD_URL_NOT_FOUND) return MSG_DOWNLOAD_URL_NOT_FOUND;
    if(code == DOWNLOAD_URL_INVALID) return MSG_DOWNLOAD_URL_INVALID;
    if(code == DOWNLOAD_CREATE_ERROR) return MSG_DOWNLOAD_CREATE_ERROR;
    if(code == DOWNLOAD_READ_ERROR) return MSG_DOWNLOAD_READ_ERROR;
    if(code == DOWNLOAD_WRITE_ERROR) return MSG_DOWNLOAD_WRITE_ERROR;
    if(code == DOWNLOAD_DATA_CLOSE_ERROR) return MSG_DOWNLOAD_DATA_CLOSE_ERROR;
    if(code == DOWNLOAD_FILE_CLOSE_ERROR) return MSG_DOWNLOAD_FILE_CLOSE_ERROR;
    if(code == PACKAGE_ERROR) return MSG_PACKAGE_ERROR;
    if(code == PACKAGE_NOT_FOUND) return MSG_PACKAGE_NOT_FOUND;
    if(code == PACKAGE_OPEN_ERROR) return MSG_PACKAGE_OPEN_ERROR;
    if(code == PACKAGE_READ_ERROR) return MSG_PACKAGE_READ_ERROR;
    if(code == PACKAGE_NO_MODULES) return MSG_PACKAGE_NO_MODULES;
    if(code == PACKAGE_ALREADY_INSTALLED) return MSG_PACKAGE_ALREADY_INSTALLED;
    if(code == PACKAGE_NOT_REMOVABLE) return MSG_PACKAGE_NOT_REMOVABLE;
    if(code == PACKAGE_ALREADY_REMOVED) return MSG_PACKAGE_ALREADY_REMOVED;
    if(code == PACKAGE_NOT_UNDOABLE) return MSG_PACKAGE_NOT_UNDOABLE;
    if(code == PACKAGE_DELETE_ERROR) return MSG_PACKAGE_DELETE_ERROR;
    if(code == PACKAGE_RENAME_ERROR) return MSG_PACKAGE_RENAME_ERROR;
    if(code == PACKAGE_MARKER_CREATE_ERROR) return MSG_PACKAGE_MARKER_CREATE_ERROR;
    if(code == PACKAGE_MARKER_DELETE_ERROR) return MSG_PACKAGE_MARKER_DELETE_ERROR;
    if(code == PACKAGE_NAME_ERROR) return MSG_PACKAGE_NAME_ERROR;
    if(code == PACKAGE_REMOVAL_REQUIRED) return MSG_PACKAGE_REMOVAL_REQUIRED;
    if(code == PACKAGE_REQUIRES_ERROR) return MSG_PACKAGE_REQUIRES_ERROR;
    if(code == PACKAGE_CONFLICT_ERROR) return MSG_PACKAGE_CONFLICT_ERROR;
    if(code == PACKAGE_LATER_PREINSTALLED) return MSG_PACKAGE_LATER_PREINSTALLED;
    if(code == CONTEXT_UNKNOWN) return MSG_CONTEXT_UNKNOWN;
    return MSG_ACTION_ERROR + " " + code;
  }

  // single quotes in string arguments are replaced so that format values can be extracted again
  private static String getMessageString(int code, Object args[]) {
    // The copy leaves the caller's array untouched, and an explicit null array throws
    // NullPointerException at args.length. Only String arguments are rewritten; other objects keep
    // any quotes their formatted text contains. For example, o'brien becomes o"brien, so "Package
    // 'o"brien' is already installed" still yields one value instead of o plus a stray quote.
    args = Arrays.copyOf(args, args.length);
    for(int n = 0; n < args.length; ++n) {
      Object arg = args[n];
      if(arg instanceof String) {
        String s = (String)arg;
        if(s.indexOf('\'') != -1) args[n] = s.replace('\'', '"');
      }
    }
    return String.format(getMessageString(code), args);
  }

  /**
   * Clamps codes outside ACTION_ERROR..MAX_CODE to ACTION_ERROR: 799 and 900 both become 800,
   * while 848 stays. Gaps inside the range, such as 803, are kept as given.
   */
  private static int checkCode(int code) {
    return code < ACTION_ERROR || code > MAX_CODE ? ACTION_ERROR : code;
  }

  /**
   * Top of the accepted range and equal to CONTEXT_UNKNOWN. A new code above it must raise this
   * value, or checkCode turns it into 800.
   */
  public static final int MAX_CODE = 848;

  /**
   * Codes are not contiguous: 803 to 810, 812 and 814 to 821 have no constant or template.
   */
  public static final int ACTION_ERROR                    =  800;       // general action error
  public static final int LIBEXT_NOT_AVAILABLE            =  801;       // missing the libext directory
  public static final int MODULE_ERROR                    =  802;
  public static final int MODULE_RENAME_ERROR             =  811;       // unable to rename new module file
  public static final int MODULE_MARKER_DELETE_ERROR      =  813;       // unable to delete module removal marker

  public static final int DOWNLOAD_OPEN_ERROR             =  822;       // error opening data stream
  public static final int DOWNLOAD_URL_NOT_FOUND          =  823;       // download resource not found
  public static final int DOWNLOAD_URL_INVALID            =  824;       // download resource URL is invalid
  public static final int DOWNLOAD_CREATE_ERROR           =  825;       // error creating new file
  public static final int DOWNLOAD_READ_ERROR             =  826;       // error whilst reading data stream
  public static final int DOWNLOAD_WRITE_ERROR            =  827;       // error whilst writing to new file
  public static final int DOWNLOAD_DATA_CLOSE_ERROR       =  828;       // error closing data stream
  public static final int DOWNLOAD_FILE_CLOSE_ERROR       =  829;       // error closing new file

  public static final int PACKAGE_ERROR                   =  830;
  public static final int PACKAGE_NOT_FOUND               =  831;
  public static final int PACKAGE_OPEN_ERROR              =  832;       // error opening package file
  public static final int PACKAGE_READ_ERROR              =  833;       // error reading package file
  public static final int PACKAGE_NO_MODULES              =  834;       // no modules in package file
  public static final int PACKAGE_ALREADY_INSTALLED       =  835;       // package already installed
  public static final int PACKAGE_NOT_REMOVABLE           =  836;       // package is not removable
  public static final int PACKAGE_ALREADY_REMOVED         =  837;       // package has already been removed
  public static final int PACKAGE_NOT_UNDOABLE            =  838;       // package is not undoable
  public static final int PACKAGE_DELETE_ERROR            =  839;       // unable to delete new package file
  public static final int PACKAGE_RENAME_ERROR            =  840;       // unable to rename new package file
  public static final int PACKAGE_MARKER_CREATE_ERROR     =  841;       // unable to create package removal marker
  public static final int PACKAGE_MARKER_DELETE_ERROR     =  842;       // unable to delete package removal marker
  public static final int PACKAGE_NAME_ERROR              =  843;       // incorrect package name format
  public static final int PACKAGE_REMOVAL_REQUIRED        =  844;       // package requires removal of another installed package
  public static final int PACKAGE_REQUIRES_ERROR          =  845;       // package requires another package
  public static final int PACKAGE_CONFLICT_ERROR          =  846;       // package conflicts with another package
  public static final int PACKAGE_LATER_PREINSTALLED      =  847;       // later version of package is preinstalled

  /**
   * Adding a code here also needs a template below and a branch in getMessageString.
   */
  public static final int CONTEXT_UNKNOWN                 =  848;


  /**
   * Its %s is filled by the first argument; for example, code 800 with ": disk full" formats to
   * "Action error: disk full".
   */
  private static final String MSG_ACTION_ERROR                   = "Action error%s";
  private static final String MSG_LIBEXT_NOT_AVAILABLE           = "libext directory not available";
  private static final String MSG_MODULE_ERROR                   = "Module error: relaunch required";
  private static final String MSG_MODULE_RENAME_ERROR            = "Unable to rename new module file";
  private static final String MSG_MODULE_MARKER_DELETE_ERROR     = "Unable to delete module removal marker";

  private static final String MSG_DOWNLOAD_OPEN_ERROR            = "Error opening download stream";
  private static final String MSG_DOWNLOAD_URL_NOT_FOUND         = "Download resource not found: %s";
  private static final String MSG_DOWNLOAD_URL_INVALID           = "Download resource invalid URL: %s";
  private static final String MSG_DOWNLOAD_CREATE_ERROR          = "Error creating new download file";
  private static final String MSG_DOWNLOAD_READ_ERROR            = "Error reading download data";
  private static final String MSG_DOWNLOAD_WRITE_ERROR           = "Error writing new download file";
  private static final String MSG_DOWNLOAD_DATA_CLOSE_ERROR      = "Error closing download data stream";
  private static final String MSG_DOWNLOAD_FILE_CLOSE_ERROR      = "Error closing new download file";

  private static final String MSG_PACKAGE_ERROR                  = "Package error: relaunch required";
  private static final String MSG_PACKAGE_NOT_FOUND              = "Package not found";
  private static final String MSG_PACKAGE_OPEN_ERROR             = "Error opening package file";
  private static final String MSG_PACKAGE_READ_ERROR             = "Error reading package file";
  private static final String MSG_PACKAGE_NO_MODULES             = "No modules in package";
  /**
   * Only templates that put %s inside single quotes have arguments that getFormatValue can return.
   * Unquoted slots, such as the download URL ones, are not picked up.
   */
  private static final String MSG_PACKAGE_ALREADY_INSTALLED      = "Package '%s' is already installed";
  private static final String MSG_PACKAGE_NOT_REMOVABLE          = "Package is not removable";
  private static final String MSG_PACKAGE_ALREADY_REMOVED        = "Package has already been removed";
  private static final String MSG_PACKAGE_NOT_UNDOABLE           = "Package is not undoable";
  private static final String MSG_PACKAGE_DELETE_ERROR           = "Unable to delete new package file";
  private static final String MSG_PACKAGE_RENAME_ERROR           = "Unable to rename new package file";
  private static final String MSG_PACKAGE_MARKER_CREATE_ERROR    = "Unable to mark package for removal";
  private static final String MSG_PACKAGE_MARKER_DELETE_ERROR    = "Unable to delete package removal marker";
  private static final String MSG_PACKAGE_NAME_ERROR             = "Incorrect package name format";
  private static final String MSG_PACKAGE_REMOVAL_REQUIRED       = "Package requires removal of installed package '%s'";
  /**
   * Two quoted slots, so format values 0 and 1 are the first and second package names in argument
   * order.
   */
  private static final String MSG_PACKAGE_REQUIRES_ERROR         = "Package '%s' requires package '%s'";
  private static final String MSG_PACKAGE_CONFLICT_ERROR         = "Package '%s' conflicts with package '%s'";
  private static final String MSG_PACKAGE_LATER_PREINSTALLED     = "A later version of package '%s' is preinstalled";

  private static final String MSG_CONTEXT_UNKNOWN                = "Unknown context '%s'";
}
