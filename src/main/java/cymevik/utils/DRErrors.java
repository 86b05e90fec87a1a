/*
 * Integer result codes. Conversion codes above zero report success or forced incompleteness, and
 * those below zero report failure, pass-through or continue-after-error. Connection codes reuse -1
 * and -2, so their meaning depends on which result is being read.
 */
package cymevik.utils;

/**
 * Conversion and connection error codes.
 */

public class DRErrors
{
  public static final int CONVERSION_FORCE_INCOMPLETE  = 5;
  public static final int CONVERSION_SECONDARY_SUCCESS = 2;
  public static final int CONVERSION_GEN_SUCCESS       = 1;
  public static final int CONVERSION_NO_CODE           = 0;
  public static final int CONVERSION_GEN_FAILURE       = -1;
  public static final int CONVERSION_FORCE_PASSTHRU    = -2;
  public static final int CONVERSION_FORCE_FAILURE     = -3;
  public static final int CONVERSION_SECONDARY_FAILURE = -4;
  public static final int CONVERSION_ERROR_CONTINUE    = -10;

  public static final int CONNECTION_ERROR_WITH_SERVER = -1;
  public static final int CONNECTION_ERROR_SAVING_DATA = -2;

  /**
   * -99 differs from every other code, so it can mark results that were never set.
   */
  public static final int CONVERSION_RESULTS_NOT_SET = -99;
}
